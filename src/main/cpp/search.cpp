// Natives of the search screens that the Q&A search goes through: CMSearchHotKey (the hot keys of
// the "hotkeys" action) and CMSearch's recent keys (searchkeys.txt in the user's store, newest first).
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
JF(void, CMSearch, nativeConstructor), jobject weak) { initReq(env, thiz, weak, std::make_shared<Content>()); }
JF(void, CMSearch, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(jint, CMSearch, GetRecentKeyCount)) { return (jint)recentKeys().size(); }
JF(jstring, CMSearch, GetRecentKeyItem), jint i) {
	std::vector<std::string> keys = recentKeys();
	return jstr(env, i >= 0 && i < (jint)keys.size() ? keys[i] : "");
}

// ================= CMSearchHotKey =================
// The Q&A hot keys are the rows of the answer's "qa".
REQ_CTOR(CMSearchHotKey)
JF(void, CMSearchHotKey, nativeSetListener), jobject) {}
JF(jboolean, CMSearchHotKey, GetHotKey)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	runAsync(r, [r](JNIEnv* env, int g) {
		J j;
		int rc = gOffline ? ENotSupportOffline : api("hotkeys", Params(), j);
		if (g != r->gen.load()) return;
		if (rc == ESuccess) {
			std::lock_guard<std::mutex> l(r->m);
			r->items.clear();
			for (auto& k : j["qa"].a) {
				auto n = std::make_shared<Node>();
				n->f["key"] = k.text();
				r->items.push_back(n);
			}
		}
		r->post(env, g, CB_DATA, rc, 0);
	});
	return JNI_TRUE;
}
JF(jint, CMSearchHotKey, GetQaHotKeyItemCount)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return 0;
	std::lock_guard<std::mutex> l(r->m);
	return (jint)r->items.size();
}
JF(jstring, CMSearchHotKey, GetQaHotKeyItem), jint i) {
	auto r = peerAs<Req>(env, thiz);
	std::string k;
	if (r) {
		std::lock_guard<std::mutex> l(r->m);
		if (i >= 0 && i < (jint)r->items.size()) k = r->items[i]->get("key");
	}
	return jstr(env, k);
}
