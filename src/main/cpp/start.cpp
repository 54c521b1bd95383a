// Natives of the start and the main screen: CMSettings, CMGeneral, CMLogin, CMEnterpriseInfo,
// TADImages, CMCategory, CMCategoryItem, CMItem, CMCatItem, CMHomePage, CMMyInfo, CMUnDone,
// TUnDoneItem.
#include "core.h"

#include <cstdio>
#include <cstdlib>
#include <thread>

using namespace mlp;

// ================= CMSettings =================
#define SET_GETS(name, key) JF(jstring, CMSettings, name)) { return jstr(env, cfg(key)); }
#define SET_GETI(name, key, def) JF(jint, CMSettings, name)) { return cfgInt(key, def); }
#define SET_GETB(name, key, def) JF(jboolean, CMSettings, name)) { return cfgInt(key, def) ? JNI_TRUE : JNI_FALSE; }
#define SET_SETI(name, key) JF(void, CMSettings, name), jint v) { cfgSet(key, std::to_string(v)); }
#define SET_SETB(name, key) JF(void, CMSettings, name), jboolean v) { cfgSet(key, v ? "1" : "0"); }

JF(void, CMSettings, nativeConstructor)) {
	refreshConfig(env);
	getScreenSize(env);
	setPeer(env, thiz, std::make_shared<Node>());
}
JF(void, CMSettings, nativeDestructor)) { destroyPeer(env, thiz); }
SET_GETI(GetPlayMode, "playmode", 1)
SET_GETI(GetFullScreenMode, "fullscreenmode", 1)
SET_GETI(GetBufTime, "buftime", 5)
SET_GETB(GetNewContent, "newcontent", 1)
SET_GETB(GetAutoLoadMore, "autoloadmore", 1)
SET_GETB(GetShake, "shake", 1)
SET_GETS(GetUserName, "username")
SET_GETS(GetUserPass, "password")
SET_GETS(GetSID, "sid")
SET_GETS(GetXMPPHostname, "xmpphost")
SET_GETS(GetXMPPJid, "xmppjid")
SET_GETS(GetXMPPPwd, "xmpppwd")
SET_GETS(GetXMPPManager, "xmppmanager")
JF(jstring, CMSettings, GetCustomer)) { return jstr(env, customer()); }
JF(jstring, CMSettings, GetServerUrl)) { return jstr(env, serverBase()); }
SET_SETI(SetFullScreenMode, "fullscreenmode")
SET_SETI(SetBufTime, "buftime")
SET_SETB(SetNewContent, "newcontent")
SET_SETB(SetShake, "shake")
JF(jboolean, CMSettings, Save)) { return cfgSave() ? JNI_TRUE : JNI_FALSE; }
// Exit: settings are written and the session stays, so the next start can skip the login.
JF(jboolean, CMSettings, Logout)) { return cfgSave() ? JNI_TRUE : JNI_FALSE; }
// Log out: the server ends the session and the stored SID is cleared.
JF(jboolean, CMSettings, LogoutWithClearSid)) {
	std::string sid = cfg("sid");
	cfgSet("sid", "");
	gOffline = false;
	bool ok = cfgSave();
	if (!sid.empty())
		std::thread([sid]() {
			J j;
			api("logout", Params{{"sid", sid}}, j);
		}).detach();
	return ok ? JNI_TRUE : JNI_FALSE;
}

// ================= CMGeneral =================
JF(void, CMGeneral, nativeConstructor)) {
	refreshConfig(env);
	setPeer(env, thiz, std::make_shared<Node>());
}
JF(void, CMGeneral, nativeDestructor)) { destroyPeer(env, thiz); }
JF(jboolean, CMGeneral, IsSidExist)) { return cfg("sid").empty() ? JNI_FALSE : JNI_TRUE; }
JF(jboolean, CMGeneral, IsOffline)) { return gOffline ? JNI_TRUE : JNI_FALSE; }
JF(jboolean, CMGeneral, ClearCache)) {
	std::string d = curUserDir(false);
	for (const char* f : {"categories.json", "homepage.json", "myinfo.json", "undone.json"})
		remove((d + "/" + f).c_str());
	return JNI_TRUE;
}
JF(jstring, CMGeneral, FormatUrlBySID), jstring url) {
	std::string u = cstr(env, url), sid = cfg("sid");
	if (u.empty() || sid.empty() || u.find("sid=") != std::string::npos) return jstr(env, u);
	if (u.compare(0, 7, "file://") == 0) return jstr(env, u);   // a downloaded page: no session to hand on
	size_t hash = u.find('#');
	std::string frag = hash == std::string::npos ? "" : u.substr(hash);
	if (hash != std::string::npos) u.erase(hash);
	u += (u.find('?') == std::string::npos ? "?" : "&") + std::string("sid=") + urlEncode(sid);
	return jstr(env, u + frag);
}

// ================= CMEnterpriseInfo / TADImages =================
NODE_CTOR(CMEnterpriseInfo)
NODE_GET(CMEnterpriseInfo, GetID, "id")
NODE_GET(CMEnterpriseInfo, GetTitle, "title")
NODE_GET(CMEnterpriseInfo, GetSlogan, "slogan")
NODE_SET(CMEnterpriseInfo, SetID, "id")
NODE_CTOR(TADImages)
NODE_GET(TADImages, GetImage, "image")

// ================= CMLogin =================
REQ_CTOR(CMLogin)
REQ_CANCEL(CMLogin, Cancel)
REQ_CANCEL(CMLogin, CancelLogin)

static std::string randomHex(int bytes) {
	std::string o;
	FILE* f = fopen("/dev/urandom", "rb");
	char buf[4];
	for (int i = 0; i < bytes; i++) {
		int c = f ? fgetc(f) : rand();
		snprintf(buf, sizeof buf, "%02x", c & 0xFF);
		o += buf;
	}
	if (f) fclose(f);
	return o;
}

static void startLogin(JNIEnv* env, jobject thiz, const std::string& eid, const std::string& user,
	const std::string& pass, Params extra) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return;
	refreshConfig(env);
	if (cfg("deviceid").empty()) cfgSet("deviceid", randomHex(8));
	Params p{{"eid", eid}, {"user", user}, {"pass", pass}, {"dev", cfg("deviceid")}, {"plat", platId()},
		{"lang", currLang()}, {"ver", cfg("appversion")}};
	p.insert(p.end(), extra.begin(), extra.end());
	cfgSet("sid", "");
	runAsync(r, [=](JNIEnv* env, int g) {
		J j;
		std::string raw;
		int rc = api("login", p, j, &raw);
		if (g != r->gen.load()) return;
		int newVer = 0;
		if (rc == ESuccess) {
			const J& u = j["user"];
			cfgSet("customer", eid);
			cfgSet("username", user);
			cfgSet("password", pass);
			cfgSet("sid", j.str("sid"));
			cfgSet("userid", u.str("id"));
			cfgSet("xmpphost", j["xmpp"].str("host"));
			cfgSet("xmppjid", j["xmpp"].str("jid"));
			cfgSet("xmpppwd", j["xmpp"].str("pwd"));
			cfgSet("xmppmanager", j["xmpp"].str("manager"));
			for (auto& kv : p)
				if (kv.first == "uid" || kv.first == "token" || kv.first == "timestamp") cfgSet(kv.first, kv.second);
			cfgSave();
			gOffline = false;
			newVer = j.num("hasNewVersion");
			setUpdateUrl(j.str("updateurl"));
			// what a later offline login and LoadFromDbs work from
			std::string dir = userDir(eid, user, true);
			std::string salt = randomHex(8);
			if (!pass.empty())
				writeFile(dir + "/login.txt", "salt=" + salt + "\nhash=" + sha256hex(salt + pass) + "\nsid=" + j.str("sid") + "\n");
			const J& e = j["enterprise"];
			writeFile(filesDir() + "/mlstore/" + safeName(eid) + "/enterprise.txt", "id=" + e.str("id") + "\ntitle=" + e.str("title") +
				"\nslogan=" + e.str("slogan") + "\n");
			std::string ads;
			for (auto& a : j["ads"].a) ads += a.str("image") + "\n";
			writeFile(dir + "/ads.txt", ads);
		} else if (rc == EProtocolFormatError) {
			rc = EUnknownError;
		}
		r->post(env, g, CB_LOGIN, rc, newVer);
	});
}

JF(void, CMLogin, Login), jstring eid, jstring user, jstring pass, jstring, jboolean) {
	startLogin(env, thiz, cstr(env, eid), cstr(env, user), cstr(env, pass), Params{{"mode", "password"}});
}
JF(void, CMLogin, SingleLogin), jstring eid, jstring user, jstring pass, jstring uid, jstring token,
	jstring crypto, jstring ts, jstring, jboolean) {
	std::string pw = cstr(env, pass);
	startLogin(env, thiz, cstr(env, eid), cstr(env, user), pw,
		Params{{"mode", pw.empty() ? "sso" : "password"}, {"uid", cstr(env, uid)}, {"token", cstr(env, token)},
			{"crypto", cstr(env, crypto)}, {"timestamp", cstr(env, ts)}});
}

static std::map<std::string, std::string> readKv(const std::string& path) {
	std::map<std::string, std::string> m;
	std::string d;
	readFile(path, d);
	size_t pos = 0;
	while (pos < d.size()) {
		size_t nl = d.find('\n', pos);
		if (nl == std::string::npos) nl = d.size();
		std::string line = d.substr(pos, nl - pos);
		size_t eq = line.find('=');
		if (eq != std::string::npos) m[line.substr(0, eq)] = line.substr(eq + 1);
		pos = nl + 1;
	}
	return m;
}

// Works from what an earlier online login of the same user stored.
JF(void, CMLogin, LoginOffline), jstring jeid, jstring juser, jstring jpass, jboolean) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return;
	refreshConfig(env);
	std::string eid = cstr(env, jeid), user = cstr(env, juser), pass = cstr(env, jpass);
	runAsync(r, [=](JNIEnv* env, int g) {
		auto kv = readKv(userDir(eid, user, false) + "/login.txt");
		int rc;
		if (kv["hash"].empty()) rc = ENotSupportOffline;
		else if (sha256hex(kv["salt"] + pass) != kv["hash"]) rc = EUserOrPassError;
		else {
			rc = ESuccess;
			cfgSet("customer", eid);
			cfgSet("username", user);
			cfgSet("password", pass);
			cfgSave();
			gOffline = true;
		}
		r->post(env, g, CB_LOGIN, rc, 0);
	});
}

JF(void, CMLogin, LoadFromDbs)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return;
	std::string d;
	readFile(curUserDir(false) + "/ads.txt", d);
	std::lock_guard<std::mutex> l(r->m);
	r->images.clear();
	size_t pos = 0;
	while (pos < d.size()) {
		size_t nl = d.find('\n', pos);
		if (nl == std::string::npos) nl = d.size();
		if (nl > pos) r->images.push_back(d.substr(pos, nl - pos));
		pos = nl + 1;
	}
}
JF(jint, CMLogin, GetImagesItemCount)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return 0;
	std::lock_guard<std::mutex> l(r->m);
	return (jint)r->images.size();
}
JF(jboolean, CMLogin, GetImagesItem), jint i, jobject item) {
	auto r = peerAs<Req>(env, thiz);
	auto n = peerAs<Node>(env, item);
	if (!r || !n) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	if (i < 0 || i >= (jint)r->images.size()) return JNI_FALSE;
	n->f["image"] = r->images[i];
	return JNI_TRUE;
}
// Synchronous: the enterprise stored at an earlier login, else the default one of mlplayer.cfg.
JF(jboolean, CMLogin, GetEnterpriseInfo), jobject info) {
	auto n = peerAs<Node>(env, info);
	if (!n) return JNI_FALSE;
	refreshConfig(env);
	std::string id = n->get("id");
	if (id.empty()) id = customer();
	auto kv = readKv(filesDir() + "/mlstore/" + safeName(id) + "/enterprise.txt");
	if (!kv["id"].empty()) {
		n->f["id"] = id;
		n->f["title"] = kv["title"];
		n->f["slogan"] = kv["slogan"];
		return JNI_TRUE;
	}
	if (id == cfg("defaultEnterpriseId")) {
		n->f["id"] = id;
		n->f["title"] = cfg("defaultEnterpriseTitle");
		n->f["slogan"] = cfg("defaultEnterpriseSlogan");
		return JNI_TRUE;
	}
	return JNI_FALSE;
}

// ================= CMCategory =================
static std::weak_ptr<Req> gCategory;   // the category tree, whose counts CMUnDone brings up to date

JF(void, CMCategory, nativeConstructor), jobject weak) {
	auto r = std::make_shared<Req>();
	gCategory = r;
	initReq(env, thiz, weak, r);
}
JF(void, CMCategory, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, CMCategory, nativeSetListener), jobject) {}
REQ_CANCEL(CMCategory, Cancel)
REQ_COUNT(CMCategory)
REQ_GETITEM(CMCategory)
JF(jobject, CMCategory, GetTopItem), jint i) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return nullptr;
	std::shared_ptr<Node> n;
	{
		std::lock_guard<std::mutex> l(r->m);
		if (i >= 0 && i < (jint)r->items.size()) n = r->items[i];
	}
	return wrapNode(env, n, "category");
}
JF(jboolean, CMCategory, GetCacheData)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	std::vector<std::shared_ptr<Node> > v;
	if (!loadList("categories.json", v)) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	r->items = v;
	r->refresh = true;
	return JNI_TRUE;
}
JF(jboolean, CMCategory, UpdateCategoryList)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	ListSpec spec;
	spec.action = "categories";
	spec.cacheFile = "categories.json";
	startList(r, spec);
	return JNI_TRUE;
}

// ================= CMCategoryItem =================
NODE_CTOR(CMCategoryItem)
NODE_GET(CMCategoryItem, GetID, "id")
NODE_GET(CMCategoryItem, GetTitle, "title")
NODE_GET(CMCategoryItem, GetType, "type")
NODE_GETI(CMCategoryItem, GetItemcount, "itemcount")
JF(jint, CMCategoryItem, ChildItemCount)) {
	auto n = peerAs<Node>(env, thiz);
	return n ? (jint)n->kids.size() : 0;
}
JF(jint, CMCategoryItem, FrontChildItemCount)) {
	auto n = peerAs<Node>(env, thiz);
	int c = 0;
	if (n)
		for (auto& k : n->kids) c += k->geti("front") ? 1 : 0;
	return c;
}
JF(jobject, CMCategoryItem, GetChildItem), jint i) {
	auto n = peerAs<Node>(env, thiz);
	if (!n || i < 0 || i >= (jint)n->kids.size()) return nullptr;
	return wrapNode(env, n->kids[i], "category");
}
JF(void, CMCategoryItem, RemoveChildItem), jint i) {
	auto n = peerAs<Node>(env, thiz);
	if (n && i >= 0 && i < (jint)n->kids.size()) n->kids.erase(n->kids.begin() + i);
}

// ================= CMItem / CMCatItem =================
NODE_CTOR(CMItem)
NODE_GET(CMItem, GetID, "id")
NODE_GET(CMItem, GetFlag, "flag")
NODE_GET(CMItem, GetImage, "image")
NODE_GET(CMItem, GetTitle, "title")
NODE_GET(CMItem, GetUrl, "url")
NODE_GET(CMItem, GetEnablecomment, "enablecomment")
NODE_GET(CMItem, GetCommentcount, "commentcount")
NODE_GET(CMItem, GetApplyID, "applyid")
NODE_GET(CMItem, GetDesc, "desc")
NODE_GET(CMItem, GetType, "type")
JF(void, CMCatItem, nativeConstructor)) {
	auto n = std::make_shared<Node>();
	n->cat = true;
	setPeer(env, thiz, n);
}
JF(void, CMCatItem, nativeDestructor)) { destroyPeer(env, thiz); }
JF(jint, CMCatItem, GetItemCount)) {
	auto n = peerAs<Node>(env, thiz);
	return n ? (jint)n->kids.size() : 0;
}
JF(jobject, CMCatItem, GetItem), jint i) {
	auto n = peerAs<Node>(env, thiz);
	if (!n || i < 0 || i >= (jint)n->kids.size()) return nullptr;
	return wrapNode(env, n->kids[i], "item");
}

// ================= CMHomePage =================
REQ_CTOR(CMHomePage)
JF(void, CMHomePage, nativeSetListener), jobject) {}
REQ_CANCEL(CMHomePage, Cancel)
REQ_COUNT(CMHomePage)
REQ_GETITEM(CMHomePage)
REQ_BOOL(CMHomePage, IsRefresh, r->refresh)
JF(void, CMHomePage, SetRequestType), jint t) {
	auto r = peerAs<Req>(env, thiz);
	if (r) r->reqType = t;
}
JF(jboolean, CMHomePage, IsCatItem), jint i) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	return i >= 0 && i < (jint)r->items.size() && r->items[i]->cat ? JNI_TRUE : JNI_FALSE;
}
JF(jint, CMHomePage, GetHasMsg)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return 0;
	std::lock_guard<std::mutex> l(r->m);
	return r->hasMsg;
}
// Request type 1 shows the cached page at once before the server's answer.
JF(jboolean, CMHomePage, Request)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	Req* rp = r.get();
	ListSpec spec;
	spec.action = "homepage";
	spec.cacheFile = "homepage.json";
	spec.cacheFirst = r->reqType == 1;
	spec.silent100 = true;
	spec.extra = [rp](const J& j) { rp->hasMsg = j.num("hasmsg"); };
	startList(r, spec);
	return JNI_TRUE;
}

// ================= CMMyInfo =================
REQ_CTOR(CMMyInfo)
JF(void, CMMyInfo, nativeSetListener), jobject, jobject) {}
REQ_CANCEL(CMMyInfo, Cancel)
REQ_BOOL(CMMyInfo, IsRunning, r->running.load())
REQ_BOOL(CMMyInfo, isFetched, r->fetched)
#define INFO_S(name, key) JF(jstring, CMMyInfo, name)) { auto r = peerAs<Req>(env, thiz); std::string v; \
	if (r) { std::lock_guard<std::mutex> l(r->m); if (r->info) v = r->info->get(key); } return jstr(env, v); }
#define INFO_I(name, key) JF(jint, CMMyInfo, name)) { auto r = peerAs<Req>(env, thiz); int v = 0; \
	if (r) { std::lock_guard<std::mutex> l(r->m); if (r->info) v = r->info->geti(key); } return v; }
INFO_S(GetFullName, "fullname")
INFO_S(GetZburl, "zburl")
INFO_S(GetHeadimage, "headimage")
INFO_S(GetDetailUrl, "detailurl")
INFO_S(GetRankUrl, "rankurl")
INFO_S(GetTitle, "title")
INFO_I(GetCredit, "credit")
INFO_I(GetValue, "value")
INFO_I(GetStudyrecord, "studyrecord")
INFO_I(GetCurrentminvalue, "currentminvalue")
INFO_I(GetNextvalue, "nextvalue")
INFO_I(GetPositionCourseCount, "positioncoursecount")

JF(jboolean, CMMyInfo, UpdateData)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	runAsync(r, [r](JNIEnv* env, int g) {
		std::string raw;
		J j;
		bool haveCache = readFile(curUserDir(false) + "/myinfo.json", raw) && parseJson(raw, j);
		int rc;
		if (gOffline) rc = haveCache ? ESuccessCache : ENotSupportOffline;
		else {
			J s;
			rc = api("myinfo", Params(), s, &raw);
			if (rc == ESuccess) {
				writeFile(curUserDir(true) + "/myinfo.json", raw);
				j = s;
				haveCache = true;
			}
		}
		if (g != r->gen.load()) return;
		if (haveCache) {
			std::lock_guard<std::mutex> l(r->m);
			r->info = nodeFromJson(j);
			r->fetched = true;
		}
		r->post(env, g, CB_DATA, rc, 0);
	});
	return JNI_TRUE;
}
JF(jboolean, CMMyInfo, UpheadPhoto), jstring jpath) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	std::string path = cstr(env, jpath), data;
	if (gOffline || !readFile(path, data)) return JNI_FALSE;
	runAsync(r, [r, data, path](JNIEnv* env, int g) {
		J j;
		size_t dot = path.rfind('.');
		std::string ext = dot == std::string::npos ? "jpg" : path.substr(dot + 1);
		int rc = api("uphead", Params{{"ext", ext}}, j, nullptr, &data);
		if (rc == ESuccess) {
			std::lock_guard<std::mutex> l(r->m);
			if (!r->info) r->info = std::make_shared<Node>();
			r->info->f["headimage"] = j.str("headimage");
		}
		r->post(env, g, CB_REQUEST, rc, 0);
	});
	return JNI_TRUE;
}

// ================= CMUnDone / TUnDoneItem =================
REQ_CTOR(CMUnDone)
JF(void, CMUnDone, nativeSetListener), jobject) {}
REQ_COUNT(CMUnDone)
// Copies row i (on the main thread, where the lists read the tree) and gives its count to the
// category entries of its type, so the applications page's badges follow the server.
JF(jboolean, CMUnDone, GetItem), jint i, jobject item) {
	auto r = peerAs<Req>(env, thiz);
	auto n = peerAs<Node>(env, item);
	if (!r || !n) return JNI_FALSE;
	{
		std::lock_guard<std::mutex> l(r->m);
		if (i < 0 || i >= (jint)r->items.size()) return JNI_FALSE;
		n->copyFrom(*r->items[i]);
	}
	std::string type = n->get("type");
	auto cat = gCategory.lock();
	if (!cat || type.empty()) return JNI_TRUE;
	std::vector<std::shared_ptr<Node> > todo;
	{
		std::lock_guard<std::mutex> l(cat->m);
		todo = cat->items;
	}
	while (!todo.empty()) {
		auto c = todo.back();
		todo.pop_back();
		if (c->get("type").find(type) != std::string::npos) c->f["itemcount"] = n->get("count");
		todo.insert(todo.end(), c->kids.begin(), c->kids.end());
	}
	return JNI_TRUE;
}
REQ_BOOL(CMUnDone, IsRefresh, r->refresh)
JF(jboolean, CMUnDone, GetUnDone)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	ListSpec spec;
	spec.action = "undone";
	spec.cacheFile = "undone.json";
	spec.silent100 = true;
	startList(r, spec);
	return JNI_TRUE;
}
NODE_CTOR(TUnDoneItem)
NODE_GETI(TUnDoneItem, GetItemCount, "count")
NODE_GET(TUnDoneItem, GetType, "type")

// ================= CMCategory: top categories =================
JF(jint, CMCategory, TopItemCount)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return 0;
	std::lock_guard<std::mutex> l(r->m);
	return (jint)r->items.size();
}
