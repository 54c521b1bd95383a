// Natives of CMUpdate: the learning server names the newer version's APK (action "update"), which
// Update downloads into <files>/update with progress (callback 1) and reports (callback 2);
// GetPathName is the downloaded file. The loading screen only makes the object and cancels it.
#include "core.h"

#include <cstring>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

using namespace mlp;

namespace {
struct Update : Req {
	std::string path;
};

// GET url (http://host[:port]/path) into file, reporting percent done. 0 or a transport code.
int download(const std::string& url, const std::string& file, const std::function<void(int)>& progress) {
	if (url.compare(0, 7, "http://") != 0) return EProtocolFormatError;
	std::string hostPort, path;
	int fd = dialUrl(url, cfgInt("timeout", 15), hostPort, path);
	if (fd < 0) return ENetDisconnect;
	std::string req = "GET " + path + " HTTP/1.0\r\nHost: " + hostPort + "\r\nConnection: close\r\n\r\n";
	std::string resp;
	long long length = -1;
	size_t bodyAt = std::string::npos;
	int rc = send(fd, req.data(), req.size(), MSG_NOSIGNAL) == (ssize_t)req.size() ? ESuccess : ENetDisconnect;
	int shown = -1;
	char buf[16384];
	for (ssize_t n; rc == ESuccess && (n = recv(fd, buf, sizeof buf, 0)) != 0;) {
		if (n < 0) rc = ENetTimeout;
		else resp.append(buf, n);
		if (bodyAt == std::string::npos && (bodyAt = resp.find("\r\n\r\n")) != std::string::npos) {
			bodyAt += 4;
			if (resp.compare(0, 5, "HTTP/") != 0 || atoi(resp.c_str() + resp.find(' ') + 1) != 200) rc = EProtocolFormatError;
			std::string head = resp.substr(0, bodyAt);
			for (char& c : head) c = tolower((unsigned char)c);
			size_t cl = head.find("\r\ncontent-length:");
			if (cl != std::string::npos) length = atoll(head.c_str() + cl + 17);
		}
		if (bodyAt != std::string::npos && length > 0) {
			int pct = (int)((resp.size() - bodyAt) * 100 / length);
			if (pct != shown) progress(shown = pct > 100 ? 100 : pct);
		}
	}
	close(fd);
	if (rc != ESuccess) return rc;
	if (bodyAt == std::string::npos || (length >= 0 && (long long)(resp.size() - bodyAt) != length)) return ENetDisconnect;
	return writeFile(file, resp.substr(bodyAt)) ? ESuccess : EUnknownError;
}
}  // namespace

JF(void, CMUpdate, nativeConstructor), jobject weak) {
	refreshConfig(env);
	initReq(env, thiz, weak, std::make_shared<Update>());
}
JF(void, CMUpdate, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
REQ_CANCEL(CMUpdate, Cancel)

// ENothing when this version is the latest.
JF(jboolean, CMUpdate, Update)) {
	auto r = peerAs<Update>(env, thiz);
	if (!r || gOffline) return JNI_FALSE;
	runAsync(r, [r](JNIEnv* env, int g) {
		J j;
		int rc = api("update", Params{{"ver", cfg("appversion")}}, j);
		std::string url = j.str("url");
		if (rc == ESuccess) {
			std::string file = filesDir() + "/update/" + safeName(url.substr(url.rfind('/') + 1));
			rc = download(url, file, [&](int pct) { r->post(env, g, CB_PROGRESS, pct, 0); });
			std::lock_guard<std::mutex> l(r->m);
			r->path = rc == ESuccess ? file : "";
		} else if (rc == EProtocolFormatError) {
			rc = EUnknownError;
		}
		r->post(env, g, CB_DATA, rc, 0);
	});
	return JNI_TRUE;
}
JF(jstring, CMUpdate, GetPathName)) {
	auto r = peerAs<Update>(env, thiz);
	std::string p;
	if (r) {
		std::lock_guard<std::mutex> l(r->m);
		p = r->path;
	}
	return jstr(env, p);
}
