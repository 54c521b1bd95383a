// Natives of CMUpdate that the loading screen uses: its object and Cancel.
#include "core.h"

using namespace mlp;

REQ_CTOR(CMUpdate)
REQ_CANCEL(CMUpdate, Cancel)
