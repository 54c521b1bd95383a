// Natives of the message inbox: CMMessageList (the categories of one tab, system 0 or pushed 1,
// with their unread counts) with TMessageItem, and CMMessageInfoList (the messages of one
// category, which the server counts read once listed) with TMessageInfoItem. Both are kept for
// offline use.
#include "core.h"

using namespace mlp;

// ================= CMMessageList =================
REQ_CTOR(CMMessageList)
REQ_COUNT(CMMessageList)
REQ_GETITEM(CMMessageList)
REQ_BOOL(CMMessageList, IsRefresh, r->refresh)
REQ_CANCEL(CMMessageList, Cancel)
JF(jboolean, CMMessageList, GetList), jint type) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	ListSpec spec;
	spec.action = "messagecats";
	spec.params = Params{{"type", std::to_string(type)}};
	spec.cacheFile = "msgcats_" + std::to_string(type) + ".json";
	spec.silent100 = true;
	startList(r, spec);
	return JNI_TRUE;
}

NODE_CTOR(TMessageItem)
NODE_GET(TMessageItem, GetID, "id")
NODE_GETI(TMessageItem, GetNewCount, "newcount")
NODE_GET(TMessageItem, GetTitle, "title")

// ================= CMMessageInfoList =================
REQ_CTOR(CMMessageInfoList)
REQ_COUNT(CMMessageInfoList)
REQ_GETITEM(CMMessageInfoList)
REQ_BOOL(CMMessageInfoList, IsRefresh, r->refresh)
REQ_CANCEL(CMMessageInfoList, Cancel)
// The caller passes (category flag, tab type).
JF(jboolean, CMMessageInfoList, GetList), jstring flag, jint type) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	std::string f = cstr(env, flag);
	ListSpec spec;
	spec.action = "messages";
	spec.params = Params{{"flag", f}, {"type", std::to_string(type)}};
	spec.cacheFile = safeName("messages_" + f + "_" + std::to_string(type)) + ".json";
	spec.silent100 = true;
	startList(r, spec);
	return JNI_TRUE;
}

NODE_CTOR(TMessageInfoItem)
NODE_GET(TMessageInfoItem, GetAboutID, "aboutid")
NODE_GET(TMessageInfoItem, GetFlag, "flag")
NODE_GET(TMessageInfoItem, GetTitle, "title")
