// Stands in for the media player engine behind CMPlayerUtility's natives (on a phone a renderer that
// decodes the media and draws it through SDL). Built into libmlplayer-jni by build/native.sh.
// It opens the file or URL it is given (an HTTP GET, or a local file), reads the duration and the
// picture size from the file's header (an MP4's movie and track headers, or the frames of an AAC
// (ADTS) stream), and then plays time only: no decoding, no sound. The position moves with the
// app's clock (android.os.SystemClock.uptimeMillis), and the events the screen waits for go up
// through PostToFunc (1 state change, 2 progress, 3 all completed, 4 error), while a surface is set
// a plain frame (one colour) a second through PostToVideoDraw.
#include "core.h"

#include <condition_variable>
#include <cstring>
#include <dirent.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <thread>
#include <unistd.h>

using namespace mlp;

namespace {

// states as CMVideoUI.StateChange reads them: 0 failed, 2 opening (start guide), 3 playing, 7 ended
enum { SFailed = 0, SIdle = 1, SOpening = 2, SPlaying = 3, SPaused = 6, SEnded = 7 };
enum { MState = 1, MProgress = 2, MCompleted = 3, MError = 4 };
enum { ENotSupportFormat = 5 };

struct Player : Obj {
	JavaVM* vm = nullptr;
	jobject self = nullptr;                  // the CMPlayerUtility
	jmethodID post = nullptr, draw = nullptr;
	jclass clock = nullptr;                  // android.os.SystemClock, as the app's class loader has it
	jmethodID uptime = nullptr;
	std::mutex m;
	std::condition_variable cv;
	bool running = false, closed = false, manuPause = false;
	int state = SIdle, gen = 0;              // gen: the open in force; a newer open or a stop drops older ones
	std::string url, local;
	bool opened = false;
	int duration = 0, width = 0, height = 0;
	long long base = 0, since = 0;           // the position at the app's time since, while playing
	int drawW = 0, drawH = 0, lastSec = -1;

	long long now(JNIEnv* env) { return env->CallStaticLongMethod(clock, uptime); }
	int position(JNIEnv* env) {
		long long p = state == SPlaying ? base + now(env) - since : base;
		return (int)(p < 0 ? 0 : p > duration ? duration : p);
	}
	void up(JNIEnv* env, int what, int a1, int a2) {
		env->CallVoidMethod(self, post, what, a1, a2);
		if (env->ExceptionCheck()) env->ExceptionClear();
	}
	void setState(JNIEnv* env, int s) {
		int old = state;
		state = s;
		if (s != old) up(env, MState, s, old);
	}
};

std::shared_ptr<Player> playerOf(JNIEnv* env, jobject thiz) {
	jclass c = env->GetObjectClass(thiz);
	jfieldID f = env->GetFieldID(c, "mNativeContext", "I");
	env->DeleteLocalRef(c);
	return std::dynamic_pointer_cast<Player>(getObjByHandle(env->GetIntField(thiz, f)));
}

// ---- opening: the bytes of the media ----
bool readLocal(const std::string& path, std::string& out) {
	DIR* d = opendir(path.c_str());
	if (d) {   // a downloaded courseware's folder: its file
		std::string file;
		for (struct dirent* e; file.empty() && (e = readdir(d));)
			if (e->d_name[0] != '.') file = path + "/" + e->d_name;
		closedir(d);
		return !file.empty() && readLocal(file, out);
	}
	return readFile(path, out);
}

// GET of an http:// URL; ESuccess, ENetDisconnect, or ENothing when the server has no such file.
int httpGet(const std::string& url, std::string& body) {
	std::string hostPort, path;
	int fd = dialUrl(url, 10, hostPort, path);
	bool ok = fd >= 0;
	std::string req = "GET " + path + " HTTP/1.0\r\nHost: " + hostPort + "\r\n\r\n", resp;
	ok = ok && send(fd, req.data(), req.size(), MSG_NOSIGNAL) == (ssize_t)req.size();
	char buf[16384];
	for (ssize_t n; ok && (n = recv(fd, buf, sizeof buf, 0)) != 0;) {
		if (n < 0) ok = false;
		else resp.append(buf, n);
	}
	if (fd >= 0) close(fd);
	size_t he = resp.find("\r\n\r\n");
	if (!ok || resp.compare(0, 5, "HTTP/") != 0 || he == std::string::npos) return ENetDisconnect;
	if (atoi(resp.c_str() + resp.find(' ') + 1) != 200) return ENothing;
	body = resp.substr(he + 4);
	return ESuccess;
}

// The media's bytes from the URL, or from the downloaded file (local: an absolute path or a name
// under the downloads).
int fetch(const std::string& url, const std::string& local, std::string& data) {
	if (!local.empty() && (readLocal(local, data) || readLocal(filesDir() + "/dld/download/" + local, data)))
		return ESuccess;
	if (url.compare(0, 7, "file://") == 0) return readLocal(url.substr(7), data) ? ESuccess : ENothing;
	if (url.compare(0, 1, "/") == 0) return readLocal(url, data) ? ESuccess : ENothing;
	if (url.compare(0, 7, "http://") == 0) return httpGet(url, data);
	return ENotSupportFormat;
}

// ---- the header: duration (ms) and picture size ----
unsigned long long be(const unsigned char* p, int n) {
	unsigned long long v = 0;
	for (int i = 0; i < n; i++) v = v << 8 | p[i];
	return v;
}

// Walks MP4 boxes: moov/mvhd gives timescale and duration, a trak's tkhd the picture size.
void boxes(const unsigned char* p, size_t n, int& ms, int& w, int& h) {
	for (size_t i = 0; i + 8 <= n;) {
		unsigned long long size = be(p + i, 4);
		size_t hdr = 8;
		if (size == 1 && i + 16 <= n) size = be(p + i + 8, 8), hdr = 16;
		else if (size == 0) size = n - i;
		if (size < hdr || size > n - i) return;
		std::string type((const char*)p + i + 4, 4);
		const unsigned char* b = p + i + hdr;
		size_t bn = size - hdr;
		bool v1 = bn > 0 && b[0] == 1;
		if (type == "moov" || type == "trak") boxes(b, bn, ms, w, h);
		else if (type == "mvhd" && bn >= (v1 ? 32u : 20u)) {
			unsigned long long scale = be(b + (v1 ? 20 : 12), 4), d = be(b + (v1 ? 24 : 16), v1 ? 8 : 4);
			if (scale) ms = (int)(d * 1000 / scale);
		} else if (type == "tkhd" && bn >= (v1 ? 96u : 84u) && !w) {
			w = (int)(be(b + (v1 ? 88 : 76), 4) >> 16);
			h = (int)(be(b + (v1 ? 92 : 80), 4) >> 16);
		}
		i += size;
	}
}

// Counts an ADTS stream's frames: 1024 samples a raw block, at the stream's sampling rate.
bool adts(const unsigned char* p, size_t n, int& ms) {
	static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	unsigned long long samples = 0;
	int rate = 0;
	for (size_t i = 0; i + 7 <= n;) {
		const unsigned char* f = p + i;
		size_t len = (f[3] & 3) << 11 | f[4] << 3 | f[5] >> 5;
		int ri = f[2] >> 2 & 15;
		if (f[0] != 0xFF || (f[1] & 0xF6) != 0xF0 || len < 7 || ri > 12) return false;
		rate = rates[ri];
		samples += 1024 * ((f[6] & 3) + 1);
		i += len;
	}
	if (!rate) return false;
	ms = (int)(samples * 1000 / rate);
	return true;
}

bool probe(const std::string& d, int& ms, int& w, int& h) {
	const unsigned char* p = (const unsigned char*)d.data();
	ms = w = h = 0;
	if (d.size() >= 8 && d.compare(4, 4, "ftyp") == 0) boxes(p, d.size(), ms, w, h);
	else adts(p, d.size(), ms);
	return ms > 0;
}

// ---- the renderer: opens, then moves the position on with the app's clock ----
void frame(JNIEnv* env, Player& pl, int sec) {
	static const jint colours[] = {(jint)0xFF2E7D32, (jint)0xFF1565C0, (jint)0xFFC62828, (jint)0xFFF9A825};
	jsize n = pl.width * pl.height;
	jintArray a = env->NewIntArray(n);
	if (!a) { env->ExceptionClear(); return; }
	std::vector<jint> px(n, colours[sec % 4]);
	env->SetIntArrayRegion(a, 0, n, px.data());
	env->CallVoidMethod(pl.self, pl.draw, a, pl.width, pl.height);
	if (env->ExceptionCheck()) env->ExceptionClear();   // the screen may be gone meanwhile
	env->DeleteLocalRef(a);
}

void render(std::shared_ptr<Player> pl) {
	JNIEnv* env = nullptr;
	if (pl->vm->AttachCurrentThread((void**)&env, nullptr) != JNI_OK) return;
	std::unique_lock<std::mutex> l(pl->m);
	while (!pl->closed && (pl->state == SOpening || pl->state == SPlaying)) {
		if (pl->state == SOpening && !pl->opened) {
			int g = pl->gen, ms = 0, w = 0, h = 0;
			std::string url = pl->url, local = pl->local, data;
			l.unlock();
			int rc = fetch(url, local, data);
			if (rc == ESuccess && !probe(data, ms, w, h)) rc = ENotSupportFormat;
			l.lock();
			if (g != pl->gen || pl->closed) continue;
			if (rc != ESuccess) {
				pl->setState(env, SFailed);
				pl->up(env, MError, rc, 0);
				break;
			}
			pl->opened = true;
			pl->duration = ms, pl->width = w, pl->height = h;
			pl->base = 0, pl->since = pl->now(env), pl->lastSec = -1;
			pl->setState(env, SPlaying);
		}
		if (pl->state == SPlaying) {
			int pos = pl->position(env);
			if (pos >= pl->duration) {
				pl->base = pl->duration;
				pl->up(env, MProgress, 100, pl->duration);
				pl->setState(env, SEnded);
				pl->up(env, MCompleted, 0, 0);
				break;
			}
			if (pos / 1000 != pl->lastSec) {
				pl->lastSec = pos / 1000;
				pl->up(env, MProgress, 100, pos);
				if (pl->width > 0 && pl->drawW > 0) frame(env, *pl, pl->lastSec);
			}
		}
		pl->cv.wait_for(l, std::chrono::milliseconds(5));
	}
	pl->running = false;
	if (pl->closed) {
		env->DeleteGlobalRef(pl->self);
		env->DeleteGlobalRef(pl->clock);
	}
	l.unlock();
	pl->vm->DetachCurrentThread();
}

// Starts the renderer unless it runs; call under the lock.
void wake(std::shared_ptr<Player> pl) {
	if (!pl->running) {
		pl->running = true;
		std::thread(render, pl).detach();
	}
	pl->cv.notify_all();
}

}  // namespace

#define PF(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_soldenor_mlplayer_CMPlayerUtility_##name(JNIEnv* env, jobject thiz
#define LOCKED(fail) auto pl = playerOf(env, thiz); if (!pl) return fail; std::lock_guard<std::mutex> l(pl->m)

// A player whose media is still open (its screen never closed it) refuses; Close frees it.
PF(jboolean, Init)) {
	auto old = playerOf(env, thiz);
	if (old) {
		std::lock_guard<std::mutex> l(old->m);
		return old->opened || old->state == SOpening ? JNI_FALSE : JNI_TRUE;
	}
	auto pl = std::make_shared<Player>();
	env->GetJavaVM(&pl->vm);
	pl->self = env->NewGlobalRef(thiz);
	jclass c = env->GetObjectClass(thiz);
	pl->post = env->GetMethodID(c, "PostToFunc", "(III)V");
	pl->draw = env->GetMethodID(c, "PostToVideoDraw", "([III)V");
	env->DeleteLocalRef(c);
	jclass clock = env->FindClass("android/os/SystemClock");
	pl->clock = (jclass)env->NewGlobalRef(clock);
	pl->uptime = env->GetStaticMethodID(clock, "uptimeMillis", "()J");
	env->DeleteLocalRef(clock);
	jclass cls = env->GetObjectClass(thiz);
	env->SetIntField(thiz, env->GetFieldID(cls, "mNativeContext", "I"), putObj(pl));
	env->DeleteLocalRef(cls);
	return JNI_TRUE;
}

PF(void, Close)) {
	auto pl = playerOf(env, thiz);
	if (!pl) return;
	jclass cls = env->GetObjectClass(thiz);
	jfieldID f = env->GetFieldID(cls, "mNativeContext", "I");
	env->DeleteLocalRef(cls);
	dropHandle(env->GetIntField(thiz, f));
	env->SetIntField(thiz, f, 0);
	std::lock_guard<std::mutex> l(pl->m);
	pl->closed = true;
	pl->cv.notify_all();
	if (!pl->running) {
		env->DeleteGlobalRef(pl->self);
		env->DeleteGlobalRef(pl->clock);
	}
}

PF(void, OpenUrl), jstring url, jint, jstring local) {
	LOCKED();
	pl->url = cstr(env, url);
	pl->local = cstr(env, local);
	pl->gen++;
	pl->opened = false;
	pl->duration = pl->width = pl->height = 0;
	pl->base = 0;
	pl->setState(env, SOpening);
	wake(pl);
}

// Stops playing (an open under way is dropped); the media stays open and Play starts it again.
PF(void, Stop)) {
	LOCKED();
	if (pl->state == SOpening) pl->gen++;
	pl->base = 0;
	if (pl->state != SFailed) pl->setState(env, SIdle);
}

PF(void, Play)) {
	LOCKED();
	if (!pl->opened || pl->state == SPlaying) return;
	if (pl->state == SEnded || pl->state == SIdle) pl->base = 0;
	pl->since = pl->now(env);
	pl->lastSec = -1;
	pl->setState(env, SPlaying);
	wake(pl);
}

PF(void, Pause)) {
	LOCKED();
	if (pl->state != SPlaying) return;
	pl->base = pl->position(env);
	pl->setState(env, SPaused);
}

PF(jint, GetPosition)) {
	LOCKED(0);
	return pl->position(env);
}

PF(void, SetPosition), jint pos) {
	LOCKED();
	if (!pl->opened) return;
	pl->base = pos < 0 ? 0 : pos > pl->duration ? pl->duration : pos;
	pl->since = pl->now(env);
	pl->lastSec = -1;
	pl->cv.notify_all();
}

PF(void, SetManuPause), jboolean pause) {
	LOCKED();
	pl->manuPause = pause;
}

PF(jboolean, IsPlaying)) {
	LOCKED(JNI_FALSE);
	return pl->state == SPlaying ? JNI_TRUE : JNI_FALSE;
}

PF(jint, Duration)) {
	LOCKED(0);
	return pl->duration;
}

// The surface's size; 0 x 0 while there is none (no frames are drawn then).
PF(void, SetDrawSize), jint w, jint h) {
	LOCKED();
	pl->drawW = w, pl->drawH = h;
	pl->lastSec = -1;
}
