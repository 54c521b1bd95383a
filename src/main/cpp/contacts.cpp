// Natives of CMContacts used by the chat list: the contact record of an XMPP JID, from the
// server's "contacts" action; the members of a training class ("trainmembers").
#include "core.h"

using namespace mlp;

std::string rowJson(const Node& n);   // favorites.cpp

REQ_CTOR(CMContacts)
JF(void, CMContacts, nativeSetListener), jobject) {}
REQ_LIST_CONTROL(CMContacts)
REQ_COUNT(CMContacts)
REQ_GETITEM(CMContacts)
JF(void, CMContacts, SetRequestType), jint t) {
	auto r = peerAs<Req>(env, thiz);
	if (r) r->reqType = t;
}
JF(jboolean, CMContacts, RequestByJid), jstring jid) {
	auto r = peerAs<Req>(env, thiz);
	std::string j = cstr(env, jid);
	if (!r || j.empty()) return JNI_FALSE;
	ListSpec spec;
	spec.action = "contacts";
	spec.params = Params{{j.find('@') == std::string::npos ? "key" : "jid", j}};   // member lists give ids
	spec.cacheFile = tempFileName("contact_" + j, "json");
	startList(r, spec);
	return JNI_TRUE;
}
// The members of a training class.
JF(jboolean, CMContacts, RequestTrainList), jstring id) {
	auto r = peerAs<Req>(env, thiz);
	std::string t = cstr(env, id);
	if (!r || t.empty()) return JNI_FALSE;
	ListSpec spec;
	spec.action = "trainmembers";
	spec.params = Params{{"id", t}};
	spec.cacheFile = tempFileName("trainmembers_" + t, "json");
	spec.silent100 = true;
	spec.pageSize = 20;
	startList(r, spec);
	return JNI_TRUE;
}
NODE_CTOR(TContactsItem)

// ================= TContactsItem =================
NODE_GET(TContactsItem, GetDep, "dep")
NODE_GET(TContactsItem, GetEmail, "email")
NODE_GET(TContactsItem, GetFax, "fax")
NODE_GET(TContactsItem, GetID, "id")
NODE_GET(TContactsItem, GetIcon, "icon")
NODE_GETI(TContactsItem, GetIsManager, "ismanager")
NODE_GET(TContactsItem, GetJid, "jid")
NODE_GET(TContactsItem, GetMobilenumber, "mobilenumber")
NODE_GET(TContactsItem, GetName, "name")
NODE_GET(TContactsItem, GetOrg, "org")
NODE_GET(TContactsItem, GetPhonenumber, "phonenumber")
NODE_GET(TContactsItem, GetPosition, "position")
NODE_GET(TContactsItem, GetSex, "sex")
NODE_GET(TContactsItem, GetShortnumber, "shortnumber")
NODE_SET(TContactsItem, SetDep, "dep")
NODE_SET(TContactsItem, SetEmail, "email")
NODE_SET(TContactsItem, SetFax, "fax")
NODE_SET(TContactsItem, SetID, "id")
NODE_SET(TContactsItem, SetIcon, "icon")
NODE_SETI(TContactsItem, SetIsManager, "ismanager")
NODE_SET(TContactsItem, SetJid, "jid")
NODE_SET(TContactsItem, SetMobilenumber, "mobilenumber")
NODE_SET(TContactsItem, SetName, "name")
NODE_SET(TContactsItem, SetOrg, "org")
NODE_SET(TContactsItem, SetPhonenumber, "phonenumber")
NODE_SET(TContactsItem, SetPosition, "position")
NODE_SET(TContactsItem, SetSex, "sex")
NODE_SET(TContactsItem, SetShortnumber, "shortnumber")

// ================= CMContacts: the address book (quick search, paged) and recent contacts =================
// Recent contacts are kept newest first in the user's store (recent_contacts.json).
std::string rowJson(const Node& n);   // favorites.cpp
static const char* kRecent = "recent_contacts.json";
static const size_t kRecentMax = 20;

JF(jboolean, CMContacts, QuickSearch), jstring key) {
	auto r = peerAs<Req>(env, thiz);
	std::string k = cstr(env, key);
	if (!r || k.empty()) return JNI_FALSE;
	ListSpec spec;
	spec.action = "people";
	spec.params = Params{{"key", k}};
	spec.pageSize = 5;
	startList(r, spec);
	return JNI_TRUE;
}
JF(jboolean, CMContacts, getRecentContacts)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	runAsync(r, [r](JNIEnv* env, int g) {
		std::vector<std::shared_ptr<Node> > rows;
		loadList(kRecent, rows);
		{
			std::lock_guard<std::mutex> l(r->m);
			r->items = rows;
			r->refresh = true;
			r->end = true;
			r->spec = ListSpec();
		}
		r->post(env, g, CB_DATA, rows.empty() ? ENothing : ESuccess, 0);
	});
	return JNI_TRUE;
}
JF(jboolean, CMContacts, addRecentContact), jobject item) {
	auto n = peerAs<Node>(env, item);
	if (!n || n->get("id").empty()) return JNI_FALSE;
	std::vector<std::shared_ptr<Node> > rows;
	loadList(kRecent, rows);
	std::string o = "{\"items\":[" + rowJson(*n);
	size_t kept = 1;
	for (auto& c : rows)
		if (c->get("id") != n->get("id") && kept++ < kRecentMax) o += "," + rowJson(*c);
	return writeFile(curUserDir(true) + "/" + kRecent, o + "]}") ? JNI_TRUE : JNI_FALSE;
}
JF(jboolean, CMContacts, isAdded), jobject item) {
	auto n = peerAs<Node>(env, item);
	std::vector<std::shared_ptr<Node> > rows;
	if (!n || !loadList(kRecent, rows)) return JNI_FALSE;
	for (auto& c : rows)
		if (c->get("id") == n->get("id")) return JNI_TRUE;
	return JNI_FALSE;
}

// ================= CMContacts: a chat group's members =================
// The members with their power in the group as ismanager (5 owner, 2 admin, 0 member).
JF(jboolean, CMContacts, RequestOccupantsList), jstring roomId) {
	auto r = peerAs<Req>(env, thiz);
	std::string id = cstr(env, roomId);
	if (!r || id.empty()) return JNI_FALSE;
	ListSpec spec;
	spec.action = "groupmembers";
	spec.params = Params{{"id", id}};
	startList(r, spec);
	return JNI_TRUE;
}
