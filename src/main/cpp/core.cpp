// Engine of libmlplayer-jni: handle table, JNI plumbing, settings, store, JSON, HTTP.
#include "core.h"

#include <arpa/inet.h>
#include <cerrno>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <thread>
#include <unistd.h>
#include <unordered_map>

namespace mlp {

static JavaVM* gVm = nullptr;
std::atomic<bool> gOffline{false};

// ================= JSON =================
static const J kNull;

const J& J::operator[](const std::string& k) const {
	if (t == OBJ)
		for (auto& p : o)
			if (p.first == k) return p.second;
	return kNull;
}
bool J::has(const std::string& k) const { return &(*this)[k] != &kNull; }
std::string J::text() const {
	char buf[64];
	switch (t) {
	case STR: return s;
	case BOOL: return b ? "1" : "0";
	case NUM:
		if (d == (double)(long long)d) snprintf(buf, sizeof buf, "%lld", (long long)d);
		else snprintf(buf, sizeof buf, "%g", d);
		return buf;
	default: return "";
	}
}
int J::num(const std::string& k, int def) const {
	const J& v = (*this)[k];
	if (v.t == NUM) return (int)v.d;
	if (v.t == BOOL) return v.b ? 1 : 0;
	if (v.t == STR && !v.s.empty()) return atoi(v.s.c_str());
	return def;
}

namespace {
struct JP {
	const char* p;
	const char* e;
	void ws() { while (p < e && (*p == ' ' || *p == '\n' || *p == '\r' || *p == '\t')) p++; }
	static void utf8(std::string& o, unsigned c) {
		if (c < 0x80) o += (char)c;
		else if (c < 0x800) { o += (char)(0xC0 | (c >> 6)); o += (char)(0x80 | (c & 0x3F)); }
		else if (c < 0x10000) { o += (char)(0xE0 | (c >> 12)); o += (char)(0x80 | ((c >> 6) & 0x3F)); o += (char)(0x80 | (c & 0x3F)); }
		else { o += (char)(0xF0 | (c >> 18)); o += (char)(0x80 | ((c >> 12) & 0x3F)); o += (char)(0x80 | ((c >> 6) & 0x3F)); o += (char)(0x80 | (c & 0x3F)); }
	}
	bool hex4(unsigned& c) {
		if (e - p < 4) return false;
		c = 0;
		for (int i = 0; i < 4; i++) {
			char h = *p++;
			c <<= 4;
			if (h >= '0' && h <= '9') c |= h - '0';
			else if (h >= 'a' && h <= 'f') c |= h - 'a' + 10;
			else if (h >= 'A' && h <= 'F') c |= h - 'A' + 10;
			else return false;
		}
		return true;
	}
	bool str(std::string& o) {
		if (p >= e || *p != '"') return false;
		p++;
		while (p < e && *p != '"') {
			char c = *p++;
			if (c != '\\') { o += c; continue; }
			if (p >= e) return false;
			c = *p++;
			switch (c) {
			case 'n': o += '\n'; break;
			case 't': o += '\t'; break;
			case 'r': o += '\r'; break;
			case 'b': o += '\b'; break;
			case 'f': o += '\f'; break;
			case 'u': {
				unsigned u;
				if (!hex4(u)) return false;
				if (u >= 0xD800 && u < 0xDC00 && e - p >= 6 && p[0] == '\\' && p[1] == 'u') {
					unsigned lo;
					p += 2;
					if (!hex4(lo)) return false;
					u = 0x10000 + ((u - 0xD800) << 10) + (lo - 0xDC00);
				}
				utf8(o, u);
				break;
			}
			default: o += c;
			}
		}
		if (p >= e) return false;
		p++;
		return true;
	}
	bool val(J& v, int depth) {
		if (depth > 64) return false;
		ws();
		if (p >= e) return false;
		char c = *p;
		if (c == '{') {
			v.t = J::OBJ;
			p++;
			ws();
			if (p < e && *p == '}') { p++; return true; }
			for (;;) {
				ws();
				std::string k;
				if (!str(k)) return false;
				ws();
				if (p >= e || *p++ != ':') return false;
				v.o.push_back(std::make_pair(k, J()));
				if (!val(v.o.back().second, depth + 1)) return false;
				ws();
				if (p < e && *p == ',') { p++; continue; }
				if (p < e && *p == '}') { p++; return true; }
				return false;
			}
		}
		if (c == '[') {
			v.t = J::ARR;
			p++;
			ws();
			if (p < e && *p == ']') { p++; return true; }
			for (;;) {
				v.a.push_back(J());
				if (!val(v.a.back(), depth + 1)) return false;
				ws();
				if (p < e && *p == ',') { p++; continue; }
				if (p < e && *p == ']') { p++; return true; }
				return false;
			}
		}
		if (c == '"') { v.t = J::STR; return str(v.s); }
		if (e - p >= 4 && !strncmp(p, "true", 4)) { v.t = J::BOOL; v.b = true; p += 4; return true; }
		if (e - p >= 5 && !strncmp(p, "false", 5)) { v.t = J::BOOL; p += 5; return true; }
		if (e - p >= 4 && !strncmp(p, "null", 4)) { p += 4; return true; }
		std::string n;
		while (p < e && (isdigit((unsigned char)*p) || *p == '-' || *p == '+' || *p == '.' || *p == 'e' || *p == 'E')) n += *p++;
		if (n.empty()) return false;
		v.t = J::NUM;
		v.d = strtod(n.c_str(), nullptr);
		return true;
	}
};
}  // namespace

bool parseJson(const std::string& in, J& out) {
	JP jp{in.data(), in.data() + in.size()};
	out = J();
	if (!jp.val(out, 0)) return false;
	jp.ws();
	return jp.p == jp.e;
}

// ================= nodes =================
std::string Node::get(const char* k) const {
	auto it = f.find(k);
	return it == f.end() ? std::string() : it->second;
}
int Node::geti(const char* k) const { return atoi(get(k).c_str()); }

std::shared_ptr<Node> nodeFromJson(const J& j) {
	auto n = std::make_shared<Node>();
	for (auto& p : j.o) {
		if (p.second.t == J::ARR) {
			if (p.first == "children" || p.first == "items") {
				for (auto& c : p.second.a) n->kids.push_back(nodeFromJson(c));
				if (p.first == "items") n->cat = true;
			}
		} else if (p.second.t != J::OBJ) {
			n->f[p.first] = p.second.text();
		}
	}
	if (j.num("cat", 0)) n->cat = true;
	return n;
}

// ================= handles =================
static std::mutex gHMutex;
static std::unordered_map<int, std::shared_ptr<Obj> > gHandles;
static int gNextHandle = 0;

int putObj(std::shared_ptr<Obj> o) {
	std::lock_guard<std::mutex> l(gHMutex);
	if (++gNextHandle <= 0) gNextHandle = 1;
	gHandles[gNextHandle] = o;
	return gNextHandle;
}
std::shared_ptr<Obj> getObjByHandle(int h) {
	std::lock_guard<std::mutex> l(gHMutex);
	auto it = gHandles.find(h);
	return it == gHandles.end() ? nullptr : it->second;
}
void dropHandle(int h) {
	std::shared_ptr<Obj> keep;  // released outside the lock
	std::lock_guard<std::mutex> l(gHMutex);
	auto it = gHandles.find(h);
	if (it != gHandles.end()) {
		keep = it->second;
		gHandles.erase(it);
	}
}
static jfieldID nativeObjField(JNIEnv* env, jobject thiz) {
	jclass c = env->GetObjectClass(thiz);
	jfieldID fid = env->GetFieldID(c, "mNativeObj", "I");
	env->DeleteLocalRef(c);
	if (!fid) env->ExceptionClear();
	return fid;
}
std::shared_ptr<Obj> peer(JNIEnv* env, jobject thiz) {
	if (!thiz) return nullptr;
	jfieldID fid = nativeObjField(env, thiz);
	if (!fid) return nullptr;
	int h = env->GetIntField(thiz, fid);
	return h ? getObjByHandle(h) : nullptr;
}
void setPeer(JNIEnv* env, jobject thiz, std::shared_ptr<Obj> o) {
	jfieldID fid = nativeObjField(env, thiz);
	if (!fid) return;
	int old = env->GetIntField(thiz, fid);
	if (old) dropHandle(old);
	env->SetIntField(thiz, fid, putObj(o));
}
void destroyPeer(JNIEnv* env, jobject thiz) {
	jfieldID fid = nativeObjField(env, thiz);
	if (!fid) return;
	int h = env->GetIntField(thiz, fid);
	if (h) dropHandle(h);
	env->SetIntField(thiz, fid, 0);
}

// ================= JVM, threads, callbacks =================
static JNIEnv* currentEnv(bool& attached) {
	attached = false;
	JNIEnv* env = nullptr;
	if (!gVm) return nullptr;
	if (gVm->GetEnv((void**)&env, JNI_VERSION_1_6) == JNI_OK) return env;
	if (gVm->AttachCurrentThread((void**)&env, nullptr) != JNI_OK) return nullptr;
	attached = true;
	return env;
}

Req::~Req() {
	bool att;
	JNIEnv* env = currentEnv(att);
	if (env) {
		if (weak) env->DeleteGlobalRef(weak);
		if (cls) env->DeleteGlobalRef(cls);
		if (att) gVm->DetachCurrentThread();
	}
}

void Req::post(JNIEnv* env, int g, int what, int a1, int a2) {
	if (g != gen.load() || !cls || !cb || !weak) return;
	env->CallStaticVoidMethod(cls, cb, weak, what, a1, a2);
	if (env->ExceptionCheck()) {
		env->ExceptionDescribe();
		env->ExceptionClear();
	}
}

void initReq(JNIEnv* env, jobject thiz, jobject weak, std::shared_ptr<Req> r) {
	ensureClasses(env);
	if (weak) r->weak = env->NewGlobalRef(weak);
	jclass c = env->GetObjectClass(thiz);
	r->cls = (jclass)env->NewGlobalRef(c);
	env->DeleteLocalRef(c);
	r->cb = env->GetStaticMethodID(r->cls, "callback", "(Ljava/lang/Object;III)V");
	if (!r->cb) env->ExceptionClear();
	setPeer(env, thiz, r);
}

void runAsync(std::shared_ptr<Req> r, std::function<void(JNIEnv*, int)> fn) {
	int g = ++r->gen;
	r->running = true;
	std::thread([r, fn, g]() {
		JNIEnv* env = nullptr;
		if (gVm->AttachCurrentThread((void**)&env, nullptr) != JNI_OK) return;
		fn(env, g);
		if (r->gen.load() == g) r->running = false;
		gVm->DetachCurrentThread();
	}).detach();
}

void cancelReq(std::shared_ptr<Req> r) {
	if (!r) return;
	++r->gen;
	r->running = false;
}

std::string reqField(JNIEnv* env, jobject thiz, const char* key) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return "";
	std::lock_guard<std::mutex> l(r->m);
	return r->info ? r->info->get(key) : "";
}
jboolean setReqField(JNIEnv* env, jobject thiz, const char* key, const std::string& v) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	if (!r->info) r->info = std::make_shared<Node>();
	r->info->f[key] = v;
	return JNI_TRUE;
}

// ================= lists =================
bool loadList(const std::string& file, std::vector<std::shared_ptr<Node> >& out, J* whole) {
	std::string raw;
	J j;
	if (file.empty() || !readFile(curUserDir(false) + "/" + file, raw) || !parseJson(raw, j)) return false;
	out.clear();
	for (auto& c : j["items"].a) out.push_back(nodeFromJson(c));
	if (whole) *whole = j;
	return true;
}

void startList(std::shared_ptr<Req> r, const ListSpec& spec, bool more) {
	int page;
	{
		std::lock_guard<std::mutex> l(r->m);
		r->spec = spec;
		page = more ? r->page + 1 : 1;
	}
	runAsync(r, [r, spec, more, page](JNIEnv* env, int g) {
		std::vector<std::shared_ptr<Node> > cached;
		J cj;
		bool haveCache = !more && loadList(spec.cacheFile, cached, &cj);
		if (haveCache && (spec.cacheFirst || gOffline)) {
			{
				std::lock_guard<std::mutex> l(r->m);
				r->items = cached;
				r->refresh = true;
				r->end = true;
				if (spec.extra) spec.extra(cj);
			}
			r->post(env, g, CB_DATA, ESuccessCache, 0);
		}
		if (gOffline) {
			if (!haveCache || spec.silent100) r->post(env, g, CB_DATA, ENotSupportOffline, 0);
			return;
		}
		Params p = spec.params;
		if (spec.pageSize > 0) {
			p.push_back(std::make_pair("page", std::to_string(page)));
			p.push_back(std::make_pair("size", std::to_string(spec.pageSize)));
		}
		J j;
		std::string raw;
		int rc = api(spec.action, p, j, &raw);
		if (g != r->gen.load()) return;
		if (rc == ESuccess) {
			if (!more && !spec.cacheFile.empty()) writeFile(curUserDir(true) + "/" + spec.cacheFile, raw);
			std::lock_guard<std::mutex> l(r->m);
			if (!more) r->items.clear();
			const J& rows = j["items"];
			for (auto& c : rows.a) r->items.push_back(nodeFromJson(c));
			r->refresh = !more;
			r->page = page;
			int total = j.num("total", -1);
			r->end = spec.pageSize <= 0 || (int)rows.a.size() < spec.pageSize ||
				(total >= 0 && (int)r->items.size() >= total);
			if (spec.extra) spec.extra(j);
			if (r->items.empty()) rc = ENothing;
		} else if (haveCache) {
			std::lock_guard<std::mutex> l(r->m);
			if (r->items.empty()) r->items = cached;
		}
		r->post(env, g, CB_DATA, rc, 0);
	});
}

// ================= Java helpers =================
jstring jstr(JNIEnv* env, const std::string& s) {
	// UTF-8 -> UTF-16 (JNI's NewStringUTF wants modified UTF-8)
	std::vector<jchar> u;
	u.reserve(s.size());
	for (size_t i = 0; i < s.size();) {
		unsigned char c = s[i];
		unsigned cp;
		int n;
		if (c < 0x80) { cp = c; n = 1; }
		else if ((c >> 5) == 6) { cp = c & 0x1F; n = 2; }
		else if ((c >> 4) == 14) { cp = c & 0x0F; n = 3; }
		else { cp = c & 0x07; n = 4; }
		if (i + n > s.size()) break;
		for (int k = 1; k < n; k++) cp = (cp << 6) | (s[i + k] & 0x3F);
		i += n;
		if (cp >= 0x10000) {
			cp -= 0x10000;
			u.push_back((jchar)(0xD800 + (cp >> 10)));
			u.push_back((jchar)(0xDC00 + (cp & 0x3FF)));
		} else u.push_back((jchar)cp);
	}
	return env->NewString(u.data(), (jsize)u.size());
}

std::string cstr(JNIEnv* env, jstring s) {
	if (!s) return "";
	const jchar* c = env->GetStringChars(s, nullptr);
	jsize n = env->GetStringLength(s);
	std::string o;
	for (jsize i = 0; i < n; i++) {
		unsigned cp = c[i];
		if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n) cp = 0x10000 + ((cp - 0xD800) << 10) + (c[++i] - 0xDC00);
		if (cp < 0x80) o += (char)cp;
		else if (cp < 0x800) { o += (char)(0xC0 | (cp >> 6)); o += (char)(0x80 | (cp & 0x3F)); }
		else if (cp < 0x10000) { o += (char)(0xE0 | (cp >> 12)); o += (char)(0x80 | ((cp >> 6) & 0x3F)); o += (char)(0x80 | (cp & 0x3F)); }
		else { o += (char)(0xF0 | (cp >> 18)); o += (char)(0x80 | ((cp >> 12) & 0x3F)); o += (char)(0x80 | ((cp >> 6) & 0x3F)); o += (char)(0x80 | (cp & 0x3F)); }
	}
	env->ReleaseStringChars(s, c);
	return o;
}

static jclass gItemCls, gCatItemCls, gCategoryItemCls;
static jmethodID gItemCtor, gCatItemCtor, gCategoryItemCtor;

static void findCls(JNIEnv* env, const char* name, jclass& c, jmethodID& ctor) {
	if (c) return;
	jclass l = env->FindClass(name);
	if (!l) { env->ExceptionClear(); return; }
	jmethodID m = env->GetMethodID(l, "<init>", "(I)V");
	if (!m) { env->ExceptionClear(); env->DeleteLocalRef(l); return; }
	c = (jclass)env->NewGlobalRef(l);
	ctor = m;
	env->DeleteLocalRef(l);
}

static void ensureGlobal(JNIEnv* env);
void ensureClasses(JNIEnv* env) {
	ensureGlobal(env);
	findCls(env, "com/soldenor/mlplayer/business/CMItem", gItemCls, gItemCtor);
	findCls(env, "com/soldenor/mlplayer/business/CMCatItem", gCatItemCls, gCatItemCtor);
	findCls(env, "com/soldenor/mlplayer/business/CMCategoryItem", gCategoryItemCls, gCategoryItemCtor);
}

// New Java wrapper (protected (int) constructor, which stores the handle) around a shared node.
jobject wrapNode(JNIEnv* env, std::shared_ptr<Node> n, const char* kind) {
	if (!n) return nullptr;
	ensureClasses(env);
	jclass c;
	jmethodID m;
	if (!strcmp(kind, "category")) { c = gCategoryItemCls; m = gCategoryItemCtor; }
	else if (n->cat) { c = gCatItemCls; m = gCatItemCtor; }
	else { c = gItemCls; m = gItemCtor; }
	if (!c) return nullptr;
	return env->NewObject(c, m, (jint)putObj(n));
}

// ================= settings =================
static std::mutex gCfgMutex;
static std::map<std::string, std::string> gCfg;
static std::string gFilesDir, gCfgPath;
static long long gCfgStamp = -1;

static std::string callPath(JNIEnv* env, jobject ctx) {
	std::string r;
	if (!ctx) return r;
	jclass cc = env->GetObjectClass(ctx);
	jmethodID gf = env->GetMethodID(cc, "getFilesDir", "()Ljava/io/File;");
	if (gf) {
		jobject f = env->CallObjectMethod(ctx, gf);
		if (f && !env->ExceptionCheck()) {
			jclass fc = env->GetObjectClass(f);
			jmethodID gp = env->GetMethodID(fc, "getPath", "()Ljava/lang/String;");
			jstring s = (jstring)env->CallObjectMethod(f, gp);
			if (s && !env->ExceptionCheck()) r = cstr(env, s);
		}
	}
	env->ExceptionClear();
	return r;
}

// The app's files dir: the current Application's, else CMGlobal.mApp's (a static that may
// still name an earlier Application of the same process), else -Dmlplayer.files.
static std::string findFilesDir(JNIEnv* env) {
	std::string dir;
	jclass at = env->FindClass("android/app/ActivityThread");
	if (at) {
		jmethodID m = env->GetStaticMethodID(at, "currentApplication", "()Landroid/app/Application;");
		if (m) {
			jobject app = env->CallStaticObjectMethod(at, m);
			if (!env->ExceptionCheck()) dir = callPath(env, app);
		}
	}
	env->ExceptionClear();
	if (dir.empty()) {
		jclass g = env->FindClass("com/soldenor/mlplayer/CMGlobal");
		if (g) {
			jfieldID f = env->GetStaticFieldID(g, "mApp", "Landroid/app/Application;");
			if (f) dir = callPath(env, env->GetStaticObjectField(g, f));
		}
		env->ExceptionClear();
	}
	if (dir.empty()) {
		const char* p = getenv("MLPLAYER_FILES");
		dir = p ? p : "files";
	}
	return dir;
}

static long long stampOf(const std::string& path) {
	struct stat st;
	if (stat(path.c_str(), &st) != 0) return -1;
	return (long long)st.st_mtim.tv_sec * 1000000000LL + st.st_mtim.tv_nsec + st.st_size * 7;
}

static void loadCfgLocked() {
	gCfg.clear();
	std::string data;
	readFile(gCfgPath, data);
	size_t pos = 0;
	while (pos < data.size()) {
		size_t nl = data.find('\n', pos);
		if (nl == std::string::npos) nl = data.size();
		std::string line = data.substr(pos, nl - pos);
		pos = nl + 1;
		while (!line.empty() && (line.back() == '\r' || line.back() == ' ')) line.pop_back();
		size_t b = line.find_first_not_of(" \t");
		if (b == std::string::npos || line[b] == '#') continue;
		size_t eq = line.find('=');
		if (eq == std::string::npos) continue;
		std::string k = line.substr(b, eq - b);
		while (!k.empty() && k.back() == ' ') k.pop_back();
		std::string v = line.substr(eq + 1);
		size_t vb = v.find_first_not_of(" \t");
		gCfg[k] = vb == std::string::npos ? "" : v.substr(vb);
	}
	gCfgStamp = stampOf(gCfgPath);
}

void refreshConfig(JNIEnv* env) {
	std::string dir = findFilesDir(env);
	std::lock_guard<std::mutex> l(gCfgMutex);
	std::string path = dir + "/mlplayer.cfg";
	if (dir != gFilesDir || path != gCfgPath || stampOf(path) != gCfgStamp) {
		gFilesDir = dir;
		gCfgPath = path;
		loadCfgLocked();
	}
}

std::string cfg(const std::string& key, const std::string& def) {
	std::lock_guard<std::mutex> l(gCfgMutex);
	auto it = gCfg.find(key);
	return it == gCfg.end() || it->second.empty() ? def : it->second;
}
int cfgInt(const std::string& key, int def) {
	std::string v = cfg(key);
	return v.empty() ? def : atoi(v.c_str());
}
void cfgSet(const std::string& key, const std::string& val) {
	std::lock_guard<std::mutex> l(gCfgMutex);
	std::string v;
	for (char c : val)
		if (c != '\n' && c != '\r') v += c;
	gCfg[key] = v;
}
bool cfgSave() {
	std::lock_guard<std::mutex> l(gCfgMutex);
	if (gCfgPath.empty()) return false;
	std::string out = "# mlplayer settings (key=value)\n";
	for (auto& p : gCfg) out += p.first + "=" + p.second + "\n";
	bool ok = writeFile(gCfgPath, out);
	gCfgStamp = stampOf(gCfgPath);
	return ok;
}
std::string filesDir() {
	std::lock_guard<std::mutex> l(gCfgMutex);
	return gFilesDir;
}
std::string customer() { return cfg("customer", cfg("defaultEnterpriseId")); }

// ================= store =================
static void mkdirs(const std::string& path) {
	for (size_t i = 1; i <= path.size(); i++)
		if (i == path.size() || path[i] == '/') mkdir(path.substr(0, i).c_str(), 0700);
}
std::string safeName(const std::string& s) {
	std::string o;
	char buf[4];
	for (unsigned char c : s) {
		if (isalnum(c) || c == '-' || c == '.' || c == '@') o += (char)c;
		else { snprintf(buf, sizeof buf, "_%02x", c); o += buf; }
	}
	return o.empty() ? "_" : o;
}
std::string userDir(const std::string& eid, const std::string& user, bool create) {
	std::string d = filesDir() + "/mlstore/" + safeName(eid) + "/" + safeName(user);
	if (create) mkdirs(d);
	return d;
}
std::string curUserDir(bool create) { return userDir(customer(), cfg("username"), create); }

bool readFile(const std::string& path, std::string& out) {
	out.clear();
	FILE* f = fopen(path.c_str(), "rb");
	if (!f) return false;
	char buf[8192];
	size_t n;
	while ((n = fread(buf, 1, sizeof buf, f)) > 0) out.append(buf, n);
	fclose(f);
	return true;
}
bool writeFile(const std::string& path, const std::string& data) {
	size_t sl = path.rfind('/');
	if (sl != std::string::npos) mkdirs(path.substr(0, sl));
	std::string tmp = path + ".tmp";
	FILE* f = fopen(tmp.c_str(), "wb");
	if (!f) return false;
	bool ok = fwrite(data.data(), 1, data.size(), f) == data.size();
	ok = fclose(f) == 0 && ok;
	return ok && rename(tmp.c_str(), path.c_str()) == 0;
}

// ================= SHA-256 =================
std::string sha256hex(const std::string& data) {
	static const uint32_t k[64] = {
		0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
		0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
		0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
		0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
		0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
		0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
		0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
		0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};
	uint32_t h[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
	std::string m = data;
	uint64_t bits = (uint64_t)data.size() * 8;
	m += (char)0x80;
	while (m.size() % 64 != 56) m += (char)0;
	for (int i = 7; i >= 0; i--) m += (char)(bits >> (i * 8));
#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))
	for (size_t off = 0; off < m.size(); off += 64) {
		uint32_t w[64];
		for (int i = 0; i < 16; i++)
			w[i] = ((uint32_t)(unsigned char)m[off + i * 4] << 24) | ((uint32_t)(unsigned char)m[off + i * 4 + 1] << 16) |
			       ((uint32_t)(unsigned char)m[off + i * 4 + 2] << 8) | (uint32_t)(unsigned char)m[off + i * 4 + 3];
		for (int i = 16; i < 64; i++) {
			uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
			uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
			w[i] = w[i - 16] + s0 + w[i - 7] + s1;
		}
		uint32_t a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f = h[5], g = h[6], hh = h[7];
		for (int i = 0; i < 64; i++) {
			uint32_t t1 = hh + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + k[i] + w[i];
			uint32_t t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
			hh = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
		}
		h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e; h[5] += f; h[6] += g; h[7] += hh;
	}
#undef ROR
	char out[65];
	for (int i = 0; i < 8; i++) snprintf(out + i * 8, 9, "%08x", h[i]);
	return std::string(out, 64);
}

// ================= HTTP =================
std::string urlEncode(const std::string& s) {
	std::string o;
	char buf[4];
	for (unsigned char c : s) {
		if (isalnum(c) || c == '-' || c == '_' || c == '.' || c == '~') o += (char)c;
		else { snprintf(buf, sizeof buf, "%%%02X", c); o += buf; }
	}
	return o;
}

std::string serverBase() {
	std::string host = cfg("server");
	if (host.empty()) return "";
	return "http://" + host + ":" + cfg("port", "80");
}

int dialUrl(const std::string& url, int timeoutSec, std::string& hostPort, std::string& path) {
	size_t slash = url.find('/', 7);
	hostPort = url.substr(7, slash == std::string::npos ? std::string::npos : slash - 7);
	path = slash == std::string::npos ? "/" : url.substr(slash);
	size_t colon = hostPort.rfind(':');
	std::string host = colon == std::string::npos ? hostPort : hostPort.substr(0, colon);
	std::string port = colon == std::string::npos ? "80" : hostPort.substr(colon + 1);
	struct addrinfo hints, *res = nullptr;
	memset(&hints, 0, sizeof hints);
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host.c_str(), port.c_str(), &hints, &res) != 0 || !res) return -1;
	int fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
	struct timeval tv = {timeoutSec, 0};
	if (fd >= 0) {
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);   // also bounds connect on Linux
	}
	if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}

// One HTTP/1.0 exchange. Returns 0, ENetDisconnect or ENetTimeout; fills status and body.
static int httpExchange(const std::string& host, const std::string& port, const std::string& req,
	int timeoutMs, int& status, std::string& body) {
	struct addrinfo hints, *res = nullptr;
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (host.empty() || getaddrinfo(host.c_str(), port.c_str(), &hints, &res) != 0 || !res) return ENetDisconnect;
	int fd = -1, rc = ENetDisconnect;
	for (struct addrinfo* ai = res; ai && fd < 0; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0) continue;
		fcntl(fd, F_SETFL, O_NONBLOCK);
		int c = connect(fd, ai->ai_addr, ai->ai_addrlen);
		if (c != 0 && errno == EINPROGRESS) {
			struct pollfd pf = {fd, POLLOUT, 0};
			int pr = poll(&pf, 1, timeoutMs);
			int err = 0;
			socklen_t el = sizeof err;
			if (pr == 0) rc = ENetTimeout;
			if (pr > 0 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) == 0 && err == 0) c = 0;
		}
		if (c != 0) { close(fd); fd = -1; }
	}
	freeaddrinfo(res);
	if (fd < 0) return rc;
	std::string resp;
	size_t sent = 0;
	bool ok = true;
	while (ok && sent < req.size()) {
		struct pollfd pf = {fd, POLLOUT, 0};
		if (poll(&pf, 1, timeoutMs) <= 0) { ok = false; rc = ENetTimeout; break; }
		ssize_t n = send(fd, req.data() + sent, req.size() - sent, MSG_NOSIGNAL);
		if (n < 0 && errno != EAGAIN) { ok = false; rc = ENetDisconnect; } else if (n > 0) sent += n;
	}
	while (ok) {
		struct pollfd pf = {fd, POLLIN, 0};
		int pr = poll(&pf, 1, timeoutMs);
		if (pr <= 0) { ok = false; rc = ENetTimeout; break; }
		char buf[16384];
		ssize_t n = recv(fd, buf, sizeof buf, 0);
		if (n == 0) break;
		if (n < 0) {
			if (errno == EAGAIN || errno == EINTR) continue;
			ok = false;
			rc = ENetDisconnect;
			break;
		}
		resp.append(buf, n);
	}
	close(fd);
	if (!ok) return rc;
	size_t he = resp.find("\r\n\r\n");
	if (resp.compare(0, 5, "HTTP/") != 0 || he == std::string::npos) return ENetDisconnect;
	size_t sp = resp.find(' ');
	status = atoi(resp.c_str() + sp + 1);
	body = resp.substr(he + 4);
	return ESuccess;
}

// ================= up-calls into CMGlobal =================
static jclass gGlobalCls;
static jmethodID gGetInstance, gKickOut, gSetUpdateUrl, gGetPlatID, gGetCurrLang, gCurrentProxy, gGetTempFileName,
	gGetScreenSize;
static jfieldID gCurrLang;

// Looked up where the app's class loader is current (JNI_OnLoad, constructors).
static void ensureGlobal(JNIEnv* env) {
	if (gGlobalCls) return;
	jclass c = env->FindClass("com/soldenor/mlplayer/CMGlobal");
	if (!c) { env->ExceptionClear(); return; }
	gGetInstance = env->GetStaticMethodID(c, "getInstance", "()Lcom/soldenor/mlplayer/CMGlobal;");
	gKickOut = env->GetMethodID(c, "KickOut", "()V");
	gSetUpdateUrl = env->GetMethodID(c, "SetUpdateUrl", "(Ljava/lang/String;)V");
	gGetTempFileName = env->GetMethodID(c, "GetTempFileName", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	gGetPlatID = env->GetStaticMethodID(c, "GetPlatID", "()I");
	gGetCurrLang = env->GetStaticMethodID(c, "getCurrLang", "()V");
	gCurrentProxy = env->GetStaticMethodID(c, "CurrentProxy", "()Ljava/lang/String;");
	gGetScreenSize = env->GetStaticMethodID(c, "getScreenSize", "()V");
	gCurrLang = env->GetStaticFieldID(c, "mCurrLang", "Ljava/lang/String;");
	env->ExceptionClear();
	gGlobalCls = (jclass)env->NewGlobalRef(c);
	env->DeleteLocalRef(c);
}

// Runs fn with an env of this thread (attached for the call if needed); Java exceptions are dropped.
static void withEnv(std::function<void(JNIEnv*)> fn) {
	bool att;
	JNIEnv* env = currentEnv(att);
	if (!env || !gGlobalCls) return;
	fn(env);
	if (env->ExceptionCheck()) {
		env->ExceptionDescribe();
		env->ExceptionClear();
	}
	if (att) gVm->DetachCurrentThread();
}

static std::string callString(JNIEnv* env, jobject obj, jmethodID m, jstring a = nullptr, jstring b = nullptr) {
	jstring s = (jstring)(obj ? env->CallObjectMethod(obj, m, a, b) : env->CallStaticObjectMethod(gGlobalCls, m));
	if (env->ExceptionCheck() || !s) return "";
	return cstr(env, s);
}

void getScreenSize(JNIEnv* env) {
	ensureGlobal(env);
	if (gGetScreenSize) env->CallStaticVoidMethod(gGlobalCls, gGetScreenSize);
	env->ExceptionClear();
}
std::string platId() {
	int id = 0;
	withEnv([&](JNIEnv* env) { id = env->CallStaticIntMethod(gGlobalCls, gGetPlatID); });
	return std::to_string(id);
}
std::string currLang() {
	std::string lang;
	withEnv([&](JNIEnv* env) {
		env->CallStaticVoidMethod(gGlobalCls, gGetCurrLang);
		jstring s = (jstring)env->GetStaticObjectField(gGlobalCls, gCurrLang);
		if (s) lang = cstr(env, s);
	});
	return lang;
}
static std::string currentProxy() {
	std::string proxy;
	withEnv([&](JNIEnv* env) { proxy = callString(env, nullptr, gCurrentProxy); });
	return proxy;
}
static void onGlobal(std::function<void(JNIEnv*, jobject)> fn) {
	withEnv([&](JNIEnv* env) {
		jobject g = env->CallStaticObjectMethod(gGlobalCls, gGetInstance);
		if (g && !env->ExceptionCheck()) fn(env, g);
	});
}
void setUpdateUrl(const std::string& url) {
	onGlobal([&](JNIEnv* env, jobject g) { env->CallVoidMethod(g, gSetUpdateUrl, jstr(env, url)); });
}
std::string tempFileName(const std::string& src, const std::string& ext) {
	std::string name;
	onGlobal([&](JNIEnv* env, jobject g) { name = callString(env, g, gGetTempFileName, jstr(env, src), jstr(env, ext)); });
	return name.empty() ? safeName(src) + (ext.empty() ? "" : "." + ext) : name;
}

// The session the server no longer knows (the user logged in elsewhere): the app's kicked-out
// dialog, once for each session.
static void kickedOut(const std::string& sid) {
	static std::mutex m;
	static std::string told;
	{
		std::lock_guard<std::mutex> l(m);
		if (sid == told || sid != cfg("sid")) return;
		told = sid;
	}
	onGlobal([](JNIEnv* env, jobject g) { env->CallVoidMethod(g, gKickOut); });
}

int api(const std::string& action, const Params& p, J& out, std::string* raw, const std::string* body) {
	out = J();
	std::string host = cfg("server"), port = cfg("port", "80");
	std::string path = cfg("path", "/mlp");
	std::string target = path, proxy = currentProxy();   // through a proxy: the absolute URL
	size_t colon = proxy.rfind(':');
	if (!proxy.empty()) target = "http://" + host + ":" + port + path;
	std::string q;
	Params all = p;
	std::string sid = cfg("sid");
	if (!sid.empty()) all.push_back(std::make_pair("sid", sid));
	for (auto& kv : all) q += (q.empty() ? "" : "&") + urlEncode(kv.first) + "=" + urlEncode(kv.second);
	std::string req;
	if (body) {
		req = "POST " + target + "/" + action + "?" + q + " HTTP/1.0\r\nHost: " + host + ":" + port +
		      "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + std::to_string(body->size()) +
		      "\r\nConnection: close\r\n\r\n" + *body;
	} else {
		req = "POST " + target + "/" + action + " HTTP/1.0\r\nHost: " + host + ":" + port +
		      "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + std::to_string(q.size()) +
		      "\r\nConnection: close\r\n\r\n" + q;
	}
	int status = 0;
	std::string resp;
	int rc = proxy.empty() ? httpExchange(host, port, req, cfgInt("timeout", 15) * 1000, status, resp)
		: httpExchange(proxy.substr(0, colon), proxy.substr(colon + 1), req, cfgInt("timeout", 15) * 1000, status, resp);
	if (rc != ESuccess) return rc;
	if (status != 200 || !parseJson(resp, out) || out.t != J::OBJ) return EProtocolFormatError;
	if (raw) *raw = resp;
	rc = out.num("result", EProtocolFormatError);
	if (rc == EKicked && !sid.empty()) kickedOut(sid);
	return rc;
}

}  // namespace mlp

using namespace mlp;

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*) {
	gVm = vm;
	JNIEnv* env = nullptr;
	if (vm->GetEnv((void**)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	ensureClasses(env);
	ensureGlobal(env);
	return JNI_VERSION_1_6;
}
