// CMGroup's object and listener, which logging out and switching user need (CMMyGroup.clear
// makes a new CMGroup). The group requests belong to the chat and groups natives.
#include "core.h"

using namespace mlp;

REQ_CTOR(CMGroup)
JF(void, CMGroup, nativeSetListener), jobject, jobject) {}
