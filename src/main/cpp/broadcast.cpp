// Natives of the live broadcasts: CMBroadcastList (the list, kept for offline use) with
// TBroadcastListItem, and CMBroadcastInfo (one broadcast by id) with TBroadcastInfo.
#include "core.h"

using namespace mlp;

// ================= CMBroadcastList =================
REQ_CTOR(CMBroadcastList)
REQ_COUNT(CMBroadcastList)
REQ_GETITEM(CMBroadcastList)
REQ_BOOL(CMBroadcastList, IsRefresh, r->refresh)
JF(jboolean, CMBroadcastList, GetList)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	ListSpec spec;
	spec.action = "broadcasts";
	spec.cacheFile = "broadcasts.json";
	spec.silent100 = true;
	startList(r, spec);
	return JNI_TRUE;
}

NODE_CTOR(TBroadcastListItem)
NODE_GET(TBroadcastListItem, GetID, "id")
NODE_GET(TBroadcastListItem, GetTitle, "title")
NODE_GET(TBroadcastListItem, GetDescription, "description")
NODE_GET(TBroadcastListItem, GetUrl, "url")
NODE_GETI(TBroadcastListItem, GetState, "state")

// ================= CMBroadcastInfo =================
REQ_CTOR(CMBroadcastInfo)
REQ_COUNT(CMBroadcastInfo)
REQ_GETITEM(CMBroadcastInfo)
REQ_BOOL(CMBroadcastInfo, IsRefresh, r->refresh)
JF(jboolean, CMBroadcastInfo, GetDetailByID), jstring id) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	ListSpec spec;
	spec.action = "broadcast";
	spec.params = Params{{"id", cstr(env, id)}};
	startList(r, spec);
	return JNI_TRUE;
}

NODE_CTOR(TBroadcastInfo)
NODE_GET(TBroadcastInfo, GetUrl, "url")
NODE_GETI(TBroadcastInfo, GetStatue, "statue")
