// Natives of the challenges: CMChallengeList/TChallengeListItem (the enterprise's challenges),
// CMChallengeLevel/CMChallengeLevelItem (a challenge's map: sections whose kids are the levels),
// CMChallengeExam/CMChallengeExamItem (a level's pages of questions, the answers, the commit and
// its grade), CMChallengeRank/TChallengeRankItem (the rank and its likes). Lists are cached for
// offline use.
#include "core.h"

using namespace mlp;

static void startCached(JNIEnv* env, jobject thiz, const char* action, const std::string& id,
	std::function<void(const J&)> extra = nullptr) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return;
	ListSpec spec;
	spec.action = action;
	if (!id.empty()) spec.params = Params{{"id", id}};
	spec.cacheFile = std::string(action) + (id.empty() ? "" : "_" + safeName(id)) + ".json";
	spec.silent100 = true;
	spec.extra = extra;
	startList(r, spec);
}

// ================= CMChallengeList / TChallengeListItem =================
REQ_CTOR(CMChallengeList)
REQ_BOOL(CMChallengeList, IsRefresh, r->refresh)
REQ_COUNT(CMChallengeList)
REQ_GETITEM(CMChallengeList)
JF(jboolean, CMChallengeList, GetList)) {
	startCached(env, thiz, "challenges", "");
	return JNI_TRUE;
}
NODE_CTOR(TChallengeListItem)
NODE_GET(TChallengeListItem, GetID, "id")
NODE_GET(TChallengeListItem, GetTitle, "title")
NODE_GET(TChallengeListItem, GetImage, "image")
NODE_GET(TChallengeListItem, GetBrief, "brief")
NODE_GETI(TChallengeListItem, GetNumber, "number")

// ================= CMChallengeLevel / CMChallengeLevelItem =================
// Grades: "-1" closed, "0" open and not passed, "1" to "3" passed.
REQ_CTOR(CMChallengeLevel)
JF(void, CMChallengeLevel, nativeSetListener), jobject) {}
REQ_BOOL(CMChallengeLevel, IsRefresh, r->refresh)
REQ_COUNT(CMChallengeLevel)
REQ_GETITEM(CMChallengeLevel)
JF(jboolean, CMChallengeLevel, GetList), jstring id) {
	startCached(env, thiz, "challengelevels", cstr(env, id));
	return JNI_TRUE;
}
NODE_CTOR(CMChallengeLevelItem)
NODE_GET(CMChallengeLevelItem, GetImage, "image")
NODE_GET(CMChallengeLevelItem, GetTitle, "title")
NODE_GET(CMChallengeLevelItem, GetBriefUrl, "briefurl")
NODE_GET(CMChallengeLevelItem, GetGrade, "grade")
NODE_SET(CMChallengeLevelItem, SetGrade, "grade")
NODE_GET(CMChallengeLevelItem, GetID, "id")
JF(jint, CMChallengeLevelItem, ChildItemCount)) {
	auto n = peerAs<Node>(env, thiz);
	return n ? (jint)n->kids.size() : 0;
}
// The caller's item becomes the level itself, so a grade set on it stays with the map's level.
JF(jboolean, CMChallengeLevelItem, GetChildItem), jint i, jobject item) {
	auto n = peerAs<Node>(env, thiz);
	if (!n || !item || i < 0 || i >= (jint)n->kids.size()) return JNI_FALSE;
	setPeer(env, item, n->kids[i]);
	return JNI_TRUE;
}

// ================= CMChallengeExam / CMChallengeExamItem =================
// items: the pages (id, title, brief, image), their kids the questions (type 1 single, 2 multiple,
// 3 true/false; question), theirs the options (text; "check" "1" when chosen). cur: the page.
struct ChallengeExam : Req {
	int cur = 0;
	std::string grade = "0", score = "0", right = "0";
	std::vector<int> rights;
};

static std::shared_ptr<Node> examQuestion(ChallengeExam& e, int q) {
	if (e.cur < 0 || e.cur >= (int)e.items.size()) return nullptr;
	auto& qs = e.items[e.cur]->kids;
	return q >= 0 && q < (int)qs.size() ? qs[q] : nullptr;
}

#define EXAM_LOCKED(def) \
	auto e = peerAs<ChallengeExam>(env, thiz); \
	if (!e) return def; \
	std::lock_guard<std::mutex> l(e->m);

JF(void, CMChallengeExam, nativeConstructor), jobject weak) { initReq(env, thiz, weak, std::make_shared<ChallengeExam>()); }
JF(void, CMChallengeExam, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, CMChallengeExam, nativeSetListener), jobject, jobject) {}
REQ_CANCEL(CMChallengeExam, Cancel)
REQ_BOOL(CMChallengeExam, IsRunning, r->running.load())
REQ_BOOL(CMChallengeExam, IsRefresh, r->refresh)
REQ_COUNT(CMChallengeExam)

JF(jboolean, CMChallengeExam, StartExam), jstring jid) {
	auto e = peerAs<ChallengeExam>(env, thiz);
	if (!e) return JNI_FALSE;
	std::string id = cstr(env, jid);
	runAsync(e, [e, id](JNIEnv* env, int g) {
		if (gOffline) {
			e->post(env, g, CB_DATA, ENotSupportOffline, 0);
			return;
		}
		J j;
		int rc = api("challengeexam", Params{{"id", id}}, j);
		if (g != e->gen.load()) return;
		if (rc == ESuccess) {
			std::lock_guard<std::mutex> l(e->m);
			e->items.clear();
			for (auto& p : j["items"].a) e->items.push_back(nodeFromJson(p));
			e->refresh = true;
			e->cur = 0;
			e->grade = e->score = e->right = "0";
			e->rights.clear();
			if (e->items.empty()) rc = ENothing;
		}
		e->post(env, g, CB_DATA, rc, 0);
	});
	return JNI_TRUE;
}

// The caller's item gets the page: its fields, and its questions for CMQuestionhandler's natives.
JF(jboolean, CMChallengeExam, GetItem), jint i, jobject item) {
	auto page = peerAs<Req>(env, item);
	std::shared_ptr<Node> p;
	{
		EXAM_LOCKED(JNI_FALSE)
		if (i < 0 || i >= (jint)e->items.size()) return JNI_FALSE;
		p = e->items[i];
	}
	if (!page) return JNI_FALSE;
	std::lock_guard<std::mutex> l(page->m);
	page->info = p;
	page->items = p->kids;
	return JNI_TRUE;
}
JF(void, CMChallengeExam, SetCurIndex), jint i) { EXAM_LOCKED() e->cur = i; }
JF(jint, CMChallengeExam, GetItemOptionCount), jint q) {
	EXAM_LOCKED(0)
	auto n = examQuestion(*e, q);
	return n ? (jint)n->kids.size() : 0;
}
JF(jboolean, CMChallengeExam, GetItemOption), jint q, jint i, jobject option) {
	auto o = peerAs<Node>(env, option);
	EXAM_LOCKED(JNI_FALSE)
	auto n = examQuestion(*e, q);
	if (!o || !n || i < 0 || i >= (jint)n->kids.size()) return JNI_FALSE;
	o->copyFrom(*n->kids[i]);
	return JNI_TRUE;
}
// Chooses or clears option i of question q of the current page; choosing one of a single-choice
// or true/false question clears the others.
JF(void, CMChallengeExam, SetAnswer), jint q, jint i, jboolean on) {
	EXAM_LOCKED()
	auto n = examQuestion(*e, q);
	if (!n || i < 0 || i >= (jint)n->kids.size()) return;
	if (on && n->geti("type") != 2)
		for (auto& o : n->kids) o->f["check"] = "0";
	n->kids[i]->f["check"] = on ? "1" : "0";
}

// Commits the chosen options of every question, in order, for the level id; the server grades them.
JF(void, CMChallengeExam, Commit), jstring jid) {
	auto e = peerAs<ChallengeExam>(env, thiz);
	if (!e) return;
	std::string id = cstr(env, jid), answers = "[";
	{
		std::lock_guard<std::mutex> l(e->m);
		for (auto& p : e->items)
			for (auto& q : p->kids) {
				std::string opts;
				for (size_t k = 0; k < q->kids.size(); k++)
					if (q->kids[k]->get("check") == "1") opts += (opts.empty() ? "" : ",") + std::to_string(k);
				answers += (answers.size() > 1 ? ",[" : "[") + opts + "]";
			}
	}
	answers += "]";
	runAsync(e, [e, id, answers](JNIEnv* env, int g) {
		if (gOffline) {
			e->post(env, g, CB_REQUEST, ENotSupportOffline, 0);
			return;
		}
		J j;
		int rc = api("challengecommit", Params{{"id", id}, {"answers", answers}}, j);
		if (rc == ESuccess) {
			std::lock_guard<std::mutex> l(e->m);
			e->grade = j.str("grade");
			e->score = j.str("score");
			e->right = j.str("right");
			e->rights.clear();
			for (auto& x : j["rights"].a) e->rights.push_back((int)x.d);
		}
		e->post(env, g, CB_REQUEST, rc, 0);
	});
}
JF(jstring, CMChallengeExam, GetGrade)) { EXAM_LOCKED(jstr(env, "0")) return jstr(env, e->grade); }
JF(jstring, CMChallengeExam, GetTotalScore)) { EXAM_LOCKED(jstr(env, "0")) return jstr(env, e->score); }
JF(jstring, CMChallengeExam, GetRightAnswers)) { EXAM_LOCKED(jstr(env, "0")) return jstr(env, e->right); }
JF(jint, CMChallengeExam, GetTotalNum)) { EXAM_LOCKED(0) return (jint)e->rights.size(); }
JF(jboolean, CMChallengeExam, IsRightAnswer), jint i) {
	EXAM_LOCKED(JNI_FALSE)
	return i >= 0 && i < (jint)e->rights.size() && e->rights[i];
}

// A page: info holds its fields, items its questions.
JF(void, CMChallengeExamItem, nativeConstructor)) { setPeer(env, thiz, std::make_shared<Req>()); }
JF(void, CMChallengeExamItem, nativeDestructor)) { destroyPeer(env, thiz); }
static jstring infoField(JNIEnv* env, jobject thiz, const char* key) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return jstr(env, "");
	std::lock_guard<std::mutex> l(r->m);
	return jstr(env, r->info ? r->info->get(key) : "");
}
JF(jstring, CMChallengeExamItem, GetImage)) { return infoField(env, thiz, "image"); }
JF(jstring, CMChallengeExamItem, GetTitle)) { return infoField(env, thiz, "title"); }
JF(jstring, CMChallengeExamItem, GetBrief)) { return infoField(env, thiz, "brief"); }

// ================= CMChallengeRank / TChallengeRankItem =================
struct ChallengeRank : Req {
	int my = 0;
	std::string share;
};
JF(void, CMChallengeRank, nativeConstructor), jobject weak) { initReq(env, thiz, weak, std::make_shared<ChallengeRank>()); }
JF(void, CMChallengeRank, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, CMChallengeRank, nativeSetListener), jobject) {}
REQ_BOOL(CMChallengeRank, IsRefresh, r->refresh)
REQ_COUNT(CMChallengeRank)
JF(jboolean, CMChallengeRank, RequestList), jstring id) {
	auto r = peerAs<ChallengeRank>(env, thiz);
	if (!r) return JNI_FALSE;
	ChallengeRank* p = r.get();   // the spec stays with r: no reference back to it
	startCached(env, thiz, "challengerank", cstr(env, id), [p](const J& j) {
		p->my = j.num("myrank");
		p->share = j.str("shareurl");
	});
	return JNI_TRUE;
}
JF(jint, CMChallengeRank, GetMyRank)) {
	auto r = peerAs<ChallengeRank>(env, thiz);
	if (!r) return 0;
	std::lock_guard<std::mutex> l(r->m);
	return r->my;
}
JF(jstring, CMChallengeRank, GetShareUrl)) {
	auto r = peerAs<ChallengeRank>(env, thiz);
	if (!r) return jstr(env, "");
	std::lock_guard<std::mutex> l(r->m);
	return jstr(env, r->share);
}
// The rank entry is a request object of its own (its like), with the row's fields in info.
JF(jboolean, CMChallengeRank, GetItem), jint i, jobject item) {
	auto r = peerAs<Req>(env, thiz);
	auto it = peerAs<Req>(env, item);
	if (!r || !it) return JNI_FALSE;
	auto n = std::make_shared<Node>();
	{
		std::lock_guard<std::mutex> l(r->m);
		if (i < 0 || i >= (jint)r->items.size()) return JNI_FALSE;
		n->copyFrom(*r->items[i]);
	}
	std::lock_guard<std::mutex> l(it->m);
	it->info = n;
	return JNI_TRUE;
}

JF(void, TChallengeRankItem, nativeConstructor), jobject weak) {
	auto r = std::make_shared<Req>();
	r->info = std::make_shared<Node>();
	initReq(env, thiz, weak, r);
}
JF(void, TChallengeRankItem, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, TChallengeRankItem, nativeSetListener), jobject) {}
JF(jstring, TChallengeRankItem, GetName)) { return jstr(env, reqField(env, thiz, "name")); }
JF(jstring, TChallengeRankItem, GetDepartment)) { return jstr(env, reqField(env, thiz, "department")); }
JF(jboolean, TChallengeRankItem, GetIsLiked)) { return reqField(env, thiz, "isliked") == "1" ? JNI_TRUE : JNI_FALSE; }
JF(jint, TChallengeRankItem, GetIntegral)) { return atoi(reqField(env, thiz, "integral").c_str()); }
JF(jint, TChallengeRankItem, GetPv)) { return atoi(reqField(env, thiz, "pv").c_str()); }
// Likes this entry in challenge id; once the server took it, the entry counts the like as the user's.
JF(jboolean, TChallengeRankItem, LikeRank), jstring jid) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	std::string id = cstr(env, jid), target = reqField(env, thiz, "id");
	runAsync(r, [r, id, target](JNIEnv* env, int g) {
		if (gOffline) {
			r->post(env, g, CB_REQUEST, ENotSupportOffline, 0);
			return;
		}
		J j;
		int rc = api("challengelike", Params{{"id", id}, {"target", target}}, j);
		if (rc == ESuccess) {
			std::lock_guard<std::mutex> l(r->m);
			r->info->f["isliked"] = "1";
			r->info->f["pv"] = std::to_string(r->info->geti("pv") + 1);
		}
		r->post(env, g, CB_REQUEST, rc, 0);
	});
	return JNI_TRUE;
}
