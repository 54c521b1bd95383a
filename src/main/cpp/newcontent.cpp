// Natives of CMGetNewContent: the new-content poll's object and the push command it keeps
// for the main screen (set by PushMessageUtils, read once by CMMainUI after login).
// (JNI writes the "_" of Get_isPush etc. as "_1".)
// Its rows are typed by "itemtype": 1 course, 2 news, 3 exam, 4 exercise, 5 survey (the types
// CMBackService reads), 6 question, 7 enrolment, 8 sign-in, 9 training class. Update fetches what
// is new since the last check (kept in the user's store) and reports nothing: its caller polls.
// GetNewContent fetches the item a push command names and reports it (callback 2).
#include "core.h"

#include <thread>

using namespace mlp;

JF(void, CMGetNewContent, nativeConstructor), jobject weak) {
	auto r = std::make_shared<Req>();
	r->info = std::make_shared<Node>();
	initReq(env, thiz, weak, r);
}
JF(void, CMGetNewContent, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, CMGetNewContent, nativeSetListener), jobject) {}

JF(jboolean, CMGetNewContent, Set_1cmdID), jstring v) { return setReqField(env, thiz, "cmdid", cstr(env, v)); }
JF(jstring, CMGetNewContent, Get_1cmdID)) { return jstr(env, reqField(env, thiz, "cmdid")); }
JF(jboolean, CMGetNewContent, Set_1cmdtype), jstring v) { return setReqField(env, thiz, "cmdtype", cstr(env, v)); }
JF(jstring, CMGetNewContent, Get_1cmdtype)) { return jstr(env, reqField(env, thiz, "cmdtype")); }
JF(jboolean, CMGetNewContent, Set_1isPush), jboolean v) { return setReqField(env, thiz, "ispush", v ? "1" : "0"); }
JF(jboolean, CMGetNewContent, Get_1isPush)) { return reqField(env, thiz, "ispush") == "1" ? JNI_TRUE : JNI_FALSE; }

static void takeRows(std::shared_ptr<Req> r, const J& j) {
	std::lock_guard<std::mutex> l(r->m);
	r->items.clear();
	for (auto& c : j["items"].a) r->items.push_back(nodeFromJson(c));
}

// On its own thread, so that a push command's request running meanwhile still reports.
JF(void, CMGetNewContent, Update)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r || gOffline) return;
	std::string file = curUserDir(true) + "/newcontent_since.txt", since;
	readFile(file, since);
	std::thread([r, file, since]() {
		J j;
		if (api("newcontent", Params{{"since", since}}, j) != ESuccess) return;
		takeRows(r, j);
		writeFile(file, j.str("since"));
	}).detach();
}

JF(void, CMGetNewContent, GetNewContent), jstring id, jstring type) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return;
	{
		std::lock_guard<std::mutex> l(r->m);
		r->items.clear();
	}
	if (gOffline) {
		r->post(env, r->gen.load(), CB_DATA, ENotSupportOffline, 0);
		return;
	}
	Params p{{"cmdtype", cstr(env, type)}, {"cmdkeys", cstr(env, id)}};
	runAsync(r, [r, p](JNIEnv* env, int g) {
		J j;
		int rc = api("pushcontent", p, j);
		if (g != r->gen.load()) return;
		if (rc == ESuccess) {
			takeRows(r, j);
			if (j["items"].a.empty()) rc = ENothing;
		}
		r->post(env, g, CB_DATA, rc, 0);
	});
}

REQ_COUNT(CMGetNewContent)
JF(jint, CMGetNewContent, GetItemType), jint i) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return 0;
	std::lock_guard<std::mutex> l(r->m);
	return i >= 0 && i < (jint)r->items.size() ? r->items[i]->geti("itemtype") : 0;
}

// Copies row i into the caller's item when the row is of one of the types (0: any).
static jboolean getRow(JNIEnv* env, jobject thiz, jint i, jobject item, int t1, int t2 = 0) {
	auto r = peerAs<Req>(env, thiz);
	auto n = peerAs<Node>(env, item);
	if (!r || !n) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	if (i < 0 || i >= (jint)r->items.size()) return JNI_FALSE;
	int t = r->items[i]->geti("itemtype");
	if (t1 && t != t1 && t != t2) return JNI_FALSE;
	n->copyFrom(*r->items[i]);
	return JNI_TRUE;
}
JF(jboolean, CMGetNewContent, GetBrowserItem), jint i, jobject item) { return getRow(env, thiz, i, item, 1, 2); }
JF(jboolean, CMGetNewContent, GetContentItem), jint i, jobject item) { return getRow(env, thiz, i, item, 0); }
JF(jboolean, CMGetNewContent, GetExamItem), jint i, jobject item) { return getRow(env, thiz, i, item, 3); }
JF(jboolean, CMGetNewContent, GetExerciseItem), jint i, jobject item) { return getRow(env, thiz, i, item, 4); }
JF(jboolean, CMGetNewContent, GetSurveyItem), jint i, jobject item) { return getRow(env, thiz, i, item, 5); }
JF(jboolean, CMGetNewContent, GetQuestionItem), jint i, jobject item) { return getRow(env, thiz, i, item, 6); }
JF(jboolean, CMGetNewContent, GetApplyItem), jint i, jobject item) { return getRow(env, thiz, i, item, 7); }
JF(jboolean, CMGetNewContent, GetSignInItem), jint i, jobject item) { return getRow(env, thiz, i, item, 8); }
JF(jboolean, CMGetNewContent, GetMyTrainItem), jint i, jobject item) { return getRow(env, thiz, i, item, 9); }
