// Natives of the content lists: CMContenthandler (the base the course/news lists, favourites,
// search and shake share) and CMBrowser's requests. A content list has body rows and head
// (banner) rows; rows of model 0 are courses (TClassItem), of model 1 courseware (TCoursewareItem).
#include "content.h"

using namespace mlp;

namespace mlp {
std::shared_ptr<Content> contentOf(JNIEnv* env, jobject thiz) { return peerAs<Content>(env, thiz); }

// A list of the "browse" action; request type 1 shows the cached rows first.
void startBrowse(JNIEnv* env, jobject thiz, const Params& p) {
	auto r = contentOf(env, thiz);
	if (!r) return;
	Content* rp = r.get();
	ListSpec spec;
	spec.action = "browse";
	spec.params = p;
	std::string name = "browse";
	for (auto& kv : p) name += "_" + kv.second;
	spec.cacheFile = safeName(name) + ".json";
	spec.cacheFirst = r->reqType == 1;
	spec.silent100 = true;
	spec.pageSize = 10;
	spec.extra = [rp](const J& j) {
		if (!j.has("head")) return;
		rp->head.clear();
		for (auto& c : j["head"].a) rp->head.push_back(nodeFromJson(c));
	};
	{
		std::lock_guard<std::mutex> l(r->m);
		r->head.clear();
	}
	startList(r, spec);
}
}  // namespace mlp

// ================= CMContenthandler =================
JF(void, CMContenthandler, nativeConstructor), jobject weak) { initReq(env, thiz, weak, std::make_shared<Content>()); }
JF(void, CMContenthandler, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, CMContenthandler, nativeSetListener), jobject, jobject) {}
REQ_LIST_CONTROL(CMContenthandler)
JF(void, CMContenthandler, SetRequestType), jint t) {
	auto r = peerAs<Req>(env, thiz);
	if (r) r->reqType = t;
}
REQ_COUNT(CMContenthandler)
REQ_GETITEM(CMContenthandler)
JF(jint, CMContenthandler, GetItemModel), jint i) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return 0;
	std::lock_guard<std::mutex> l(r->m);
	return i >= 0 && i < (jint)r->items.size() ? r->items[i]->geti("model") : 0;
}
JF(jint, CMContenthandler, GetHeadItemCount)) {
	auto r = contentOf(env, thiz);
	if (!r) return 0;
	std::lock_guard<std::mutex> l(r->m);
	return (jint)r->head.size();
}
JF(jint, CMContenthandler, GetHeadItemModel), jint i) {
	auto r = contentOf(env, thiz);
	if (!r) return 0;
	std::lock_guard<std::mutex> l(r->m);
	return i >= 0 && i < (jint)r->head.size() ? r->head[i]->geti("model") : 0;
}
JF(jboolean, CMContenthandler, GetHeadItem), jint i, jobject item) {
	auto r = contentOf(env, thiz);
	auto n = peerAs<Node>(env, item);
	if (!r || !n) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	if (i < 0 || i >= (jint)r->head.size()) return JNI_FALSE;
	n->copyFrom(*r->head[i]);
	return JNI_TRUE;
}

// ================= CMBrowser =================
JF(void, CMBrowser, nativeConstructor), jobject weak) { initReq(env, thiz, weak, std::make_shared<Content>()); }
JF(void, CMBrowser, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(jboolean, CMBrowser, Request), jstring flag, jstring id) {
	startBrowse(env, thiz, Params{{"flag", cstr(env, flag)}, {"category", cstr(env, id)}, {"mode", "order"}, {"order", "all"}});
	return JNI_TRUE;
}
JF(jboolean, CMBrowser, RequestRecommand), jstring flag, jstring id) {
	startBrowse(env, thiz, Params{{"flag", cstr(env, flag)}, {"category", cstr(env, id)}, {"mode", "recommend"}});
	return JNI_TRUE;
}
JF(jboolean, CMBrowser, RequestTrain), jstring flag, jstring id) {
	startBrowse(env, thiz, Params{{"flag", cstr(env, flag)}, {"category", cstr(env, id)}, {"mode", "train"}});
	return JNI_TRUE;
}
JF(jboolean, CMBrowser, RequestPisitionCourse)) {
	startBrowse(env, thiz, Params{{"flag", "course"}, {"category", ""}, {"mode", "position"}});
	return JNI_TRUE;
}
// The caller passes (type, category id, order).
JF(jboolean, CMBrowser, RequestByOrder), jstring flag, jstring id, jstring order) {
	std::string o = cstr(env, order);
	startBrowse(env, thiz, Params{{"flag", cstr(env, flag)}, {"category", cstr(env, id)}, {"mode", "order"},
		{"order", o.empty() ? "all" : o}});
	return JNI_TRUE;
}
