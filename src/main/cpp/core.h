// libmlplayer-jni: the engine shared by every business class.
// Handles, JNI plumbing, worker threads and callbacks, settings (mlplayer.cfg), the local store,
// a small JSON parser and an HTTP client for the learning server.
#ifndef MLP_CORE_H
#define MLP_CORE_H

#include <jni.h>
#include <atomic>
#include <functional>
#include <map>
#include <memory>
#include <mutex>
#include <string>
#include <utility>
#include <vector>

namespace mlp {

// IMCommon.TResult
enum {
	ESuccess = 0, ENetDisconnect = 1, ENetTimeout = 2, ENothing = 4, EProtocolFormatError = 7,
	ENotSupportOffline = 8, ESuccessCache = 100, EUnknownError = -1, EKicked = -4, EParams = -8,
	EUserOrPassError = -10
};
// callback "what" codes
enum { CB_PROGRESS = 1, CB_DATA = 2, CB_REQUEST = 3, CB_LOGIN = 4 };

// ---- JSON ----
struct J {
	enum T { NUL, BOOL, NUM, STR, ARR, OBJ } t = NUL;
	bool b = false;
	double d = 0;
	std::string s;
	std::vector<J> a;
	std::vector<std::pair<std::string, J> > o;
	const J& operator[](const std::string& k) const;
	bool has(const std::string& k) const;
	std::string text() const;          // scalar as text ("" for null/array/object)
	std::string str(const std::string& k) const { return (*this)[k].text(); }
	int num(const std::string& k, int def = 0) const;
};
bool parseJson(const std::string& in, J& out);

// ---- native objects behind mNativeObj ----
struct Obj {
	virtual ~Obj() {}
};

// A data node: string fields and child nodes. Backs CMItem/CMCatItem, CMCategoryItem,
// CMEnterpriseInfo, TADImages, TUnDoneItem.
struct Node : Obj {
	std::map<std::string, std::string> f;
	std::vector<std::shared_ptr<Node> > kids;
	bool cat = false;
	std::string get(const char* k) const;
	int geti(const char* k) const;
	void copyFrom(const Node& o) { f = o.f; kids = o.kids; cat = o.cat; }
};
// Builds a node from a JSON object: scalars become fields, "children"/"items" become kids.
std::shared_ptr<Node> nodeFromJson(const J& j);

// A list request: what startList fetches and where it keeps the last answer for offline use.
struct ListSpec {
	std::string action;              // server action
	std::string cacheFile;           // file in the user's store ("" = no cache)
	std::vector<std::pair<std::string, std::string> > params;
	bool cacheFirst = false;         // report cached rows (100) before asking the server
	bool silent100 = false;          // the Java class takes 100 silently: offline also reports 8
	int pageSize = 0;                // > 0: paged ("page", "size" params), RequestMore appends
	std::function<void(const J&)> extra;   // reads more of the answer (under the Req's lock)
};

// An object that runs requests on worker threads and reports through the Java class's static
// callback(Object ref, int what, int arg1, int arg2).
struct Req : Obj {
	jobject weak = nullptr;
	jclass cls = nullptr;
	jmethodID cb = nullptr;
	std::mutex m;
	std::atomic<int> gen{0};
	std::atomic<bool> running{false};
	bool refresh = true, end = true, fetched = false;
	int reqType = 0, hasMsg = 0;
	std::vector<std::shared_ptr<Node> > items;
	std::shared_ptr<Node> info;
	std::vector<std::string> images;
	ListSpec spec;                   // the last list request (RequestMore/Refresh repeat it)
	int page = 0;
	~Req();
	void post(JNIEnv* env, int gen, int what, int a1, int a2);
};

int putObj(std::shared_ptr<Obj> o);
std::shared_ptr<Obj> getObjByHandle(int h);
void dropHandle(int h);
std::shared_ptr<Obj> peer(JNIEnv* env, jobject thiz);
void setPeer(JNIEnv* env, jobject thiz, std::shared_ptr<Obj> o);
void destroyPeer(JNIEnv* env, jobject thiz);
template <class T> std::shared_ptr<T> peerAs(JNIEnv* env, jobject thiz) {
	return std::dynamic_pointer_cast<T>(peer(env, thiz));
}
void initReq(JNIEnv* env, jobject thiz, jobject weak, std::shared_ptr<Req> r);
// Runs fn on a worker thread attached to the JVM; fn gets the generation it belongs to.
void runAsync(std::shared_ptr<Req> r, std::function<void(JNIEnv*, int)> fn);
void cancelReq(std::shared_ptr<Req> r);
// A field of the request's info node (the item it answered or was given); "" before there is one.
std::string reqField(JNIEnv* env, jobject thiz, const char* key);
jboolean setReqField(JNIEnv* env, jobject thiz, const char* key, const std::string& v);
// Runs a list request on a worker thread and reports CB_DATA. more: the next page (appends).
// Online: server answer (saved to the cache; ENothing when empty; on failure the cached rows stay).
// Offline: the cached rows as ESuccessCache, else ENotSupportOffline.
void startList(std::shared_ptr<Req> r, const ListSpec& spec, bool more = false);
bool loadList(const std::string& file, std::vector<std::shared_ptr<Node> >& out, J* whole = nullptr);

// Java object helpers
jstring jstr(JNIEnv* env, const std::string& s);
std::string cstr(JNIEnv* env, jstring s);
jobject wrapNode(JNIEnv* env, std::shared_ptr<Node> n, const char* cls);   // cls: "item", "catitem", "category"
void ensureClasses(JNIEnv* env);

// ---- settings and store ----
void refreshConfig(JNIEnv* env);          // finds the files dir, (re)loads mlplayer.cfg if changed
std::string cfg(const std::string& key, const std::string& def = "");
int cfgInt(const std::string& key, int def);
void cfgSet(const std::string& key, const std::string& val);
bool cfgSave();
std::string filesDir();
std::string safeName(const std::string& s);   // file-name-safe form
std::string customer();                    // customer or the default enterprise
std::string userDir(const std::string& eid, const std::string& user, bool create);
std::string curUserDir(bool create);
bool readFile(const std::string& path, std::string& out);
bool writeFile(const std::string& path, const std::string& data);
std::string sha256hex(const std::string& data);
extern std::atomic<bool> gOffline;

// ---- learning server ----
typedef std::vector<std::pair<std::string, std::string> > Params;
// Calls /mlp/<action>; adds sid; returns the TResult (transport code or the answer's "result").
int api(const std::string& action, const Params& p, J& out, std::string* raw = nullptr,
	const std::string* body = nullptr);
std::string urlEncode(const std::string& s);
std::string serverBase();
// Connects to the host of an http:// URL, with send and receive timeouts of timeoutSec; fills
// hostPort and path. The socket, or -1.
int dialUrl(const std::string& url, int timeoutSec, std::string& hostPort, std::string& path);

// ---- up-calls into CMGlobal (the Java side's helpers that only the core calls) ----
void getScreenSize(JNIEnv* env);                 // fills CMGlobal.mWidth/mHeight
std::string platId();                            // CMGlobal.GetPlatID()
std::string currLang();                          // CMGlobal.getCurrLang(), then mCurrLang
void setUpdateUrl(const std::string& url);       // CMGlobal.getInstance().SetUpdateUrl
std::string tempFileName(const std::string& src, const std::string& ext);   // GetTempFileName

}  // namespace mlp

// ---- JNI entry points: Java_com_soldenor_mlplayer_business_<cls>_<name>(env, thiz, ...) ----
#define JF(ret, cls, name) \
	extern "C" JNIEXPORT ret JNICALL Java_com_soldenor_mlplayer_business_##cls##_##name(JNIEnv* env, jobject thiz
#define NODE_CTOR(cls) \
	JF(void, cls, nativeConstructor)) { setPeer(env, thiz, std::make_shared<Node>()); } \
	JF(void, cls, nativeDestructor)) { destroyPeer(env, thiz); }
#define NODE_GET(cls, name, key) \
	JF(jstring, cls, name)) { auto n = peerAs<Node>(env, thiz); return jstr(env, n ? n->get(key) : ""); }
#define NODE_GETI(cls, name, key) \
	JF(jint, cls, name)) { auto n = peerAs<Node>(env, thiz); return n ? n->geti(key) : 0; }
#define NODE_SET(cls, name, key) \
	JF(jboolean, cls, name), jstring v) { auto n = peerAs<Node>(env, thiz); if (!n) return JNI_FALSE; \
		n->f[key] = cstr(env, v); return JNI_TRUE; }
#define NODE_GETB(cls, name, key) \
	JF(jboolean, cls, name)) { auto n = peerAs<Node>(env, thiz); std::string v = n ? n->get(key) : ""; \
		return v == "1" || v == "true" ? JNI_TRUE : JNI_FALSE; }
#define NODE_SETI(cls, name, key) \
	JF(jboolean, cls, name), jint v) { auto n = peerAs<Node>(env, thiz); if (!n) return JNI_FALSE; \
		n->f[key] = std::to_string(v); return JNI_TRUE; }
#define NODE_SETB(cls, name, key) \
	JF(jboolean, cls, name), jboolean v) { auto n = peerAs<Node>(env, thiz); if (!n) return JNI_FALSE; \
		n->f[key] = v ? "1" : "0"; return JNI_TRUE; }
// An item class whose constructor hands over a weak reference (its events go through the Java base class).
#define NODE_CTOR_REF(cls) \
	JF(void, cls, nativeConstructor), jobject) { setPeer(env, thiz, std::make_shared<Node>()); } \
	JF(void, cls, nativeDestructor)) { destroyPeer(env, thiz); }
#define REQ_CTOR(cls) \
	JF(void, cls, nativeConstructor), jobject weak) { initReq(env, thiz, weak, std::make_shared<Req>()); } \
	JF(void, cls, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
#define REQ_BOOL(cls, name, expr) \
	JF(jboolean, cls, name)) { auto r = peerAs<Req>(env, thiz); if (!r) return JNI_FALSE; \
		std::lock_guard<std::mutex> l(r->m); return (expr) ? JNI_TRUE : JNI_FALSE; }
#define REQ_CANCEL(cls, name) \
	JF(void, cls, name)) { cancelReq(peerAs<Req>(env, thiz)); }
#define REQ_COUNT(cls) \
	JF(jint, cls, GetItemCount)) { auto r = peerAs<Req>(env, thiz); if (!r) return 0; \
		std::lock_guard<std::mutex> l(r->m); return (jint)r->items.size(); }
// Copies row i into the caller's item (the "fill the caller's object" pattern).
#define REQ_GETITEM(cls) \
	JF(jboolean, cls, GetItem), jint i, jobject item) { auto r = peerAs<Req>(env, thiz); auto n = peerAs<Node>(env, item); \
		if (!r || !n) return JNI_FALSE; std::lock_guard<std::mutex> l(r->m); \
		if (i < 0 || i >= (jint)r->items.size()) return JNI_FALSE; n->copyFrom(*r->items[i]); return JNI_TRUE; }

#define REQ_LIST_CONTROL(cls) \
	REQ_BOOL(cls, IsEnd, r->end) \
	REQ_BOOL(cls, IsRefresh, r->refresh) \
	REQ_BOOL(cls, IsRunning, r->running.load()) \
	REQ_CANCEL(cls, Cancel) \
	JF(jboolean, cls, RequestMore)) { auto r = mlp::peerAs<mlp::Req>(env, thiz); \
		if (!r || r->end || r->spec.action.empty()) return JNI_FALSE; mlp::startList(r, r->spec, true); return JNI_TRUE; }
#endif
