// Natives of CMGroup that logging out needs (CMMyGroup.clear builds a new group list).
#include "core.h"

using namespace mlp;

REQ_CTOR(CMGroup)
JF(void, CMGroup, nativeSetListener), jobject, jobject) {}
