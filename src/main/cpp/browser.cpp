// Natives of the content lists: CMContenthandler (the base the course/news lists, favourites,
// search and shake share) and CMBrowser's requests. A content list has body rows and head
// (banner) rows; rows of model 0 are courses (TClassItem), of model 1 courseware (TCoursewareItem).
#include "content.h"

#include <thread>

using namespace mlp;

namespace mlp {
std::shared_ptr<Content> contentOf(JNIEnv* env, jobject thiz) { return peerAs<Content>(env, thiz); }

void runAction(JNIEnv* env, std::shared_ptr<Req> r, std::function<void(JNIEnv*, int)> fn) {
	JavaVM* vm = nullptr;
	if (!r || env->GetJavaVM(&vm) != JNI_OK) return;
	int g = r->gen.load();
	std::thread([vm, r, fn, g]() {
		JNIEnv* e = nullptr;
		if (vm->AttachCurrentThread((void**)&e, nullptr) != JNI_OK) return;
		fn(e, g);
		vm->DetachCurrentThread();
	}).detach();
}

static std::mutex gStateM;
static std::map<std::string, std::map<std::string, std::string> > gState;

void remember(const Node& n) {
	std::string id = n.get("id");
	if (id.empty()) return;
	std::lock_guard<std::mutex> l(gStateM);
	gState[id] = n.f;
}
void rememberField(const std::string& id, const std::string& key, const std::string& value) {
	std::lock_guard<std::mutex> l(gStateM);
	if (!id.empty()) gState[id][key] = value;
}
bool recall(Node& n) {
	std::lock_guard<std::mutex> l(gStateM);
	auto it = gState.find(n.get("id"));
	if (it == gState.end()) return false;
	for (auto& kv : it->second) n.f[kv.first] = kv.second;
	return true;
}

void like(JNIEnv* env, std::shared_ptr<Req> r, const std::string& id) {
	runAction(env, r, [r, id](JNIEnv* env, int g) {
		J j;
		int rc = api("like", Params{{"id", id}}, j);
		if (rc == ESuccess) {
			rememberField(id, "pv", j.str("pv"));
			rememberField(id, "israted", "1");
		}
		r->post(env, g, CB_RATING, j.num("pv"), rc);
	});
}

// The row of a list (body or head) that shows the content with this id; under the list's lock.
static std::shared_ptr<Node> rowOf(Content& r, const std::string& id) {
	for (auto* v : {&r.items, &r.head})
		for (auto& n : *v)
			if (n->get("id") == id) return n;
	return nullptr;
}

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
		for (auto& n : rp->items) remember(*n);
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

// One content by id (a courseware or a news item), as a list of one.
static void startContent(JNIEnv* env, jobject thiz, const std::string& flag, const std::string& id) {
	auto r = contentOf(env, thiz);
	if (!r) return;
	Content* rp = r.get();
	ListSpec spec;
	spec.action = "content";
	spec.params = Params{{"flag", flag}, {"id", id}};
	spec.cacheFile = safeName("content_" + flag + "_" + id) + ".json";
	spec.silent100 = true;
	spec.extra = [rp](const J&) {
		rp->head.clear();
		for (auto& n : rp->items) remember(*n);
	};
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
// A like of the content with this id: the listener hears OnRating(new like count, result).
JF(jboolean, CMContenthandler, Rating), jstring jid) {
	auto r = peerAs<Req>(env, thiz);
	std::string id = cstr(env, jid);
	if (!r || id.empty()) return JNI_FALSE;
	like(env, r, id);
	return JNI_TRUE;
}
// Writes the item's fields into the list's row of the same content.
JF(jboolean, CMContenthandler, Update), jobject item) {
	auto r = contentOf(env, thiz);
	auto n = peerAs<Node>(env, item);
	if (!r || !n) return JNI_FALSE;
	remember(*n);
	std::lock_guard<std::mutex> l(r->m);
	auto row = rowOf(*r, n->get("id"));
	if (!row) return JNI_FALSE;
	row->f = n->f;
	return JNI_TRUE;
}
// Reads the list's row of the same content into the item.
JF(jboolean, CMContenthandler, Refresh), jobject item) {
	auto r = contentOf(env, thiz);
	auto n = peerAs<Node>(env, item);
	if (!r || !n) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	auto row = rowOf(*r, n->get("id"));
	if (!row) return JNI_FALSE;
	for (auto& kv : row->f) n->f[kv.first] = kv.second;
	return JNI_TRUE;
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
JF(jboolean, CMBrowser, RequestMarkClass), jstring mark) {
	startBrowse(env, thiz, Params{{"flag", "course"}, {"category", ""}, {"mode", "mark"}, {"mark", cstr(env, mark)}});
	return JNI_TRUE;
}
JF(jboolean, CMBrowser, RequestCoursewareById), jstring id) {
	startContent(env, thiz, "course", cstr(env, id));
	return JNI_TRUE;
}
JF(jboolean, CMBrowser, RequestNewsById), jstring id) {
	startContent(env, thiz, "news", cstr(env, id));
	return JNI_TRUE;
}

// ================= CMSpecialTopic =================
// A content list with a header image of its own; the app never asks for a topic, so it has none.
JF(void, CMSpecialTopic, nativeConstructor), jobject weak) { initReq(env, thiz, weak, std::make_shared<Content>()); }
JF(void, CMSpecialTopic, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(jstring, CMSpecialTopic, GetImage)) {
	auto r = contentOf(env, thiz);
	if (!r) return jstr(env, "");
	std::lock_guard<std::mutex> l(r->m);
	return jstr(env, r->info ? r->info->get("image") : "");
}
