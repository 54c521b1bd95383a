// Natives of CMFavorites: the user's favourite contents, kept in the local store
// (favorites.json in the user's folder, {"items":[...]} like a cached list).
#include "content.h"

#include <ctime>

using namespace mlp;

std::string rowJson(const Node& n) {   // also contacts.cpp's
	std::string o = "{";
	for (auto& kv : n.f) {
		if (o.size() > 1) o += ",";
		o += "\"";
		for (const std::string* s : {&kv.first, &kv.second}) {
			for (char c : *s) {
				if (c == '"' || c == '\\') { o += '\\'; o += c; }
				else if ((unsigned char)c < 0x20) { char b[8]; snprintf(b, sizeof b, "\\u%04x", c); o += b; }
				else o += c;
			}
			o += s == &kv.first ? "\":\"" : "\"";
		}
	}
	return o + "}";
}

// Under the list's lock.
static bool saveFavorites(const std::vector<std::shared_ptr<Node> >& items) {
	std::string o = "{\"items\":[";
	for (size_t i = 0; i < items.size(); i++) o += (i ? "," : "") + rowJson(*items[i]);
	return writeFile(curUserDir(true) + "/favorites.json", o + "]}");
}

static int indexOf(const std::vector<std::shared_ptr<Node> >& items, const std::string& id, const std::string& flag) {
	for (size_t i = 0; i < items.size(); i++)
		if (items[i]->get("id") == id && (flag.empty() || items[i]->get("flag").empty() || items[i]->get("flag") == flag))
			return (int)i;
	return -1;
}

// After a change the Java list copies the rows again (a refresh) and the listener hears of it.
static void report(JNIEnv* env, std::shared_ptr<Req> r) {
	int rc;
	{
		std::lock_guard<std::mutex> l(r->m);
		r->refresh = true;
		rc = r->items.empty() ? ENothing : ESuccess;
	}
	r->post(env, r->gen.load(), CB_DATA, rc, 0);
}

JF(void, CMFavorites, nativeConstructor), jobject weak) {
	refreshConfig(env);
	auto r = std::make_shared<Content>();
	loadList("favorites.json", r->items);
	initReq(env, thiz, weak, r);
}
JF(void, CMFavorites, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, CMFavorites, nativeSetListener), jobject) {}

// Reads the store again (the user may have changed) and reports the rows.
JF(jboolean, CMFavorites, LoadFromDB)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	runAsync(r, [r](JNIEnv* env, int g) {
		int rc;
		{
			std::lock_guard<std::mutex> l(r->m);
			std::vector<std::shared_ptr<Node> > v;
			loadList("favorites.json", v);
			r->items = v;
			r->refresh = true;
			r->end = true;
			rc = v.empty() ? ENothing : ESuccess;
		}
		r->post(env, g, CB_DATA, rc, 0);
	});
	return JNI_TRUE;
}
// 0 failed, 1 added, 2 already a favourite.
JF(jint, CMFavorites, AddFavorite), jobject content) {
	auto r = peerAs<Req>(env, thiz);
	auto n = peerAs<Node>(env, content);
	if (!r || !n || n->get("id").empty()) return 0;
	{
		std::lock_guard<std::mutex> l(r->m);
		if (indexOf(r->items, n->get("id"), n->get("flag")) >= 0) return 2;
		auto row = std::make_shared<Node>();
		row->f = n->f;
		char date[32];
		time_t now = time(nullptr);
		strftime(date, sizeof date, "%Y-%m-%d %H:%M", localtime(&now));
		row->f["favoritedate"] = date;
		r->items.insert(r->items.begin(), row);
		if (!saveFavorites(r->items)) {
			r->items.erase(r->items.begin());
			return 0;
		}
	}
	report(env, r);
	return 1;
}
// The list index of the favourite, negative if it is none. Its callers pass (flag, id).
JF(jint, CMFavorites, IsAdded), jstring flag, jstring id) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return -1;
	std::lock_guard<std::mutex> l(r->m);
	return indexOf(r->items, cstr(env, id), cstr(env, flag));
}
JF(jboolean, CMFavorites, RemoveItem), jint i) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	{
		std::lock_guard<std::mutex> l(r->m);
		if (i < 0 || i >= (jint)r->items.size()) return JNI_FALSE;
		auto gone = r->items[i];
		r->items.erase(r->items.begin() + i);
		if (!saveFavorites(r->items)) {
			r->items.insert(r->items.begin() + i, gone);
			return JNI_FALSE;
		}
	}
	report(env, r);
	return JNI_TRUE;
}
