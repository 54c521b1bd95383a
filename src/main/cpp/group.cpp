// Natives of the chat groups and chat pictures: CMGroup (my groups, search, create),
// TGroupInfoItem (a group's detail and every group action) and CMMessage (a chat picture's upload),
// over the learning server's group actions (GroupsArea beside LearningServer).
// A TGroupInfoItem is a Req whose info node holds the group's row (the server's keys in lower case).
#include "core.h"

using namespace mlp;

// ================= CMGroup =================
REQ_CTOR(CMGroup)
JF(void, CMGroup, nativeSetListener), jobject, jobject) {}
REQ_CANCEL(CMGroup, Cancel)
REQ_COUNT(CMGroup)
REQ_BOOL(CMGroup, IsRefresh, r->refresh)
JF(jboolean, CMGroup, GetItem), jint i, jobject item) {
	auto r = peerAs<Req>(env, thiz);
	auto t = peerAs<Req>(env, item);
	if (!r || !t) return JNI_FALSE;
	std::shared_ptr<Node> n;
	{
		std::lock_guard<std::mutex> l(r->m);
		if (i < 0 || i >= (jint)r->items.size()) return JNI_FALSE;
		n = std::make_shared<Node>(*r->items[i]);
	}
	std::lock_guard<std::mutex> l(t->m);
	t->info = n;
	return JNI_TRUE;
}
JF(jboolean, CMGroup, RequestMyGroup)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	ListSpec spec;
	spec.action = "groups";
	spec.cacheFile = "groups.json";
	spec.silent100 = true;
	startList(r, spec);
	return JNI_TRUE;
}
JF(jboolean, CMGroup, SearchGroup), jstring key) {
	auto r = peerAs<Req>(env, thiz);
	std::string k = cstr(env, key);
	if (!r || k.empty()) return JNI_FALSE;
	ListSpec spec;
	spec.action = "groupsearch";
	spec.params = Params{{"key", k}};
	startList(r, spec);
	return JNI_TRUE;
}

// Runs a server action on a worker thread and reports its result as what (CB_DATA or CB_REQUEST);
// done, if given, reads the answer first. Offline: ENotSupportOffline.
static jboolean action(std::shared_ptr<Req> r, const std::string& act, const Params& p, int what,
	const std::string* body = nullptr, std::function<void(const J&)> done = nullptr) {
	if (!r) return JNI_FALSE;
	std::shared_ptr<std::string> data = body ? std::make_shared<std::string>(*body) : nullptr;
	runAsync(r, [r, act, p, what, data, done](JNIEnv* env, int g) {
		J j;
		int rc = gOffline ? (int)ENotSupportOffline : api(act, p, j, nullptr, data.get());
		if (g != r->gen.load()) return;
		if (rc == ESuccess && done) {
			std::lock_guard<std::mutex> l(r->m);
			done(j);
		}
		r->post(env, g, what, rc, 0);
	});
	return JNI_TRUE;
}

static std::string ext(const std::string& path) {
	size_t dot = path.rfind('.'), sl = path.rfind('/');
	return dot == std::string::npos || (sl != std::string::npos && dot < sl) ? "jpg" : path.substr(dot + 1);
}

JF(jboolean, CMGroup, CreateNewGroup), jstring name, jstring detail, jstring image, jint closed) {
	return action(peerAs<Req>(env, thiz), "groupcreate",
		Params{{"name", cstr(env, name)}, {"desc", cstr(env, detail)}, {"image", cstr(env, image)},
			{"flag", std::to_string(closed)}}, CB_REQUEST);
}

// ================= TGroupInfoItem =================
JF(void, TGroupInfoItem, nativeConstructor), jobject weak) {
	auto r = std::make_shared<Req>();
	r->info = std::make_shared<Node>();
	initReq(env, thiz, weak, r);
}
JF(void, TGroupInfoItem, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, TGroupInfoItem, nativeSetListener), jobject, jobject) {}
REQ_CANCEL(TGroupInfoItem, Cancel)

#define G_STR(name, key) JF(jstring, TGroupInfoItem, name)) { return jstr(env, reqField(env, thiz, key)); }
#define G_INT(name, key) JF(jint, TGroupInfoItem, name)) { return atoi(reqField(env, thiz, key).c_str()); }
JF(jboolean, TGroupInfoItem, SetID), jstring v) { return setReqField(env, thiz, "id", cstr(env, v)); }
G_STR(GetID, "id")
G_STR(GetJID, "jid")
G_STR(GetName, "name")
G_STR(GetDescription, "description")
G_STR(GetIconUrl, "iconurl")
G_STR(GetOwner, "owner")
G_STR(GetPwd, "pwd")
G_STR(GetRoomNumber, "roomnumber")
G_INT(GetFlag, "flag")
G_INT(GetUserCount, "usercount")
// The user's power in the group: 5 owner, 2 admin, 0 member, -1 none; -2 while not known.
JF(jint, TGroupInfoItem, GetIsOccupant)) {
	std::string v = reqField(env, thiz, "isoccupant");
	return v.empty() ? -2 : atoi(v.c_str());
}

static jboolean groupAction(JNIEnv* env, jobject thiz, const char* act, Params p, int what = CB_DATA,
	std::function<void(Node&, const J&)> done = nullptr, const std::string* body = nullptr) {
	auto r = peerAs<Req>(env, thiz);
	std::string id = reqField(env, thiz, "id");
	if (!r || id.empty()) return JNI_FALSE;
	p.insert(p.begin(), std::make_pair(std::string("id"), id));
	return action(r, act, p, what, body, done ? [r, done](const J& j) { done(*r->info, j); } : std::function<void(const J&)>());
}
JF(jboolean, TGroupInfoItem, RequestDetailInfo)) {
	return groupAction(env, thiz, "groupinfo", Params(), CB_DATA, [](Node& n, const J& j) { n = *nodeFromJson(j); });
}
JF(jboolean, TGroupInfoItem, RequestEnterGroup), jstring pwd) {
	return groupAction(env, thiz, "groupenter", Params{{"pwd", cstr(env, pwd)}});
}
JF(jboolean, TGroupInfoItem, ApplyEnterGroup), jstring reason) {
	return groupAction(env, thiz, "groupapply", Params{{"reason", cstr(env, reason)}});
}
JF(jboolean, TGroupInfoItem, AcceptUserApply), jstring user) {
	return groupAction(env, thiz, "groupaccept", Params{{"userid", cstr(env, user)}});
}
JF(jboolean, TGroupInfoItem, RefuseUserApply), jstring user, jstring reason) {
	return groupAction(env, thiz, "grouprefuse", Params{{"userid", cstr(env, user)}, {"reason", cstr(env, reason)}});
}
JF(jboolean, TGroupInfoItem, InviteToGroup), jstring users) {
	return groupAction(env, thiz, "groupinvite", Params{{"users", cstr(env, users)}});
}
JF(jboolean, TGroupInfoItem, KickGroupOccupant), jstring user) {
	return groupAction(env, thiz, "groupkick", Params{{"userid", cstr(env, user)}});
}
JF(jboolean, TGroupInfoItem, SetGroupAdmin), jstring user) {
	return groupAction(env, thiz, "groupadmin", Params{{"userid", cstr(env, user)}, {"set", "1"}});
}
JF(jboolean, TGroupInfoItem, RemoveGroupAdmin), jstring user) {
	return groupAction(env, thiz, "groupadmin", Params{{"userid", cstr(env, user)}, {"set", "0"}});
}
JF(jboolean, TGroupInfoItem, ExitGroup)) { return groupAction(env, thiz, "groupexit", Params()); }
JF(jboolean, TGroupInfoItem, DisbandGroup)) { return groupAction(env, thiz, "groupdisband", Params()); }
JF(jboolean, TGroupInfoItem, updateGruopInfoWithName), jstring v) {
	std::string s = cstr(env, v);
	return groupAction(env, thiz, "groupupdate", Params{{"name", s}}, CB_DATA, [s](Node& n, const J&) { n.f["name"] = s; });
}
JF(jboolean, TGroupInfoItem, updateGruopInfoWithDesc), jstring v) {
	std::string s = cstr(env, v);
	return groupAction(env, thiz, "groupupdate", Params{{"desc", s}}, CB_DATA,
		[s](Node& n, const J&) { n.f["description"] = s; });
}
JF(jboolean, TGroupInfoItem, updateGruopInfoWithPermis), jstring v) {
	std::string s = cstr(env, v);
	return groupAction(env, thiz, "groupupdate", Params{{"flag", s}}, CB_DATA, [s](Node& n, const J&) { n.f["flag"] = s; });
}
JF(jboolean, TGroupInfoItem, UploadHead), jstring jpath) {
	std::string path = cstr(env, jpath), data;
	if (!readFile(path, data)) return JNI_FALSE;
	return groupAction(env, thiz, "grouphead", Params{{"ext", ext(path)}}, CB_REQUEST,
		[](Node& n, const J& j) { n.f["iconurl"] = j.str("icon"); }, &data);
}

// ================= CMMessage (chat picture) =================
JF(void, CMMessage, nativeConstructor), jobject weak) {
	auto r = std::make_shared<Req>();
	r->info = std::make_shared<Node>();
	initReq(env, thiz, weak, r);
}
JF(void, CMMessage, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, CMMessage, nativeSetListener), jobject) {}
JF(jstring, CMMessage, GetUrl)) { return jstr(env, reqField(env, thiz, "url")); }
JF(jstring, CMMessage, GetThumbUrl)) { return jstr(env, reqField(env, thiz, "thumburl")); }
JF(jboolean, CMMessage, UploadPic), jstring jpath) {
	auto r = peerAs<Req>(env, thiz);
	std::string path = cstr(env, jpath), data;
	if (!r || !readFile(path, data)) return JNI_FALSE;
	return action(r, "chatpic", Params{{"ext", ext(path)}}, CB_REQUEST, &data, [r](const J& j) {
		r->info->f["url"] = j.str("url");
		r->info->f["thumburl"] = j.str("thumburl");
	});
}
