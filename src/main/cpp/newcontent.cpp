// Natives of CMGetNewContent: the new-content poll's object and the push command it keeps
// for the main screen (set by PushMessageUtils, read once by CMMainUI after login).
// (JNI writes the "_" of Get_isPush etc. as "_1".)
#include "core.h"

using namespace mlp;

JF(void, CMGetNewContent, nativeConstructor), jobject weak) {
	auto r = std::make_shared<Req>();
	r->info = std::make_shared<Node>();
	initReq(env, thiz, weak, r);
}
JF(void, CMGetNewContent, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, CMGetNewContent, nativeSetListener), jobject) {}

static std::string pushField(JNIEnv* env, jobject thiz, const char* key) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return "";
	std::lock_guard<std::mutex> l(r->m);
	return r->info ? r->info->get(key) : "";
}
static jboolean setPushField(JNIEnv* env, jobject thiz, const char* key, const std::string& v) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	if (!r->info) r->info = std::make_shared<Node>();
	r->info->f[key] = v;
	return JNI_TRUE;
}
JF(jboolean, CMGetNewContent, Set_1cmdID), jstring v) { return setPushField(env, thiz, "cmdid", cstr(env, v)); }
JF(jstring, CMGetNewContent, Get_1cmdID)) { return jstr(env, pushField(env, thiz, "cmdid")); }
JF(jboolean, CMGetNewContent, Set_1cmdtype), jstring v) { return setPushField(env, thiz, "cmdtype", cstr(env, v)); }
JF(jstring, CMGetNewContent, Get_1cmdtype)) { return jstr(env, pushField(env, thiz, "cmdtype")); }
JF(jboolean, CMGetNewContent, Set_1isPush), jboolean v) { return setPushField(env, thiz, "ispush", v ? "1" : "0"); }
JF(jboolean, CMGetNewContent, Get_1isPush)) { return pushField(env, thiz, "ispush") == "1" ? JNI_TRUE : JNI_FALSE; }
