// Natives of CMCourseDownload: the download records of the user's courses, kept in the local
// store (downloads.json in the user's folder, {"items":[...]}).
#include "core.h"

using namespace mlp;

struct Downloads : Req {
	std::string dir;   // the user folder the records came from
};

static void loadDownloads(std::shared_ptr<Downloads> r) {
	std::vector<std::shared_ptr<Node> > v;
	loadList("downloads.json", v);
	std::lock_guard<std::mutex> l(r->m);
	r->items = v;
	r->dir = curUserDir(false);
}
// The records of the user logged in now (the object outlives a change of user).
static std::shared_ptr<Downloads> downloadsOf(JNIEnv* env, jobject thiz) {
	auto r = peerAs<Downloads>(env, thiz);
	if (!r) return r;
	bool stale;
	{
		std::lock_guard<std::mutex> l(r->m);
		stale = r->dir != curUserDir(false);
	}
	if (stale) loadDownloads(r);
	return r;
}

JF(void, CMCourseDownload, nativeConstructor), jobject weak) {
	refreshConfig(env);
	auto r = std::make_shared<Downloads>();
	loadDownloads(r);
	initReq(env, thiz, weak, r);
}
JF(void, CMCourseDownload, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, CMCourseDownload, nativeSetListener), jobject) {}
JF(void, CMCourseDownload, LoadFromFile)) {
	auto r = peerAs<Downloads>(env, thiz);
	if (r) loadDownloads(r);
}
JF(jint, CMCourseDownload, GetItemCount)) {
	auto r = downloadsOf(env, thiz);
	if (!r) return 0;
	std::lock_guard<std::mutex> l(r->m);
	return (jint)r->items.size();
}
