// Natives of training: enrolment (CMTrainApplyList, TTrainApplyItem), sign-in (CMTrainSignInList,
// TTrainSignInItem) and the user's classes (CMMyTrainList, TMyTrainItem). The lists are cached
// for offline use; each item is a node (its fields are the server row's keys, GetAppliedNum ->
// "appliednum") with requests of its own that report through its Java class's callback.
#include "core.h"

#include <cstdlib>

using namespace mlp;

namespace {
struct TrainItem : Node {
	std::shared_ptr<Req> req;
};

std::shared_ptr<TrainItem> itemOf(JNIEnv* env, jobject thiz) { return peerAs<TrainItem>(env, thiz); }

void newItem(JNIEnv* env, jobject thiz, jobject weak) {
	auto r = std::make_shared<Req>();
	initReq(env, thiz, weak, r);
	auto t = std::make_shared<TrainItem>();
	t->req = r;
	setPeer(env, thiz, t);
}

void dropItem(JNIEnv* env, jobject thiz) {
	auto t = itemOf(env, thiz);
	if (t) cancelReq(t->req);
	destroyPeer(env, thiz);
}

std::string field(JNIEnv* env, jobject thiz, const char* key) {
	auto t = itemOf(env, thiz);
	if (!t) return "";
	std::lock_guard<std::mutex> l(t->req->m);
	return t->get(key);
}

jboolean setField(JNIEnv* env, jobject thiz, const char* key, const std::string& v) {
	auto t = itemOf(env, thiz);
	if (!t) return JNI_FALSE;
	std::lock_guard<std::mutex> l(t->req->m);
	t->f[key] = v;
	return JNI_TRUE;
}

// Calls an action with the item's id. info: the answer's "item" replaces the fields (CB_DATA);
// else the result is reported as a request's (CB_REQUEST).
jboolean itemCall(JNIEnv* env, jobject thiz, const char* action, bool info, Params p = Params()) {
	auto t = itemOf(env, thiz);
	if (!t) return JNI_FALSE;
	std::string id = field(env, thiz, "id");
	if (id.empty()) return JNI_FALSE;
	p.push_back(std::make_pair("id", id));
	int what = info ? CB_DATA : CB_REQUEST;
	if (gOffline) {
		int g = t->req->gen.load();
		t->req->post(env, g, what, ENotSupportOffline, 0);
		return JNI_TRUE;
	}
	runAsync(t->req, [t, action, info, p, what](JNIEnv* env, int g) {
		J j;
		int rc = api(action, p, j);
		if (g != t->req->gen.load()) return;
		if (rc == ESuccess && info) {
			auto n = nodeFromJson(j["item"]);
			std::lock_guard<std::mutex> l(t->req->m);
			t->f = n->f;
		}
		t->req->post(env, g, what, rc, 0);
	});
	return JNI_TRUE;
}

void startTrainList(JNIEnv* env, jobject thiz, const char* action, const std::string& flag) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return;
	ListSpec spec;
	spec.action = action;
	if (!flag.empty()) spec.params = Params{{"flag", flag}};
	spec.cacheFile = std::string(action) + (flag.empty() ? "" : "_" + safeName(flag)) + ".json";
	spec.silent100 = true;
	spec.pageSize = 20;
	startList(r, spec);
}

jboolean getRow(JNIEnv* env, jobject thiz, jint i, jobject item) {
	auto r = peerAs<Req>(env, thiz);
	auto t = itemOf(env, item);
	if (!r || !t) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	if (i < 0 || i >= (jint)r->items.size()) return JNI_FALSE;
	std::lock_guard<std::mutex> l2(t->req->m);
	t->copyFrom(*r->items[i]);
	return JNI_TRUE;
}

// Drops row i (done by the item's screen) and has the Java list take the rows again.
jboolean removeRow(JNIEnv* env, jobject thiz, jint i) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	bool empty;
	{
		std::lock_guard<std::mutex> l(r->m);
		if (i < 0 || i >= (jint)r->items.size()) return JNI_FALSE;
		r->items.erase(r->items.begin() + i);
		r->refresh = true;
		empty = r->items.empty();
	}
	r->post(env, r->gen.load(), CB_DATA, empty ? ENothing : ESuccess, 0);
	return JNI_TRUE;
}
}  // namespace

#define T_GET(cls, name, key) JF(jstring, cls, name)) { return jstr(env, field(env, thiz, key)); }
#define T_GETI(cls, name, key) JF(jint, cls, name)) { return atoi(field(env, thiz, key).c_str()); }
#define T_SET(cls, name, key) JF(jboolean, cls, name), jstring v) { return setField(env, thiz, key, cstr(env, v)); }
#define T_SETI(cls, name, key) JF(jboolean, cls, name), jint v) { return setField(env, thiz, key, std::to_string(v)); }
#define T_ITEM(cls) \
	JF(void, cls, nativeConstructor), jobject weak) { newItem(env, thiz, weak); } \
	JF(void, cls, nativeDestructor)) { dropItem(env, thiz); } \
	JF(void, cls, nativeSetListener), jobject, jobject) {} \
	JF(void, cls, Cancel)) { auto t = itemOf(env, thiz); if (t) cancelReq(t->req); } \
	T_GET(cls, GetID, "id") \
	T_SET(cls, SetID, "id") \
	T_GET(cls, GetTitle, "title") \
	T_GET(cls, GetAddress, "address")
#define T_LIST(cls) \
	REQ_CTOR(cls) \
	JF(void, cls, nativeSetListener), jobject) {} \
	REQ_LIST_CONTROL(cls) \
	REQ_COUNT(cls)

// ================= CMTrainApplyList / TTrainApplyItem =================
T_LIST(CMTrainApplyList)
JF(jboolean, CMTrainApplyList, RequestTrainApplyList), jstring flag) {
	startTrainList(env, thiz, "trainapplies", cstr(env, flag));
	return JNI_TRUE;
}
JF(jboolean, CMTrainApplyList, GetItem), jint i, jobject item) { return getRow(env, thiz, i, item); }
JF(jboolean, CMTrainApplyList, RemoveSuccessItem), jint i) { return removeRow(env, thiz, i); }

T_ITEM(TTrainApplyItem)
T_GETI(TTrainApplyItem, GetAppliedNum, "appliednum")
T_GET(TTrainApplyItem, GetAppliedTime, "appliedtime")
T_GET(TTrainApplyItem, GetPlanPerson, "planperson")
T_GET(TTrainApplyItem, GetDesc, "desc")
T_GET(TTrainApplyItem, GetApplyAddress, "applyaddress")
T_GET(TTrainApplyItem, GetFlag, "flag")
T_GET(TTrainApplyItem, GetApplyTime, "applytime")
T_GET(TTrainApplyItem, GetTrainTime, "traintime")
T_GET(TTrainApplyItem, GetChoosedAddressID, "choosedaddressid")
T_GETI(TTrainApplyItem, GetEnableApply, "enableapply")
T_GETI(TTrainApplyItem, GetIsPass, "ispass")
T_GETI(TTrainApplyItem, GetEnableCancelApply, "enablecancelapply")
T_SET(TTrainApplyItem, SetFlag, "flag")
T_SETI(TTrainApplyItem, SetEnableApply, "enableapply")
JF(jboolean, TTrainApplyItem, RequestInfo)) { return itemCall(env, thiz, "trainapply", true); }
JF(jboolean, TTrainApplyItem, Apply), jstring address) {
	return itemCall(env, thiz, "trainapplyjoin", false, Params{{"address", cstr(env, address)}});
}
JF(jboolean, TTrainApplyItem, CancelApply)) { return itemCall(env, thiz, "trainapplycancel", false); }

// ================= CMTrainSignInList / TTrainSignInItem =================
T_LIST(CMTrainSignInList)
JF(jboolean, CMTrainSignInList, RequestTrainApplyList), jstring flag) {
	startTrainList(env, thiz, "trainsignins", cstr(env, flag));
	return JNI_TRUE;
}
JF(jboolean, CMTrainSignInList, GetItem), jint i, jobject item) { return getRow(env, thiz, i, item); }
JF(jboolean, CMTrainSignInList, RemoveSuccessItem), jint i) { return removeRow(env, thiz, i); }

T_ITEM(TTrainSignInItem)
T_GETI(TTrainSignInItem, GetMode, "mode")
T_GET(TTrainSignInItem, GetSignInTime, "signintime")
T_GETI(TTrainSignInItem, GetSignInNum, "signinnum")
T_GET(TTrainSignInItem, GetFlag, "flag")
T_GET(TTrainSignInItem, GetTime, "time")
JF(jboolean, TTrainSignInItem, RequestInfo)) { return itemCall(env, thiz, "trainsignin", true); }
JF(jboolean, TTrainSignInItem, SignInTrain)) { return itemCall(env, thiz, "trainsigninjoin", false); }

// ================= CMMyTrainList / TMyTrainItem =================
T_LIST(CMMyTrainList)
JF(jboolean, CMMyTrainList, RequestTrainApplyList)) {
	startTrainList(env, thiz, "mytrains", "");
	return JNI_TRUE;
}
JF(jboolean, CMMyTrainList, GetItem), jint i, jobject item) { return getRow(env, thiz, i, item); }

T_ITEM(TMyTrainItem)
T_GET(TMyTrainItem, GetDesc, "desc")
T_GET(TMyTrainItem, GetIcon, "icon")
T_GET(TMyTrainItem, GetRoomID, "roomid")
T_GET(TMyTrainItem, GetRoomJID, "roomjid")
T_GET(TMyTrainItem, GetRoomPwd, "roompwd")
T_GET(TMyTrainItem, GetTabList, "tablist")
T_GET(TMyTrainItem, GetTrainNumber, "trainnumber")
T_GET(TMyTrainItem, GetTrainTime, "traintime")
T_GETI(TMyTrainItem, GetUserCount, "usercount")
JF(jboolean, TMyTrainItem, RequestInfo)) { return itemCall(env, thiz, "mytrain", true); }
