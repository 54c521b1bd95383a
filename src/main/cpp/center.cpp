// Natives of the personal centre's business classes: CMRecentContent (the user's learning records,
// newest first, kept for offline use), CMFeedback and CMRetrievePass (find password, before login).
#include "content.h"

using namespace mlp;

namespace {
// A request that keeps the server's message for the screen.
struct MsgReq : Req {
	std::string msg;
};

// Runs one action and reports its result as a finished request (callback 3).
void commit(std::shared_ptr<Req> r, const std::string& action, const Params& p) {
	if (gOffline) {
		runAsync(r, [r](JNIEnv* env, int g) { r->post(env, g, CB_REQUEST, ENotSupportOffline, 0); });
		return;
	}
	runAsync(r, [r, action, p](JNIEnv* env, int g) {
		J j;
		int rc = api(action, p, j);
		if (rc == EProtocolFormatError) rc = EUnknownError;
		auto m = std::dynamic_pointer_cast<MsgReq>(r);
		if (m) {
			std::lock_guard<std::mutex> l(r->m);
			m->msg = j.str("msg");
		}
		r->post(env, g, CB_REQUEST, rc, 0);
	});
}
}  // namespace

// ================= CMRecentContent =================
JF(void, CMRecentContent, nativeConstructor), jobject weak) {
	refreshConfig(env);
	initReq(env, thiz, weak, std::make_shared<Content>());
}
JF(void, CMRecentContent, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(jboolean, CMRecentContent, Update)) {
	auto r = contentOf(env, thiz);
	if (!r) return JNI_FALSE;
	ListSpec spec;
	spec.action = "recent";
	spec.cacheFile = "recent.json";
	spec.silent100 = true;
	spec.pageSize = 10;
	startList(r, spec);
	return JNI_TRUE;
}

// ================= CMFeedback =================
JF(void, CMFeedback, nativeConstructor), jobject weak) {
	refreshConfig(env);
	initReq(env, thiz, weak, std::make_shared<Req>());
}
JF(void, CMFeedback, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, CMFeedback, CommitFeedback), jstring content, jstring contact) {
	auto r = peerAs<Req>(env, thiz);
	if (r) commit(r, "feedback", Params{{"content", cstr(env, content)}, {"contact", cstr(env, contact)}});
}

// ================= CMRetrievePass =================
JF(void, CMRetrievePass, nativeConstructor), jobject weak) {
	refreshConfig(env);
	initReq(env, thiz, weak, std::make_shared<MsgReq>());
}
JF(void, CMRetrievePass, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
// The account of the enterprise the login screen uses.
JF(void, CMRetrievePass, Commit), jstring account) {
	auto r = peerAs<MsgReq>(env, thiz);
	if (!r) return;
	{
		std::lock_guard<std::mutex> l(r->m);
		r->msg.clear();
	}
	commit(r, "retrievepass", Params{{"account", cstr(env, account)}, {"eid", customer()}});
}
JF(jstring, CMRetrievePass, getPMsg)) {
	auto r = peerAs<MsgReq>(env, thiz);
	std::string m;
	if (r) {
		std::lock_guard<std::mutex> l(r->m);
		m = r->msg;
	}
	return jstr(env, m);
}
