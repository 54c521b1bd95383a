// Natives of CMShake: a shake asks the learning server for a few courses picked at random; the
// rows land in the content list CMContenthandler's natives read.
#include "content.h"

using namespace mlp;

JF(void, CMShake, nativeConstructor), jobject weak) { initReq(env, thiz, weak, std::make_shared<Content>()); }
JF(void, CMShake, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(jboolean, CMShake, Request)) {
	auto r = contentOf(env, thiz);
	if (!r) return JNI_FALSE;
	ListSpec spec;
	spec.action = "shake";
	startList(r, spec);
	return JNI_TRUE;
}
