// Natives of the search screens: CMSearch (the "search" action's courses and news, paged, and the
// recent keys: searchkeys.txt in the user's store, newest first), CMSearchHotKey (the course, news
// and Q&A hot keys of the "hotkeys" action) and CMSearchCourse (the course search's words, the
// "items" of the same action) with its CMcourseSeachitem.
#include "content.h"

using namespace mlp;

namespace mlp {
// Puts the key first in the user's recent search keys.
void addRecentKey(const std::string& key) {
	std::string path = curUserDir(true) + "/searchkeys.txt", d, out = key + "\n";
	readFile(path, d);
	size_t pos = 0;
	while (pos < d.size()) {
		size_t nl = d.find('\n', pos);
		if (nl == std::string::npos) nl = d.size();
		std::string k = d.substr(pos, nl - pos);
		if (!k.empty() && k != key) out += k + "\n";
		pos = nl + 1;
	}
	writeFile(path, out);
}
}  // namespace mlp

static std::vector<std::string> recentKeys() {
	std::vector<std::string> keys;
	std::string d;
	readFile(curUserDir(false) + "/searchkeys.txt", d);
	size_t pos = 0;
	while (pos < d.size()) {
		size_t nl = d.find('\n', pos);
		if (nl == std::string::npos) nl = d.size();
		if (nl > pos) keys.push_back(d.substr(pos, nl - pos));
		pos = nl + 1;
	}
	return keys;
}

// ================= CMSearch =================
// A search of the "search" action; the key goes to the recent search keys.
static jboolean startSearch(JNIEnv* env, jobject thiz, const Params& p, const std::string& key) {
	auto r = contentOf(env, thiz);
	if (!r) return JNI_FALSE;
	Content* rp = r.get();
	ListSpec spec;
	spec.action = "search";
	spec.params = p;
	spec.pageSize = 10;
	spec.extra = [rp](const J&) {
		for (auto& n : rp->items) remember(*n);
	};
	{
		std::lock_guard<std::mutex> l(r->m);
		r->head.clear();
	}
	startList(r, spec);
	if (!key.empty()) addRecentKey(key);
	return JNI_TRUE;
}

JF(void, CMSearch, nativeConstructor), jobject weak) { initReq(env, thiz, weak, std::make_shared<Content>()); }
JF(void, CMSearch, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
// The callers pass (flag, key).
JF(jboolean, CMSearch, Search), jstring flag, jstring key) {
	std::string k = cstr(env, key);
	return startSearch(env, thiz, Params{{"flag", cstr(env, flag)}, {"key", k}}, k);
}
// The callers pass (flag, key, category title).
JF(jboolean, CMSearch, CategorySearch), jstring flag, jstring key, jstring category) {
	std::string k = cstr(env, key);
	return startSearch(env, thiz, Params{{"flag", cstr(env, flag)}, {"key", k}, {"category", cstr(env, category)}}, k);
}
JF(jint, CMSearch, GetRecentKeyCount)) { return (jint)recentKeys().size(); }
JF(jstring, CMSearch, GetRecentKeyItem), jint i) {
	std::vector<std::string> keys = recentKeys();
	return jstr(env, i >= 0 && i < (jint)keys.size() ? keys[i] : "");
}

// ================= CMSearchHotKey =================
namespace {
// The hot keys of each kind: the answer's "course", "news" and "qa".
struct HotKeys : Req {
	std::vector<std::string> course, news, qa;
};
}  // namespace

static jint hotCount(JNIEnv* env, jobject thiz, std::vector<std::string> HotKeys::*kind) {
	auto r = peerAs<HotKeys>(env, thiz);
	if (!r) return 0;
	std::lock_guard<std::mutex> l(r->m);
	return (jint)((*r).*kind).size();
}
static jstring hotItem(JNIEnv* env, jobject thiz, std::vector<std::string> HotKeys::*kind, jint i) {
	auto r = peerAs<HotKeys>(env, thiz);
	std::string k;
	if (r) {
		std::lock_guard<std::mutex> l(r->m);
		if (i >= 0 && i < (jint)((*r).*kind).size()) k = ((*r).*kind)[i];
	}
	return jstr(env, k);
}

JF(void, CMSearchHotKey, nativeConstructor), jobject weak) { initReq(env, thiz, weak, std::make_shared<HotKeys>()); }
JF(void, CMSearchHotKey, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, CMSearchHotKey, nativeSetListener), jobject) {}
JF(jboolean, CMSearchHotKey, GetHotKey)) {
	auto r = peerAs<HotKeys>(env, thiz);
	if (!r) return JNI_FALSE;
	runAsync(r, [r](JNIEnv* env, int g) {
		J j;
		int rc = gOffline ? ENotSupportOffline : api("hotkeys", Params(), j);
		if (g != r->gen.load()) return;
		if (rc == ESuccess) {
			std::lock_guard<std::mutex> l(r->m);
			for (auto kind : {std::make_pair("course", &r->course), std::make_pair("news", &r->news),
				     std::make_pair("qa", &r->qa)}) {
				kind.second->clear();
				for (auto& k : j[kind.first].a) kind.second->push_back(k.text());
			}
		}
		r->post(env, g, CB_DATA, rc, 0);
	});
	return JNI_TRUE;
}
JF(jint, CMSearchHotKey, GetCourseHotKeyItemCount)) { return hotCount(env, thiz, &HotKeys::course); }
JF(jstring, CMSearchHotKey, GetCourseHotKeyItem), jint i) { return hotItem(env, thiz, &HotKeys::course, i); }
JF(jint, CMSearchHotKey, GetNewsHotKeyItemCount)) { return hotCount(env, thiz, &HotKeys::news); }
JF(jstring, CMSearchHotKey, GetNewsHotKeyItem), jint i) { return hotItem(env, thiz, &HotKeys::news, i); }
JF(jint, CMSearchHotKey, GetQaHotKeyItemCount)) { return hotCount(env, thiz, &HotKeys::qa); }
JF(jstring, CMSearchHotKey, GetQaHotKeyItem), jint i) { return hotItem(env, thiz, &HotKeys::qa, i); }

// ================= CMSearchCourse =================
// The course search's words: the "items" of the hotkeys answer ({id, title, type, flag}).
REQ_CTOR(CMSearchCourse)
JF(void, CMSearchCourse, nativeSetListener), jobject) {}
JF(void, CMSearchCourse, GetCourseKey)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return;
	ListSpec spec;
	spec.action = "hotkeys";
	startList(r, spec);
}
REQ_COUNT(CMSearchCourse)
REQ_GETITEM(CMSearchCourse)
REQ_BOOL(CMSearchCourse, IsRefresh, r->refresh)

// ================= CMcourseSeachitem =================
NODE_CTOR(CMcourseSeachitem)
NODE_GET(CMcourseSeachitem, GetID, "id")
NODE_GET(CMcourseSeachitem, GetType, "type")
NODE_GET(CMcourseSeachitem, GetTitle, "title")
