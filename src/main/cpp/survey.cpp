// Natives of the surveys: CMSurveyList (the user's open surveys, cached for offline use), CMSurvey
// (one survey's questions with the user's answers, the status saved in the user's store until the
// survey is committed), TSurveyItem and TSurveyOption.
#include "core.h"

#include <cstdio>

using namespace mlp;

// ================= CMSurveyList =================
REQ_CTOR(CMSurveyList)
REQ_BOOL(CMSurveyList, IsRefresh, r->refresh)
REQ_COUNT(CMSurveyList)
REQ_GETITEM(CMSurveyList)

// id "" lists all open surveys; else the survey of that id, or those of the training class of that id.
static jboolean startSurveys(JNIEnv* env, jobject thiz, const std::string& id) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	ListSpec spec;
	spec.action = "surveys";
	spec.params = Params{{"id", id}};
	spec.cacheFile = id.empty() ? "surveys.json" : "surveys_" + safeName(id) + ".json";
	spec.silent100 = true;
	startList(r, spec);
	return JNI_TRUE;
}
JF(jboolean, CMSurveyList, GetList)) { return startSurveys(env, thiz, ""); }
JF(jboolean, CMSurveyList, GetSurveyById), jstring id) { return startSurveys(env, thiz, cstr(env, id)); }
JF(jboolean, CMSurveyList, RemoveItem), jint i) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	if (i < 0 || i >= (jint)r->items.size()) return JNI_FALSE;
	r->items.erase(r->items.begin() + i);
	return JNI_TRUE;
}

// ================= CMSurvey =================
// items: the questions (type 1 single, 2 multiple, 3 true/false, 4 text; "answer" holds the text),
// their kids the options ("check" "1" when chosen). cur: the question the survey stands on.
struct Survey : Req {
	std::string id;
	int cur = 0;
};

static std::string jsonStr(const std::string& s) {
	std::string o = "\"";
	char buf[8];
	for (unsigned char c : s) {
		if (c == '"' || c == '\\') { o += '\\'; o += (char)c; }
		else if (c < 0x20) { snprintf(buf, sizeof buf, "\\u%04x", c); o += buf; }
		else o += (char)c;
	}
	return o + "\"";
}

// The answers as the server takes them: [{"id":..,"options":[..],"text":..}] (under the lock).
static std::string answersJson(const Survey& s) {
	std::string o = "[";
	for (size_t i = 0; i < s.items.size(); i++) {
		const Node& q = *s.items[i];
		std::string opts;
		for (size_t k = 0; k < q.kids.size(); k++)
			if (q.kids[k]->get("check") == "1") opts += (opts.empty() ? "" : ",") + std::to_string(k);
		o += std::string(i ? "," : "") + "{\"id\":" + jsonStr(q.get("id")) + ",\"options\":[" + opts + "],\"text\":" +
		     jsonStr(q.get("answer")) + "}";
	}
	return o + "]";
}

static std::string statusPath(const std::string& id) {
	return curUserDir(true) + "/survey_" + safeName(id) + ".json";
}

// Puts the saved status (answers and current question) back on the loaded questions.
static void restoreStatus(Survey& s) {
	std::string raw;
	J j;
	if (!readFile(statusPath(s.id), raw) || !parseJson(raw, j)) return;
	for (auto& a : j["answers"].a)
		for (auto& q : s.items) {
			if (q->get("id") != a.str("id")) continue;
			q->f["answer"] = a.str("text");
			for (auto& o : q->kids) o->f["check"] = "0";
			for (auto& k : a["options"].a)
				if (k.d >= 0 && k.d < q->kids.size()) q->kids[(size_t)k.d]->f["check"] = "1";
		}
	int cur = j.num("cur");
	s.cur = cur > 0 && cur < (int)s.items.size() ? cur : 0;
}

static std::shared_ptr<Node> curQuestion(Survey& s) {
	return s.cur >= 0 && s.cur < (int)s.items.size() ? s.items[s.cur] : nullptr;
}

JF(void, CMSurvey, nativeConstructor), jobject weak) { initReq(env, thiz, weak, std::make_shared<Survey>()); }
JF(void, CMSurvey, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
REQ_CANCEL(CMSurvey, Cancel)

JF(void, CMSurvey, GetSurvey), jstring jid) {
	auto s = peerAs<Survey>(env, thiz);
	if (!s) return;
	std::string id = cstr(env, jid);
	runAsync(s, [s, id](JNIEnv* env, int g) {
		if (gOffline) {
			s->post(env, g, CB_DATA, ENotSupportOffline, 0);
			return;
		}
		J j;
		int rc = api("survey", Params{{"id", id}}, j);
		if (g != s->gen.load()) return;
		if (rc == ESuccess) {
			std::lock_guard<std::mutex> l(s->m);
			s->id = id;
			s->cur = 0;
			s->items.clear();
			for (auto& q : j["items"].a) s->items.push_back(nodeFromJson(q));
			restoreStatus(*s);
			if (s->items.empty()) rc = ENothing;
		}
		s->post(env, g, CB_DATA, rc, 0);
	});
}

JF(jboolean, CMSurvey, SaveStatus)) {
	auto s = peerAs<Survey>(env, thiz);
	if (!s) return JNI_FALSE;
	std::lock_guard<std::mutex> l(s->m);
	if (s->id.empty() || s->items.empty()) return JNI_FALSE;
	std::string data = "{\"cur\":" + std::to_string(s->cur) + ",\"answers\":" + answersJson(*s) + "}";
	return writeFile(statusPath(s->id), data) ? JNI_TRUE : JNI_FALSE;
}

JF(void, CMSurvey, CommitAnswer)) {
	auto s = peerAs<Survey>(env, thiz);
	if (!s) return;
	std::string id, answers;
	{
		std::lock_guard<std::mutex> l(s->m);
		id = s->id;
		answers = answersJson(*s);
	}
	runAsync(s, [s, id, answers](JNIEnv* env, int g) {
		if (gOffline) {
			s->post(env, g, CB_REQUEST, ENotSupportOffline, 0);
			return;
		}
		J j;
		int rc = api("surveycommit", Params{{"id", id}, {"answers", answers}}, j);
		if (rc == ESuccess) remove(statusPath(id).c_str());
		s->post(env, g, CB_REQUEST, rc, 0);
	});
}

#define SURVEY_LOCKED(def) \
	auto s = peerAs<Survey>(env, thiz); \
	if (!s) return def; \
	std::lock_guard<std::mutex> l(s->m);

JF(jint, CMSurvey, GetItemCount)) { SURVEY_LOCKED(0) return (jint)s->items.size(); }
JF(jint, CMSurvey, GetCurIndex)) { SURVEY_LOCKED(0) return s->cur; }
JF(jboolean, CMSurvey, isFirst)) { SURVEY_LOCKED(JNI_TRUE) return s->cur <= 0; }
JF(jboolean, CMSurvey, isLast)) { SURVEY_LOCKED(JNI_TRUE) return s->cur >= (int)s->items.size() - 1; }
JF(jboolean, CMSurvey, Next)) {
	SURVEY_LOCKED(JNI_FALSE)
	if (s->cur >= (int)s->items.size() - 1) return JNI_FALSE;
	s->cur++;
	return JNI_TRUE;
}
JF(jboolean, CMSurvey, Prev)) {
	SURVEY_LOCKED(JNI_FALSE)
	if (s->cur <= 0) return JNI_FALSE;
	s->cur--;
	return JNI_TRUE;
}
// The current question is answered: its text (type 4) is not empty, or an option is chosen.
JF(jboolean, CMSurvey, GetCurIsAchieve)) {
	SURVEY_LOCKED(JNI_FALSE)
	auto q = curQuestion(*s);
	if (!q) return JNI_FALSE;
	if (q->geti("type") == 4) return q->get("answer").find_first_not_of(" \t\r\n") != std::string::npos;
	for (auto& o : q->kids)
		if (o->get("check") == "1") return JNI_TRUE;
	return JNI_FALSE;
}
JF(jboolean, CMSurvey, GetItem), jint i, jobject item) {
	auto n = peerAs<Node>(env, item);
	SURVEY_LOCKED(JNI_FALSE)
	if (!n || i < 0 || i >= (jint)s->items.size()) return JNI_FALSE;
	n->copyFrom(*s->items[i]);
	return JNI_TRUE;
}
JF(jint, CMSurvey, GetItemOptionCount)) {
	SURVEY_LOCKED(0)
	auto q = curQuestion(*s);
	return q ? (jint)q->kids.size() : 0;
}
JF(jboolean, CMSurvey, GetItemOption), jint i, jobject option) {
	auto n = peerAs<Node>(env, option);
	SURVEY_LOCKED(JNI_FALSE)
	auto q = curQuestion(*s);
	if (!n || !q || i < 0 || i >= (jint)q->kids.size()) return JNI_FALSE;
	n->copyFrom(*q->kids[i]);
	return JNI_TRUE;
}
// SetAnswer(String): the text answer of the current question.
extern "C" JNIEXPORT void JNICALL Java_com_soldenor_mlplayer_business_CMSurvey_SetAnswer__Ljava_lang_String_2(
	JNIEnv* env, jobject thiz, jstring text) {
	std::string t = cstr(env, text);
	SURVEY_LOCKED()
	auto q = curQuestion(*s);
	if (q) q->f["answer"] = t;
}
// SetAnswer(int, boolean): chooses or clears an option of the current question; choosing one of a
// single-choice or true/false question clears the others.
extern "C" JNIEXPORT void JNICALL Java_com_soldenor_mlplayer_business_CMSurvey_SetAnswer__IZ(
	JNIEnv* env, jobject thiz, jint i, jboolean on) {
	SURVEY_LOCKED()
	auto q = curQuestion(*s);
	if (!q || i < 0 || i >= (jint)q->kids.size()) return;
	if (on && q->geti("type") != 2)
		for (auto& o : q->kids) o->f["check"] = "0";
	q->kids[i]->f["check"] = on ? "1" : "0";
}

// ================= TSurveyItem / TSurveyOption =================
NODE_CTOR(TSurveyItem)
NODE_GET(TSurveyItem, GetAnswer, "answer")
NODE_GET(TSurveyItem, GetQuestion, "question")
NODE_GETI(TSurveyItem, GetType, "type")
NODE_GET(TSurveyItem, GetCategory, "category")
NODE_CTOR(TSurveyOption)
NODE_GET(TSurveyOption, GetText, "text")
NODE_GETB(TSurveyOption, GetCheck, "check")
