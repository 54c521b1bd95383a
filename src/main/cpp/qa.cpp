// Natives of Q&A: CMQACategory (the category tree), CMQAList (question lists, asking, answering,
// following), CMQuestionDetail (the answers of a question, likes, the best answer) and their items
// CMQACategoryItem, TQAItem and TAnswerItem. Lists are kept for offline use; pictures go up as
// the body of the action that carries them.
#include "core.h"

using namespace mlp;

namespace mlp {
void addRecentKey(const std::string& key);   // search.cpp
}

namespace {
// The answers of a question: the best one apart from the others (items).
struct Detail : Req {
	std::shared_ptr<Node> best;
};

// A question list request of the "qalist" action, kept per user for offline use (search is not).
void startQa(JNIEnv* env, jobject thiz, const Params& p, bool cache = true) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return;
	ListSpec spec;
	spec.action = "qalist";
	spec.params = p;
	if (cache) {
		std::string name = "qa";
		for (auto& kv : p) name += "_" + kv.second;
		spec.cacheFile = safeName(name) + ".json";
	}
	spec.cacheFirst = r->reqType == 1;
	spec.silent100 = true;
	spec.pageSize = 10;
	startList(r, spec);
}

// Runs a server action for the object's listeners, apart from its list request (which it neither
// cancels nor waits for). what 3 reports (result); what 5 reports (the answer's value of key, result).
// A picture file goes up as the body (one that is gone no longer goes). Offline: ENotSupportOffline.
jboolean act(JNIEnv* env, jobject thiz, int what, const std::string& action, Params p,
	const std::string& picture = "", const char* key = "") {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	std::string data;
	if (!picture.empty() && readFile(picture, data) && !data.empty()) {
		size_t dot = picture.rfind('.');
		p.push_back(std::make_pair("ext", dot == std::string::npos ? "jpg" : picture.substr(dot + 1)));
	}
	auto a = std::make_shared<Req>();
	if (r->weak) a->weak = env->NewGlobalRef(r->weak);
	if (r->cls) a->cls = (jclass)env->NewGlobalRef(r->cls);
	a->cb = r->cb;
	std::string k = key;
	runAsync(a, [a, what, action, p, data, k](JNIEnv* env, int g) {
		J j;
		int rc = gOffline ? ENotSupportOffline : api(action, p, j, nullptr, data.empty() ? nullptr : &data);
		if (what == CB_REQUEST) a->post(env, g, what, rc, 0);
		else a->post(env, g, what, j.num(k), rc);
	});
	return JNI_TRUE;
}
}  // namespace

// ================= CMQACategory =================
REQ_CTOR(CMQACategory)
JF(void, CMQACategory, nativeSetListener), jobject) {}
REQ_CANCEL(CMQACategory, Cancel)
REQ_BOOL(CMQACategory, IsRunning, r->running.load())
REQ_COUNT(CMQACategory)
JF(jint, CMQACategory, TopItemCount)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return 0;
	std::lock_guard<std::mutex> l(r->m);
	return (jint)r->items.size();
}
JF(jboolean, CMQACategory, UpdateData)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	ListSpec spec;
	spec.action = "qacategories";
	spec.cacheFile = "qacategories.json";
	startList(r, spec);
	return JNI_TRUE;
}
// A new CMQACategoryItem (its protected constructor keeps the handle) on the top category's node.
JF(jobject, CMQACategory, GetTopItem), jint i) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return nullptr;
	std::shared_ptr<Node> n;
	{
		std::lock_guard<std::mutex> l(r->m);
		if (i < 0 || i >= (jint)r->items.size()) return nullptr;
		n = r->items[i];
	}
	jclass c = env->FindClass("com/soldenor/mlplayer/business/CMQACategoryItem");
	jmethodID m = c ? env->GetMethodID(c, "<init>", "(I)V") : nullptr;
	if (!m) { env->ExceptionClear(); return nullptr; }
	return env->NewObject(c, m, (jint)putObj(n));
}

// ================= CMQACategoryItem =================
NODE_CTOR(CMQACategoryItem)
NODE_GET(CMQACategoryItem, GetCategoryTitle, "title")
NODE_GET(CMQACategoryItem, GetID, "id")

// ================= CMQAList =================
REQ_CTOR(CMQAList)
JF(void, CMQAList, nativeSetListener), jobject, jobject, jobject) {}
REQ_LIST_CONTROL(CMQAList)
REQ_COUNT(CMQAList)
REQ_GETITEM(CMQAList)
JF(void, CMQAList, SetRequestType), jint t) {
	auto r = peerAs<Req>(env, thiz);
	if (r) r->reqType = t;
}
JF(jboolean, CMQAList, GetNew)) { startQa(env, thiz, Params{{"mode", "new"}}); return JNI_TRUE; }
JF(jboolean, CMQAList, GetHot)) { startQa(env, thiz, Params{{"mode", "hot"}}); return JNI_TRUE; }
JF(jboolean, CMQAList, GetMyQuestion)) { startQa(env, thiz, Params{{"mode", "mine"}}); return JNI_TRUE; }
JF(jboolean, CMQAList, GetMyAnswer)) { startQa(env, thiz, Params{{"mode", "answered"}}); return JNI_TRUE; }
JF(jboolean, CMQAList, GetMyAttention)) { startQa(env, thiz, Params{{"mode", "followed"}}); return JNI_TRUE; }
JF(jboolean, CMQAList, GetByCategory), jstring id) {
	startQa(env, thiz, Params{{"mode", "category"}, {"category", cstr(env, id)}});
	return JNI_TRUE;
}
JF(jboolean, CMQAList, GetAllQAByCategoryId), jstring id) {
	startQa(env, thiz, Params{{"mode", "category"}, {"category", cstr(env, id)}, {"all", "1"}});
	return JNI_TRUE;
}
JF(jboolean, CMQAList, GetQuestionbyId), jstring id) {
	startQa(env, thiz, Params{{"mode", "id"}, {"id", cstr(env, id)}});
	return JNI_TRUE;
}
// The callers pass (flag, category id, key); the key goes to the recent search keys.
JF(jboolean, CMQAList, Search), jstring flag, jstring category, jstring key) {
	std::string k = cstr(env, key);
	startQa(env, thiz, Params{{"mode", "search"}, {"flag", cstr(env, flag)}, {"category", cstr(env, category)},
		{"key", k}}, false);
	if (!k.empty()) addRecentKey(k);
	return JNI_TRUE;
}
JF(jboolean, CMQAList, AskQuestion), jstring category, jint anonymous, jint value, jstring text, jstring picture,
	jstring experts) {
	return act(env, thiz, CB_REQUEST, "qaask", Params{{"category", cstr(env, category)},
		{"anonymous", std::to_string(anonymous)}, {"value", std::to_string(value)}, {"text", cstr(env, text)},
		{"experts", cstr(env, experts)}}, cstr(env, picture));
}
JF(jboolean, CMQAList, AnswerQuestion__Ljava_lang_String_2ILjava_lang_String_2), jstring id, jint anonymous,
	jstring text) {
	return act(env, thiz, CB_REQUEST, "qaanswer", Params{{"id", cstr(env, id)}, {"anonymous", std::to_string(anonymous)},
		{"text", cstr(env, text)}});
}
JF(jboolean, CMQAList, AnswerQuestion__Ljava_lang_String_2ILjava_lang_String_2Ljava_lang_String_2), jstring id,
	jint anonymous, jstring text, jstring picture) {
	return act(env, thiz, CB_REQUEST, "qaanswer", Params{{"id", cstr(env, id)}, {"anonymous", std::to_string(anonymous)},
		{"text", cstr(env, text)}}, cstr(env, picture));
}
// Reports (1 following / 0 not, result) as a rating event.
JF(jboolean, CMQAList, AttentionQuestion), jstring id) {
	return act(env, thiz, 5, "qafollow", Params{{"id", cstr(env, id)}}, "", "attention");
}

// ================= TQAItem =================
// (JNI writes "_" in a method name as "_1".)
NODE_CTOR(TQAItem)
NODE_GET(TQAItem, GetID, "id")
NODE_GET(TQAItem, GetQuestion, "question")
NODE_GET(TQAItem, GetQuestioner_1username, "questioner_username")
NODE_GET(TQAItem, GetQuestioner_1fullname, "questioner_fullname")
NODE_GET(TQAItem, GetQuestioner_1icon, "questioner_icon")
NODE_GET(TQAItem, GetQcategorytitle, "qcategorytitle")
NODE_GET(TQAItem, GetPubdate, "pubdate")
NODE_GET(TQAItem, GetThumburl, "thumburl")
NODE_GET(TQAItem, GetPic_1url, "pic_url")
NODE_GETI(TQAItem, GetValue, "value")
NODE_GETI(TQAItem, GetAnswercount, "answercount")
NODE_GETI(TQAItem, GetPV, "pv")
NODE_GETI(TQAItem, GetAttention, "attention")
NODE_GETB(TQAItem, GetIsresolved, "isresolved")
NODE_GETB(TQAItem, GetIsanonymity, "isanonymity")
NODE_SETI(TQAItem, SetAnswercount, "answercount")

// ================= CMQuestionDetail =================
JF(void, CMQuestionDetail, nativeConstructor), jobject weak) { initReq(env, thiz, weak, std::make_shared<Detail>()); }
JF(void, CMQuestionDetail, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
REQ_BOOL(CMQuestionDetail, IsRefresh, r->refresh)
REQ_CANCEL(CMQuestionDetail, Cancel)
REQ_COUNT(CMQuestionDetail)
REQ_GETITEM(CMQuestionDetail)
JF(jboolean, CMQuestionDetail, GetDetail), jstring id) {
	auto r = peerAs<Detail>(env, thiz);
	if (!r) return JNI_FALSE;
	Detail* rp = r.get();
	std::string qid = cstr(env, id);
	ListSpec spec;
	spec.action = "qadetail";
	spec.params = Params{{"id", qid}};
	spec.cacheFile = "qadetail_" + safeName(qid) + ".json";
	spec.silent100 = true;
	spec.extra = [rp](const J& j) { rp->best = j.has("best") ? nodeFromJson(j["best"]) : nullptr; };
	startList(r, spec);
	return JNI_TRUE;
}
JF(jboolean, CMQuestionDetail, HasAnswerFlag)) {
	auto r = peerAs<Detail>(env, thiz);
	if (!r) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	return r->best ? JNI_TRUE : JNI_FALSE;
}
// Fills the item with the best answer: 1, or 0 when none was chosen.
JF(jint, CMQuestionDetail, GetHasFlagAnswerItem), jobject item) {
	auto r = peerAs<Detail>(env, thiz);
	auto n = peerAs<Node>(env, item);
	if (!r || !n) return 0;
	std::lock_guard<std::mutex> l(r->m);
	if (!r->best) return 0;
	n->copyFrom(*r->best);
	return 1;
}
// Reports (likes now, result) as a rating event; -14 for an answer the user liked already.
JF(jboolean, CMQuestionDetail, LikeAnswer), jstring qid, jstring aid) {
	return act(env, thiz, 5, "qalike", Params{{"id", cstr(env, qid)}, {"answer", cstr(env, aid)}}, "", "pv");
}
JF(jboolean, CMQuestionDetail, SetBestAnswer), jstring qid, jstring aid) {
	return act(env, thiz, CB_REQUEST, "qabest", Params{{"id", cstr(env, qid)}, {"answer", cstr(env, aid)}});
}

// ================= TAnswerItem =================
NODE_CTOR(TAnswerItem)
NODE_GET(TAnswerItem, GetID, "id")
NODE_GET(TAnswerItem, GetAnswer, "answer")
NODE_GET(TAnswerItem, GetPic_1url, "pic_url")
NODE_GET(TAnswerItem, GetThumburl, "thumburl")
NODE_GET(TAnswerItem, GetAnswerer_1fullname, "answerer_fullname")
NODE_GET(TAnswerItem, GetAnswerer_1icon, "answerer_icon")
NODE_GET(TAnswerItem, GetPubdate, "pubdate")
NODE_GETI(TAnswerItem, GetIsliked, "isliked")
NODE_GETI(TAnswerItem, GetPV, "pv")
