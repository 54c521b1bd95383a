// Natives of the downloads for offline study and of the WE tool: CMCourseDownload (a course's
// courseware downloaded from the learning server into <files>/dld/download/<courseware id>/, one
// course at a time, with pause, resume and delete; the records are kept in downloads.json in the
// user's folder), CMDownloader (made by the core for each download: its trampolines bring the
// download's progress and end to the main thread) and CMWetools (the WE tool's version, size and
// address).
#include "core.h"

#include <cerrno>
#include <chrono>
#include <cstdio>
#include <cstring>
#include <dirent.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <thread>
#include <unistd.h>

using namespace mlp;

namespace {
// a record's status, as CMCourseDownloadFragment reads it
enum { SDownloading = 1, SPaused = 2, SComplete = 3, SWaiting = 4 };
const int EStopped = -1000;   // the download was paused or deleted (no end to report)

// A record is a course (its fields and "status") with its courseware as kids ("size", "downed",
// "speed" in bytes a second, "done", "entryfilepath", "localfilepath"), whose kids are the files
// of its package ("path", "url", "size", "downed").
struct Downloads : Req {
	std::string dir;                        // the user folder the records came from
	std::shared_ptr<Node> active;           // the record downloading now
	std::atomic<int> task{0};               // a new value stops the running download
	std::shared_ptr<std::mutex> files = std::make_shared<std::mutex>();   // held while a download writes
	jclass dlCls = nullptr;                 // CMDownloader, found where the app's class loader is current
	jmethodID dlCtor = nullptr, dlProgress = nullptr, dlDownload = nullptr;
	jfieldID dlObj = nullptr;
};

// One download of a record: what a CMDownloader's mObj stands for.
struct Task : Obj {
	std::weak_ptr<Downloads> owner;
	std::shared_ptr<Node> rec;
	int task = 0;
};

long long num(const Node& n, const char* k) { return atoll(n.get(k).c_str()); }

std::string quote(const std::string& s) {
	std::string o = "\"";
	char buf[8];
	for (unsigned char c : s) {
		if (c == '"' || c == '\\') { o += '\\'; o += (char)c; }
		else if (c < 0x20) { snprintf(buf, sizeof buf, "\\u%04x", c); o += buf; }
		else o += (char)c;
	}
	return o + "\"";
}
std::string jsonOf(const Node& n) {
	std::string o = "{";
	for (auto& kv : n.f) o += quote(kv.first) + ":" + quote(kv.second) + ",";
	o += "\"children\":[";
	for (size_t i = 0; i < n.kids.size(); i++) o += (i ? "," : "") + jsonOf(*n.kids[i]);
	return o + "]}";
}
// Under the records' lock.
void save(Downloads& r) {
	std::string out = "{\"items\":[";
	for (size_t i = 0; i < r.items.size(); i++) out += (i ? "," : "") + jsonOf(*r.items[i]);
	writeFile(r.dir + "/downloads.json", out + "]}");
}

std::string cwDir(const std::string& id) { return filesDir() + "/dld/download/" + safeName(id); }

void removeTree(const std::string& path) {
	DIR* d = opendir(path.c_str());
	if (d) {
		for (struct dirent* e; (e = readdir(d));)
			if (strcmp(e->d_name, ".") && strcmp(e->d_name, "..")) removeTree(path + "/" + e->d_name);
		closedir(d);
		rmdir(path.c_str());
	} else remove(path.c_str());
}

void loadDownloads(std::shared_ptr<Downloads> r) {
	std::vector<std::shared_ptr<Node> > v;
	loadList("downloads.json", v);
	for (auto& n : v)   // no download runs after a new start
		if (n->geti("status") == SDownloading) n->f["status"] = std::to_string(SPaused);
	std::lock_guard<std::mutex> l(r->m);
	r->items = v;
	r->dir = curUserDir(false);
	r->active = nullptr;
	++r->task;
	r->files = std::make_shared<std::mutex>();
}
// The records of the user logged in now (the object outlives a change of user).
std::shared_ptr<Downloads> downloadsOf(JNIEnv* env, jobject thiz) {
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
std::shared_ptr<Node> recordAt(Downloads& r, int i) {
	return i >= 0 && i < (int)r.items.size() ? r.items[i] : nullptr;
}
std::shared_ptr<Node> coursewareOf(Downloads& r, int i, int cw) {
	auto rec = recordAt(r, i);
	return rec && cw >= 0 && cw < (int)rec->kids.size() ? rec->kids[cw] : nullptr;
}

// GET url from byte `from` on (a Range request); the body goes to sink in chunks, and sink
// returning false ends the transfer. whole: the server sent the body from its start. Returns
// ESuccess, a transport code, or EProtocolFormatError for an HTTP error.
int fetch(const std::string& url, long long from, bool& whole, const std::function<bool(const char*, size_t)>& sink) {
	if (url.compare(0, 7, "http://") != 0) return EProtocolFormatError;
	std::string hp, path;
	int fd = dialUrl(url, cfgInt("timeout", 15), hp, path);
	if (fd < 0) return ENetDisconnect;
	std::string req = "GET " + path + " HTTP/1.0\r\nHost: " + hp + "\r\n" +
		(from > 0 ? "Range: bytes=" + std::to_string(from) + "-\r\n" : "") + "Connection: close\r\n\r\n";
	int rc = send(fd, req.data(), req.size(), MSG_NOSIGNAL) == (ssize_t)req.size() ? ESuccess : ENetDisconnect;
	std::string head;
	bool body = false;
	char buf[16384];
	while (rc == ESuccess) {
		ssize_t n = recv(fd, buf, sizeof buf, 0);
		if (n < 0 && errno == EINTR) continue;
		if (n < 0) rc = errno == EAGAIN || errno == EWOULDBLOCK ? ENetTimeout : ENetDisconnect;
		if (n <= 0) break;
		if (body) {
			if (!sink(buf, n)) break;
			continue;
		}
		head.append(buf, n);
		size_t he = head.find("\r\n\r\n");
		if (he == std::string::npos) continue;
		int status = atoi(head.c_str() + head.find(' ') + 1);
		if (status != 200 && status != 206) rc = EProtocolFormatError;
		whole = status == 200;
		body = true;
		if (rc == ESuccess && head.size() > he + 4 && !sink(head.data() + he + 4, head.size() - he - 4)) break;
	}
	close(fd);
	return rc == ESuccess && !body ? ENetDisconnect : rc;
}

// Runs on the download's thread: each courseware of the record not yet done, file by file, from
// where an earlier download of it stopped. Progress goes through dl.OnProgress (the main thread).
int downloadRecord(JNIEnv* env, Downloads& r, std::shared_ptr<Node> rec, int task, jobject dl) {
	auto stopped = [&r, task]() { return r.task.load() != task; };
	for (size_t i = 0;; i++) {
		std::shared_ptr<Node> cw;
		bool listed;
		{
			std::lock_guard<std::mutex> l(r.m);
			if (i >= rec->kids.size()) break;
			cw = rec->kids[i];
			if (cw->get("done") == "1") continue;
			listed = !cw->kids.empty();
		}
		std::string id = cw->get("id"), dir = cwDir(id);
		if (!listed) {   // the package's files, asked for once
			J j;
			int rc = api("cwfiles", Params{{"id", id}}, j);
			if (stopped()) return EStopped;
			if (rc != ESuccess) return rc;
			std::lock_guard<std::mutex> l(r.m);
			long long size = 0;
			for (auto& c : j["items"].a) {
				auto f = nodeFromJson(c);
				if (f->get("path").find("..") != std::string::npos) continue;
				f->f["downed"] = "0";
				size += num(*f, "size");
				cw->kids.push_back(f);
			}
			cw->f["size"] = std::to_string(size);
			cw->f["downed"] = "0";
			cw->f["entryfilepath"] = j.str("entry");
			cw->f["localfilepath"] = dir + "/" + j.str("entry");
		}
		for (size_t k = 0; k < cw->kids.size(); k++) {
			std::shared_ptr<Node> f = cw->kids[k];
			long long have, size;
			{
				std::lock_guard<std::mutex> l(r.m);
				have = num(*f, "downed");
				size = num(*f, "size");
			}
			if (have >= size && size > 0) continue;
			std::string path = dir + "/" + f->get("path");
			FILE* fp = have > 0 ? fopen(path.c_str(), "r+b") : nullptr;
			if (!fp && writeFile(path, "")) {   // a new file (or the earlier part is gone)
				std::lock_guard<std::mutex> l(r.m);
				cw->f["downed"] = std::to_string(num(*cw, "downed") - have);
				have = 0;
				f->f["downed"] = "0";
				fp = fopen(path.c_str(), "r+b");
			}
			if (!fp) return EUnknownError;
			fseek(fp, have, SEEK_SET);
			auto tick = std::chrono::steady_clock::now();
			long long since = 0;
			bool whole = false, first = true;
			int rc = fetch(f->get("url"), have, whole, [&](const char* d, size_t n) {
				if (stopped()) return false;
				long long drop = 0;
				if (first && whole && have > 0) {   // the server sent it all again
					drop = have;
					have = 0;
					fseek(fp, 0, SEEK_SET);
					if (ftruncate(fileno(fp), 0) != 0) return false;
				}
				first = false;
				if (fwrite(d, 1, n, fp) != n) return false;
				fflush(fp);
				have += n;
				since += n;
				int percent;
				{
					std::lock_guard<std::mutex> l(r.m);
					f->f["downed"] = std::to_string(have);
					cw->f["downed"] = std::to_string(num(*cw, "downed") - drop + (long long)n);
					double secs = std::chrono::duration<double>(std::chrono::steady_clock::now() - tick).count();
					if (secs >= 0.5 || cw->get("speed").empty()) {
						cw->f["speed"] = std::to_string(secs > 0 ? (long long)(since / secs) : since);
						tick = std::chrono::steady_clock::now();
						since = 0;
					}
					long long all = 0, got = 0;
					for (auto& c : rec->kids) {
						all += num(*c, "size");
						got += num(*c, "downed");
					}
					percent = all > 0 ? (int)(got * 100 / all) : 0;
				}
				env->CallVoidMethod(dl, r.dlProgress, percent);   // waits for the main thread
				env->ExceptionClear();
				return !stopped();
			});
			fclose(fp);
			if (stopped()) return EStopped;
			if (rc != ESuccess) return rc;
			if (have < size) return ENetDisconnect;
		}
		std::lock_guard<std::mutex> l(r.m);
		cw->f["done"] = "1";
		cw->f["speed"] = "0";
	}
	return ESuccess;
}

// Starts the record's download on a thread of its own (after any stopped one has let go of the
// files); the record is the active one from now on.
void begin(JNIEnv* env, std::shared_ptr<Downloads> r, std::shared_ptr<Node> rec) {
	JavaVM* vm = nullptr;
	if (env->GetJavaVM(&vm) != JNI_OK) return;
	auto task = std::make_shared<Task>();
	std::shared_ptr<std::mutex> files;
	{
		std::lock_guard<std::mutex> l(r->m);
		if (r->active && r->active != rec) r->active->f["status"] = std::to_string(SWaiting);
		r->active = rec;
		rec->f["status"] = std::to_string(SDownloading);
		task->task = ++r->task;
		save(*r);
		files = r->files;
	}
	task->owner = r;
	task->rec = rec;
	int handle = putObj(task);
	std::thread([vm, r, rec, task, handle, files]() {
		JNIEnv* e = nullptr;
		if (vm->AttachCurrentThreadAsDaemon((void**)&e, nullptr) != JNI_OK) return;
		{
			std::lock_guard<std::mutex> fl(*files);
			jobject dl = r->dlCls && r->dlCtor ? e->NewObject(r->dlCls, r->dlCtor) : nullptr;
			if (dl && r->task.load() == task->task) {
				e->SetIntField(dl, r->dlObj, handle);
				int rc = downloadRecord(e, *r, rec, task->task, dl);
				if (rc != EStopped) e->CallVoidMethod(dl, r->dlDownload, rc, handle);   // waits for the main thread
			}
			e->ExceptionClear();
		}
		dropHandle(handle);
		vm->DetachCurrentThread();
	}).detach();
}

std::shared_ptr<Task> taskOf(JNIEnv* env, jobject thiz, std::shared_ptr<Downloads>& r) {
	jclass c = env->GetObjectClass(thiz);
	jfieldID fid = env->GetFieldID(c, "mObj", "I");
	env->DeleteLocalRef(c);
	if (!fid) { env->ExceptionClear(); return nullptr; }
	auto t = std::dynamic_pointer_cast<Task>(getObjByHandle(env->GetIntField(thiz, fid)));
	r = t ? t->owner.lock() : nullptr;
	return t && r && r->task.load() == t->task ? t : nullptr;
}
}  // namespace

// ================= CMCourseDownload =================
JF(void, CMCourseDownload, nativeConstructor), jobject weak) {
	refreshConfig(env);
	auto r = std::make_shared<Downloads>();
	jclass c = env->FindClass("com/soldenor/mlplayer/business/CMDownloader");
	if (c) {
		r->dlCls = (jclass)env->NewGlobalRef(c);
		r->dlCtor = env->GetMethodID(c, "<init>", "()V");
		r->dlProgress = env->GetMethodID(c, "OnProgress", "(I)V");
		r->dlDownload = env->GetMethodID(c, "OnDownload", "(II)V");
		r->dlObj = env->GetFieldID(c, "mObj", "I");
		env->DeleteLocalRef(c);
	}
	env->ExceptionClear();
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
// The course's flagged courseware (SetCoursewareFlag 1) as a new record, downloaded at once unless
// another download runs (then it waits); -1 when nothing is flagged or the course is listed already.
JF(jint, CMCourseDownload, Append), jobject jinfo) {
	auto r = downloadsOf(env, thiz);
	auto ci = peerAs<Req>(env, jinfo);
	if (!r || !ci) return -1;
	auto rec = std::make_shared<Node>();
	{
		std::lock_guard<std::mutex> l(ci->m);
		if (!ci->info) return -1;
		rec->f = ci->info->f;
		for (auto& w : ci->items)
			if (w->get("dlflag") == "1") {
				auto c = std::make_shared<Node>();
				c->f = w->f;
				rec->kids.push_back(c);
			}
	}
	if (rec->kids.empty()) return -1;
	int index;
	bool idle;
	{
		std::lock_guard<std::mutex> l(r->m);
		for (auto& n : r->items)
			if (n->get("id") == rec->get("id")) return -1;
		rec->f["status"] = std::to_string(SWaiting);
		r->items.push_back(rec);
		index = (int)r->items.size() - 1;
		idle = !r->active;
		save(*r);
	}
	if (idle) begin(env, r, rec);
	return index;
}
// Fills the caller's CMCourseInfo with record i: the course and its courseware (with the local
// entry page of what is downloaded).
JF(jboolean, CMCourseDownload, GetItem), jint i, jobject jinfo) {
	auto r = downloadsOf(env, thiz);
	auto ci = peerAs<Req>(env, jinfo);
	if (!r || !ci) return JNI_FALSE;
	auto info = std::make_shared<Node>();
	std::vector<std::shared_ptr<Node> > items;
	{
		std::lock_guard<std::mutex> l(r->m);
		auto rec = recordAt(*r, i);
		if (!rec) return JNI_FALSE;
		info->f = rec->f;
		info->f.erase("status");
		for (auto& c : rec->kids) {
			auto w = std::make_shared<Node>();
			w->f = c->f;
			items.push_back(w);
		}
	}
	std::lock_guard<std::mutex> l(ci->m);
	ci->info = info;
	ci->items = items;
	return JNI_TRUE;
}
JF(jint, CMCourseDownload, Status), jint i) {
	auto r = downloadsOf(env, thiz);
	if (!r) return 0;
	std::lock_guard<std::mutex> l(r->m);
	auto rec = recordAt(*r, i);
	return rec ? rec->geti("status") : 0;
}
// Starts or resumes record i; a download that runs meanwhile waits until this one is done.
JF(jboolean, CMCourseDownload, Start), jint i) {
	auto r = downloadsOf(env, thiz);
	if (!r) return JNI_FALSE;
	std::shared_ptr<Node> rec;
	{
		std::lock_guard<std::mutex> l(r->m);
		rec = recordAt(*r, i);
		if (!rec || rec->geti("status") == SComplete) return JNI_FALSE;
		if (rec == r->active) return JNI_TRUE;
	}
	begin(env, r, rec);
	return JNI_TRUE;
}
// Pauses the running download; what it has fetched stays, and Start goes on from there.
JF(void, CMCourseDownload, Stop)) {
	auto r = downloadsOf(env, thiz);
	if (!r) return;
	std::lock_guard<std::mutex> l(r->m);
	if (!r->active) return;
	r->active->f["status"] = std::to_string(SPaused);
	for (auto& c : r->active->kids) c->f["speed"] = "0";
	r->active = nullptr;
	++r->task;
	save(*r);
}
// Removes record i and its files; a download waiting behind it starts.
JF(void, CMCourseDownload, Delete), jint i) {
	auto r = downloadsOf(env, thiz);
	if (!r) return;
	std::vector<std::string> dirs;
	std::shared_ptr<Node> next;
	std::shared_ptr<std::mutex> files;
	{
		std::lock_guard<std::mutex> l(r->m);
		auto rec = recordAt(*r, i);
		if (!rec) return;
		if (rec == r->active) {
			r->active = nullptr;
			++r->task;
		}
		for (auto& c : rec->kids) dirs.push_back(cwDir(c->get("id")));
		r->items.erase(r->items.begin() + i);
		save(*r);
		for (auto& n : r->items)
			if (!r->active && !next && n->geti("status") == SWaiting) next = n;
		files = r->files;
	}
	// once a stopped download has let go of the files (it may wait on the main thread)
	std::thread([dirs, files]() {
		std::lock_guard<std::mutex> fl(*files);
		for (auto& d : dirs) removeTree(d);
	}).detach();
	if (next) begin(env, r, next);
}
JF(jboolean, CMCourseDownload, isComplete), jint i, jint cw) {
	auto r = downloadsOf(env, thiz);
	if (!r) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	auto c = coursewareOf(*r, i, cw);
	return c && c->get("done") == "1" ? JNI_TRUE : JNI_FALSE;
}
static jstring coursewareField(JNIEnv* env, jobject thiz, jint i, jint cw, const char* key) {
	auto r = downloadsOf(env, thiz);
	std::string v;
	if (r) {
		std::lock_guard<std::mutex> l(r->m);
		auto c = coursewareOf(*r, i, cw);
		if (c) v = c->get(key);
	}
	return jstr(env, v.empty() ? "0" : v);
}
JF(jstring, CMCourseDownload, GetCourseWareSize), jint i, jint cw) { return coursewareField(env, thiz, i, cw, "size"); }
JF(jstring, CMCourseDownload, GetCourseWareDownedSize), jint i, jint cw) { return coursewareField(env, thiz, i, cw, "downed"); }
JF(jstring, CMCourseDownload, GetCourseWareSpeed), jint i, jint cw) { return coursewareField(env, thiz, i, cw, "speed"); }

// ================= CMDownloader =================
// On the main thread: the download's progress (percent of the record) to CMCourseDownload's listener.
extern "C" JNIEXPORT void JNICALL Java_com_soldenor_mlplayer_business_CMDownloader_nativeOnProgress(JNIEnv* env, jobject thiz,
	jint rate) {
	std::shared_ptr<Downloads> r;
	if (taskOf(env, thiz, r)) r->post(env, r->gen.load(), CB_PROGRESS, rate, 0);
}
// On the main thread: the download's end. Done, the record is complete; failed, it is paused for
// the user to resume. The listener hears OnUpdateDataFinish(result), and a waiting download starts.
extern "C" JNIEXPORT void JNICALL Java_com_soldenor_mlplayer_business_CMDownloader_nativeOnDownload(JNIEnv* env, jobject thiz,
	jint code, jint) {
	std::shared_ptr<Downloads> r;
	auto t = taskOf(env, thiz, r);
	if (!t) return;
	std::shared_ptr<Node> next;
	{
		std::lock_guard<std::mutex> l(r->m);
		t->rec->f["status"] = std::to_string(code == ESuccess ? SComplete : SPaused);
		for (auto& c : t->rec->kids) c->f["speed"] = "0";
		r->active = nullptr;
		++r->task;
		save(*r);
		for (auto& n : r->items)
			if (!next && n->geti("status") == SWaiting) next = n;
	}
	r->post(env, r->gen.load(), CB_DATA, code, 0);
	if (next) begin(env, r, next);
}

// ================= CMWetools =================
REQ_CTOR(CMWetools)
// The WE tool's version, size (MB) and address from the server: OnUpdateDataFinish(result).
JF(void, CMWetools, GetWetool)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return;
	runAsync(r, [r](JNIEnv* env, int g) {
		J j;
		int rc = gOffline ? ENotSupportOffline : api("wetool", Params(), j);
		if (rc == ESuccess) {
			std::lock_guard<std::mutex> l(r->m);
			r->info = nodeFromJson(j);
		}
		r->post(env, g, CB_DATA, rc, 0);
	});
}
JF(jstring, CMWetools, GetWesize)) { return jstr(env, reqField(env, thiz, "size")); }
JF(jstring, CMWetools, GetWeUrl)) { return jstr(env, reqField(env, thiz, "url")); }
JF(jstring, CMWetools, GetWeversion)) { return jstr(env, reqField(env, thiz, "version")); }
