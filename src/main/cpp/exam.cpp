// Natives of the exam centre: the lists CMExamList (the user's exams) and CMExerciseList (the
// enterprise's exercises with the user's progress), cached for offline use; the question sets
// CMQuestionhandler and its subclasses CMWrongQuestion, CMExam (an exam paper: taken, committed,
// reviewed) and CMExercise (an exercise checked at once, its saved status and wrong questions);
// and the items they fill: TQuestion, TQuestionItem, TOption.
//
// A question is a Node: id, type (1 single choice, 2 multiple choice, 3 true/false, 4 fill-in),
// question, description, rightanswer (letters of the right options, "AC", or the fill-in text;
// empty while an exam runs), answer (the user's: letters of the checked options, or the text),
// myanswer (the answer given before: a committed exam's, or the one a wrong question had), checked
// (answered and its answer shown), wrong, right, wrongtime, exercise. Its kids are the options:
// id, text, check (chosen now), myanswer (chosen before). Any Req's items or any Node's kids in
// this form can be read through CMQuestionhandler's natives.
#include "core.h"

#include <algorithm>
#include <cstdio>
#include <thread>

using namespace mlp;

static void startExamList(JNIEnv* env, jobject thiz, const char* action, const std::string& category) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return;
	ListSpec spec;
	spec.action = action;
	spec.params = Params{{"category", category}};
	spec.cacheFile = std::string(action) + (category.empty() ? "" : "_" + safeName(category)) + ".json";
	spec.cacheFirst = r->reqType == 1;
	spec.silent100 = true;
	startList(r, spec);
}

// One row by id (the exam or exercise intro opened without a list), not cached.
static jboolean startById(JNIEnv* env, jobject thiz, const char* action, jstring id) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	ListSpec spec;
	spec.action = action;
	spec.params = Params{{"id", cstr(env, id)}};
	startList(r, spec);
	return JNI_TRUE;
}

static void overlayExercise(Node& row);

// Refresh: the pattern takes the fields of the row with its id (e.g. after an exam was taken).
// Update: the row with the pattern's id takes the pattern's fields.
static jboolean syncRow(JNIEnv* env, jobject thiz, jobject pattern, bool toRow, bool exercise) {
	auto r = peerAs<Req>(env, thiz);
	auto n = peerAs<Node>(env, pattern);
	if (!r || !n) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	for (auto& row : r->items)
		if (row->get("id") == n->get("id")) {
			if (toRow) row->copyFrom(*n);
			else n->copyFrom(*row);
			if (exercise) overlayExercise(*n);
			return JNI_TRUE;
		}
	return JNI_FALSE;
}

// ================= CMExamList =================
REQ_CTOR(CMExamList)
JF(void, CMExamList, nativeSetListener), jobject) {}
REQ_LIST_CONTROL(CMExamList)
REQ_COUNT(CMExamList)
REQ_GETITEM(CMExamList)
JF(void, CMExamList, SetRequestType), jint t) {
	auto r = peerAs<Req>(env, thiz);
	if (r) r->reqType = t;
}
JF(jboolean, CMExamList, GetList)) {
	startExamList(env, thiz, "exams", "");
	return JNI_TRUE;
}
JF(jboolean, CMExamList, GetTrainList), jstring cat) {
	startExamList(env, thiz, "exams", cstr(env, cat));
	return JNI_TRUE;
}
JF(jboolean, CMExamList, GetExamById), jstring id, jboolean) { return startById(env, thiz, "exams", id); }
JF(jboolean, CMExamList, Refresh), jobject pattern) { return syncRow(env, thiz, pattern, false, false); }
JF(jboolean, CMExamList, Update), jobject pattern) { return syncRow(env, thiz, pattern, true, false); }

// ================= CMExerciseList =================
REQ_CTOR(CMExerciseList)
JF(void, CMExerciseList, nativeSetListener), jobject) {}
REQ_LIST_CONTROL(CMExerciseList)
REQ_COUNT(CMExerciseList)
JF(void, CMExerciseList, SetRequestType), jint t) {
	auto r = peerAs<Req>(env, thiz);
	if (r) r->reqType = t;
}
JF(jboolean, CMExerciseList, GetList)) {
	startExamList(env, thiz, "exercises", "");
	return JNI_TRUE;
}
JF(jboolean, CMExerciseList, GetTrainList), jstring cat) {
	startExamList(env, thiz, "exercises", cstr(env, cat));
	return JNI_TRUE;
}
JF(jboolean, CMExerciseList, GetExerciseById), jstring id) { return startById(env, thiz, "exercises", id); }
JF(jboolean, CMExerciseList, Refresh), jobject pattern) { return syncRow(env, thiz, pattern, false, true); }
// Row i with the progress this device keeps for the exercise.
JF(jboolean, CMExerciseList, GetItem), jint i, jobject item) {
	auto r = peerAs<Req>(env, thiz);
	auto n = peerAs<Node>(env, item);
	if (!r || !n) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	if (i < 0 || i >= (jint)r->items.size()) return JNI_FALSE;
	n->copyFrom(*r->items[i]);
	overlayExercise(*n);
	return JNI_TRUE;
}

// ================= question sets =================
namespace {
std::recursive_mutex gQ;   // guards every question set and exercise status
typedef std::lock_guard<std::recursive_mutex> QLock;
typedef std::vector<std::shared_ptr<Node> > Questions;

// An exercise's status on this device: its questions with the user's answers and marks, and where
// the user was. Shared by every CMExercise of the exercise; kept in exercise_<id>.json.
struct ExStatus {
	Questions qs;
	int cur = 0;
};

struct Quiz : Req {
	enum Kind { PLAIN, EXAM, EXERCISE } kind = PLAIN;
	std::string id;                    // the exam or exercise
	int cur = 0;
	bool review = false;               // a committed exam's answers: nothing to save or commit
	bool committed = false;
	std::shared_ptr<ExStatus> status;  // an exercise's; its questions are the items, or for the
	                                   // wrong questions the items are fresh copies of its wrong ones
};

std::map<std::string, std::shared_ptr<ExStatus> > gStatus;   // by file

std::string paperFile(const char* kind, const std::string& id) {
	return curUserDir(false) + "/" + kind + "_" + safeName(id) + ".json";
}

std::string quote(const std::string& s) {
	std::string o = "\"";
	for (char c : s) {
		if (c == '"' || c == '\\') { o += '\\'; o += c; }
		else if ((unsigned char)c < 0x20) { char b[8]; snprintf(b, sizeof b, "\\u%04x", c); o += b; }
		else o += c;
	}
	return o + "\"";
}

std::string nodeJson(const Node& n) {
	std::string o = "{";
	for (auto& kv : n.f) o += (o.size() > 1 ? "," : "") + quote(kv.first) + ":" + quote(kv.second);
	if (!n.kids.empty()) {
		o += std::string(o.size() > 1 ? "," : "") + "\"children\":[";
		for (size_t i = 0; i < n.kids.size(); i++) o += (i ? "," : "") + nodeJson(*n.kids[i]);
		o += "]";
	}
	return o + "}";
}

bool saveQuestions(const std::string& file, const Questions& qs, int cur) {
	std::string o = "{\"cur\":" + std::to_string(cur) + ",\"items\":[";
	for (size_t i = 0; i < qs.size(); i++) o += (i ? "," : "") + nodeJson(*qs[i]);
	return writeFile(file, o + "]}");
}

bool loadQuestions(const std::string& file, Questions& qs, int* cur) {
	std::string raw;
	J j;
	if (!readFile(file, raw) || !parseJson(raw, j)) return false;
	qs.clear();
	for (auto& c : j["items"].a) qs.push_back(nodeFromJson(c));
	if (cur) *cur = j.num("cur");
	return true;
}

std::shared_ptr<ExStatus> exStatus(const std::string& id) {
	std::string file = paperFile("exercise", id);
	auto& st = gStatus[file];
	if (!st) {
		st = std::make_shared<ExStatus>();
		loadQuestions(file, st->qs, &st->cur);
	}
	return st;
}

std::shared_ptr<Node> clone(const Node& n) {
	auto c = std::make_shared<Node>();
	c->f = n.f;
	c->cat = n.cat;
	for (auto& k : n.kids) c->kids.push_back(clone(*k));
	return c;
}

bool on(const Node& n, const char* key) { return n.get(key) == "1"; }

std::string letters(const Node& q, const char* key) {
	std::string s;
	for (size_t i = 0; i < q.kids.size(); i++)
		if (on(*q.kids[i], key)) s += (char)('A' + i);
	return s;
}

std::string sortedLetters(std::string s) {
	s.erase(std::remove_if(s.begin(), s.end(), [](char c) { return c < 'A' || c > 'Z'; }), s.end());
	std::sort(s.begin(), s.end());
	return s;
}

bool isChoice(const Node& q) { return q.geti("type") != 4; }

// Right when the checked options are the right ones, or the text is the right text.
bool answerRight(const Node& q) {
	std::string right = q.get("rightanswer");
	if (right.empty()) return false;
	if (!isChoice(q)) return q.get("answer") == right;
	return sortedLetters(letters(q, "check")) == sortedLetters(right);
}

bool complete(const Node& q) { return !q.get("answer").empty(); }

// A fresh copy of the server's question keeps what the user did with the saved one.
void keepStatus(Node& fresh, const Node& saved) {
	for (const char* k : {"answer", "checked", "wrong", "right", "wrongtime", "exercise"})
		if (saved.f.count(k)) fresh.f[k] = saved.get(k);
	if (fresh.kids.size() == saved.kids.size())
		for (size_t i = 0; i < fresh.kids.size(); i++) fresh.kids[i]->f["check"] = saved.kids[i]->get("check");
}

void mergeSaved(Questions& fresh, const Questions& saved) {
	for (auto& q : fresh)
		for (auto& s : saved)
			if (s->get("id") == q->get("id")) keepStatus(*q, *s);
}

Questions parseQuestions(const J& j) {
	Questions qs;
	for (auto& c : j["items"].a) qs.push_back(nodeFromJson(c));
	return qs;
}

struct Sel {
	std::shared_ptr<Obj> keep;
	Questions* qs = nullptr;
	Quiz* quiz = nullptr;
	std::shared_ptr<Node> at(int i) const { return qs && i >= 0 && i < (int)qs->size() ? (*qs)[i] : nullptr; }
	std::shared_ptr<Node> cur() const { return at(quiz ? quiz->cur : 0); }
};

// The questions behind a Java question set (under gQ).
Sel sel(JNIEnv* env, jobject thiz) {
	Sel s;
	s.keep = peer(env, thiz);
	s.quiz = dynamic_cast<Quiz*>(s.keep.get());
	if (auto r = dynamic_cast<Req*>(s.keep.get())) s.qs = &r->items;
	else if (auto n = dynamic_cast<Node*>(s.keep.get())) s.qs = &n->kids;
	return s;
}

// The wrong-question marks of a practised copy go to the exercise's status.
void syncMarks(const Sel& s, const Node& q) {
	if (!s.quiz || !s.quiz->status) return;
	for (auto& o : s.quiz->status->qs)
		if (o.get() != &q && o->get("id") == q.get("id"))
			for (const char* k : {"wrong", "right", "wrongtime"})
				if (q.f.count(k)) o->f[k] = q.get(k);
}

void newQuiz(JNIEnv* env, jobject thiz, jobject weak, Quiz::Kind kind) {
	refreshConfig(env);
	auto q = std::make_shared<Quiz>();
	q->kind = kind;
	initReq(env, thiz, weak, q);
}

// Loads the questions from the server on a worker thread and reports CB_DATA.
// prepare runs under gQ with the answer and returns the questions to show.
void loadQuiz(std::shared_ptr<Quiz> q, const std::string& action, std::function<Questions(const J&)> prepare) {
	std::string id = q->id;
	runAsync(q, [q, action, id, prepare](JNIEnv* env, int g) {
		J j;
		int rc = gOffline ? ENotSupportOffline : api(action, Params{{"id", id}}, j);
		if (g != q->gen.load()) return;
		if (rc == ESuccess) {
			QLock l(gQ);
			q->items = prepare(j);
			q->cur = 0;
			q->refresh = true;
			if (q->items.empty()) rc = ENothing;
		}
		q->post(env, g, CB_DATA, rc, 0);
	});
}

int countMarked(const std::string& id, const char* key) {
	QLock l(gQ);
	int n = 0;
	for (auto& q : exStatus(id)->qs)
		if (on(*q, key)) n++;
	return n;
}
}  // namespace

// The list row shows the progress this device keeps for the exercise, once it has one.
static void overlayExercise(Node& row) {
	QLock l(gQ);
	auto st = exStatus(row.get("id"));
	if (st->qs.empty()) return;
	int done = 0, right = 0, wrong = 0;
	for (auto& q : st->qs) {
		done += complete(*q);
		right += on(*q, "right");
		wrong += on(*q, "wrong");
	}
	row.f["questioncount"] = std::to_string(st->qs.size());
	row.f["usercompletecount"] = std::to_string(done);
	row.f["uncompletecount"] = std::to_string(st->qs.size() - done);
	row.f["curindex"] = std::to_string(st->cur);
	row.f["rightcount"] = std::to_string(right);
	row.f["wrongcount"] = std::to_string(wrong);
}

// ================= CMQuestionhandler =================
JF(void, CMQuestionhandler, nativeConstructor), jobject weak) { newQuiz(env, thiz, weak, Quiz::PLAIN); }
JF(void, CMQuestionhandler, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, CMQuestionhandler, nativeSetListener), jobject, jobject) {}
REQ_CANCEL(CMQuestionhandler, Cancel)
JF(jboolean, CMQuestionhandler, IsRunning)) { auto r = peerAs<Req>(env, thiz); return r && r->running ? JNI_TRUE : JNI_FALSE; }
JF(jboolean, CMQuestionhandler, IsRefresh)) {
	QLock l(gQ);
	auto r = peerAs<Req>(env, thiz);
	return !r || r->refresh ? JNI_TRUE : JNI_FALSE;
}
JF(jint, CMQuestionhandler, GetItemCount)) {
	QLock l(gQ);
	Sel s = sel(env, thiz);
	return s.qs ? (jint)s.qs->size() : 0;
}
static jboolean copyQuestion(JNIEnv* env, jobject thiz, jint i, jobject item) {
	QLock l(gQ);
	auto q = sel(env, thiz).at(i);
	auto n = peerAs<Node>(env, item);
	if (!q || !n) return JNI_FALSE;
	n->copyFrom(*q);
	return JNI_TRUE;
}
JF(jboolean, CMQuestionhandler, GetItem), jint i, jobject question) { return copyQuestion(env, thiz, i, question); }
JF(jboolean, CMQuestionhandler, GetQuestionItem), jint i, jobject item) { return copyQuestion(env, thiz, i, item); }
JF(jint, CMQuestionhandler, GetItemOptionCount)) {
	QLock l(gQ);
	auto q = sel(env, thiz).cur();
	return q ? (jint)q->kids.size() : 0;
}
JF(jboolean, CMQuestionhandler, GetItemOption), jint i, jobject option) {
	QLock l(gQ);
	auto q = sel(env, thiz).cur();
	auto n = peerAs<Node>(env, option);
	if (!q || !n || i < 0 || i >= (jint)q->kids.size()) return JNI_FALSE;
	n->copyFrom(*q->kids[i]);
	return JNI_TRUE;
}
JF(void, CMQuestionhandler, SetCurIndex), jint i) {
	QLock l(gQ);
	Sel s = sel(env, thiz);
	if (s.quiz && s.at(i)) s.quiz->cur = i;
}
JF(jint, CMQuestionhandler, GetCurIndex)) {
	QLock l(gQ);
	Sel s = sel(env, thiz);
	return s.quiz ? s.quiz->cur : 0;
}
JF(jboolean, CMQuestionhandler, isFirst)) {
	QLock l(gQ);
	Sel s = sel(env, thiz);
	return !s.quiz || s.quiz->cur <= 0 ? JNI_TRUE : JNI_FALSE;
}
JF(jboolean, CMQuestionhandler, isLast)) {
	QLock l(gQ);
	Sel s = sel(env, thiz);
	return !s.quiz || s.quiz->cur + 1 >= (int)s.qs->size() ? JNI_TRUE : JNI_FALSE;
}
JF(jboolean, CMQuestionhandler, IsQuestionComplete), jint i) {
	QLock l(gQ);
	auto q = sel(env, thiz).at(i);
	return q && complete(*q) ? JNI_TRUE : JNI_FALSE;
}
JF(jint, CMQuestionhandler, GetDoneCount)) {
	QLock l(gQ);
	Sel s = sel(env, thiz);
	int n = 0;
	if (s.qs)
		for (auto& q : *s.qs) n += complete(*q);
	return n;
}
// Option i of the current question chosen (isCurrent) or not; a single choice or true/false
// question keeps one option.
JF(void, CMQuestionhandler, SetAnswer__IZ), jint i, jboolean isCurrent) {
	QLock l(gQ);
	auto q = sel(env, thiz).cur();
	if (!q || i < 0 || i >= (jint)q->kids.size()) return;
	for (size_t k = 0; k < q->kids.size(); k++)
		if ((jint)k == i) q->kids[k]->f["check"] = isCurrent ? "1" : "0";
		else if (isCurrent && q->geti("type") != 2) q->kids[k]->f["check"] = "0";
	q->f["answer"] = letters(*q, "check");
}
JF(void, CMQuestionhandler, SetAnswer__Ljava_lang_String_2), jstring text) {
	QLock l(gQ);
	auto q = sel(env, thiz).cur();
	if (q) q->f["answer"] = cstr(env, text);
}
JF(void, CMQuestionhandler, SetIsChecked), jboolean b) {
	QLock l(gQ);
	auto q = sel(env, thiz).cur();
	if (q) q->f["checked"] = b ? "1" : "0";
}
JF(void, CMQuestionhandler, SetExerciseAnswer), jboolean b) {
	QLock l(gQ);
	auto q = sel(env, thiz).cur();
	if (q) q->f["exercise"] = b ? "1" : "0";
}
JF(void, CMQuestionhandler, setRight)) {
	QLock l(gQ);
	Sel s = sel(env, thiz);
	auto q = s.cur();
	if (!q) return;
	q->f["right"] = "1";
	syncMarks(s, *q);
}
// An exam in progress keeps its answers and place until it is committed; an exercise its status.
JF(jboolean, CMQuestionhandler, SaveStatus)) {
	QLock l(gQ);
	Sel s = sel(env, thiz);
	if (!s.quiz || s.quiz->id.empty()) return JNI_FALSE;
	if (s.quiz->kind == Quiz::EXERCISE && s.quiz->status)
		return saveQuestions(paperFile("exercise", s.quiz->id), s.quiz->status->qs, s.quiz->status->cur) ? JNI_TRUE : JNI_FALSE;
	if (s.quiz->kind != Quiz::EXAM || s.quiz->review || s.quiz->committed || s.qs->empty()) return JNI_FALSE;
	return saveQuestions(paperFile("exam", s.quiz->id), *s.qs, s.quiz->cur) ? JNI_TRUE : JNI_FALSE;
}

// ================= CMWrongQuestion =================
JF(void, CMWrongQuestion, nativeConstructor)) { newQuiz(env, thiz, nullptr, Quiz::PLAIN); }
JF(void, CMWrongQuestion, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(jstring, CMWrongQuestion, GetRightAnswer)) {
	QLock l(gQ);
	auto q = sel(env, thiz).cur();
	return jstr(env, q ? q->get("rightanswer") : "");
}
JF(jboolean, CMWrongQuestion, isOptionAnswerRight__I), jint i) {
	QLock l(gQ);
	auto q = sel(env, thiz).at(i);
	return q && answerRight(*q) ? JNI_TRUE : JNI_FALSE;
}
JF(jboolean, CMWrongQuestion, isOptionAnswerRight__)) {
	QLock l(gQ);
	auto q = sel(env, thiz).cur();
	return q && answerRight(*q) ? JNI_TRUE : JNI_FALSE;
}
JF(jboolean, CMWrongQuestion, isWrong)) {
	QLock l(gQ);
	auto q = sel(env, thiz).cur();
	return q && on(*q, "wrong") ? JNI_TRUE : JNI_FALSE;
}
JF(void, CMWrongQuestion, SetWrong), jboolean b) {
	QLock l(gQ);
	Sel s = sel(env, thiz);
	auto q = s.cur();
	if (!q) return;
	q->f["wrong"] = b ? "1" : "0";
	if (b) q->f["right"] = "0";
	syncMarks(s, *q);
}
JF(jboolean, CMWrongQuestion, UpdateWrongTime), jint t) {
	QLock l(gQ);
	Sel s = sel(env, thiz);
	auto q = s.cur();
	if (!q) return JNI_FALSE;
	q->f["wrongtime"] = std::to_string(t);
	syncMarks(s, *q);
	return JNI_TRUE;
}
// The exercise's wrong questions, to practise again: fresh copies that remember the answer
// given. They are there at once (reported as loaded data).
JF(void, CMWrongQuestion, GetWrongQuestion), jstring jid) {
	std::string id = cstr(env, jid);
	auto q = peerAs<Quiz>(env, thiz);
	if (!q) return;
	int rc;
	{
		QLock l(gQ);
		q->id = id;
		q->kind = Quiz::EXERCISE;
		q->status = exStatus(id);
		q->items.clear();
		for (auto& o : q->status->qs) {
			if (!on(*o, "wrong")) continue;
			auto c = clone(*o);
			c->f["myanswer"] = o->get("answer");
			c->f["answer"] = "";
			c->f["checked"] = "0";
			for (auto& k : c->kids) {
				k->f["myanswer"] = k->get("check");
				k->f["check"] = "0";
			}
			q->items.push_back(c);
		}
		q->cur = 0;
		q->refresh = true;
		rc = q->items.empty() ? ENothing : ESuccess;
	}
	q->post(env, q->gen.load(), CB_DATA, rc, 0);
}
// Restart: the answers go, the wrong questions stay.
JF(jboolean, CMWrongQuestion, ClearAnswer)) {
	QLock l(gQ);
	Sel s = sel(env, thiz);
	if (!s.quiz || !s.qs) return JNI_FALSE;
	for (auto& q : *s.qs) {
		for (const char* k : {"answer", "checked", "right", "exercise"}) q->f.erase(k);
		for (auto& o : q->kids) o->f.erase("check");
	}
	s.quiz->cur = 0;
	if (s.quiz->kind == Quiz::EXERCISE && s.quiz->status) {
		s.quiz->status->cur = 0;
		return saveQuestions(paperFile("exercise", s.quiz->id), s.quiz->status->qs, 0) ? JNI_TRUE : JNI_FALSE;
	}
	return JNI_TRUE;
}
// Hands the exam's answers in; the server scores them. Reports CB_REQUEST.
JF(void, CMWrongQuestion, Commit)) {
	auto q = peerAs<Quiz>(env, thiz);
	if (!q) return;
	std::string answers = "{";
	{
		QLock l(gQ);
		for (auto& x : q->items)
			if (complete(*x)) answers += (answers.size() > 1 ? "," : "") + quote(x->get("id")) + ":" + quote(x->get("answer"));
	}
	answers += "}";
	bool exam = q->kind == Quiz::EXAM && !q->review && !q->committed;
	std::string id = q->id;
	runAsync(q, [q, exam, id, answers](JNIEnv* env, int g) {
		J j;
		int rc = !exam ? EParams : gOffline ? ENotSupportOffline : api("exam_commit", Params{{"id", id}, {"answers", answers}}, j);
		if (rc == ESuccess) {
			QLock l(gQ);
			q->committed = true;
			remove(paperFile("exam", id).c_str());
		}
		q->post(env, g, CB_REQUEST, rc, 0);
	});
}
// Keeps the exercise's status here and tells the server how far the user got.
static void saveExercise(JNIEnv* env, jobject thiz) {
	QLock l(gQ);
	Sel s = sel(env, thiz);
	if (!s.quiz || !s.quiz->status || s.quiz->id.empty()) return;
	auto st = s.quiz->status;
	if (s.quiz->items == st->qs) st->cur = s.quiz->cur;
	saveQuestions(paperFile("exercise", s.quiz->id), st->qs, st->cur);
	int done = 0;
	for (auto& q : st->qs) done += complete(*q);
	Params p{{"id", s.quiz->id}, {"done", std::to_string(done)}, {"curindex", std::to_string(st->cur)}};
	if (!gOffline)
		std::thread([p]() {
			J j;
			api("exercise_save", p, j);
		}).detach();
}
JF(void, CMWrongQuestion, SaveExerciseStatus)) { saveExercise(env, thiz); }
JF(void, CMWrongQuestion, SaveWrongStatus)) {
	QLock l(gQ);
	Sel s = sel(env, thiz);
	if (s.quiz && s.quiz->status && !s.quiz->id.empty())
		saveQuestions(paperFile("exercise", s.quiz->id), s.quiz->status->qs, s.quiz->status->cur);
}

// ================= CMExam =================
JF(void, CMExam, nativeConstructor), jobject weak) { newQuiz(env, thiz, weak, Quiz::EXAM); }
JF(void, CMExam, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, CMExam, nativeSetListener), jobject, jobject) {}
// The paper to take, with the answers kept from an earlier visit of the same attempt.
JF(void, CMExam, StartExam), jstring jid, jboolean) {
	auto q = peerAs<Quiz>(env, thiz);
	if (!q) return;
	q->id = cstr(env, jid);
	q->review = q->committed = false;
	std::string file = paperFile("exam", q->id);
	loadQuiz(q, "exam_start", [file](const J& j) {
		Questions qs = parseQuestions(j), saved;
		if (loadQuestions(file, saved, nullptr)) mergeSaved(qs, saved);
		return qs;
	});
}
// The committed paper with the user's answers and the right ones.
JF(void, CMExam, ViewExamQuestion), jstring jid, jboolean) {
	auto q = peerAs<Quiz>(env, thiz);
	if (!q) return;
	q->id = cstr(env, jid);
	q->review = true;
	loadQuiz(q, "exam_review", [](const J& j) {
		Questions qs = parseQuestions(j);
		for (auto& x : qs) {
			x->f["answer"] = x->get("myanswer");
			if (isChoice(*x))
				for (size_t i = 0; i < x->kids.size(); i++)
					x->kids[i]->f["myanswer"] = x->get("myanswer").find((char)('A' + i)) != std::string::npos ? "1" : "0";
		}
		return qs;
	});
}

// ================= CMExercise =================
JF(void, CMExercise, nativeConstructor), jobject weak) { newQuiz(env, thiz, weak, Quiz::EXERCISE); }
JF(void, CMExercise, nativeDestructor)) { cancelReq(peerAs<Req>(env, thiz)); destroyPeer(env, thiz); }
JF(void, CMExercise, nativeSetListener), jobject, jobject) {}
JF(jint, CMExercise, GetRightCountExcise), jstring id) { return countMarked(cstr(env, id), "right"); }
JF(jint, CMExercise, GetWrongCountExcise), jstring id) { return countMarked(cstr(env, id), "wrong"); }
// The exercise's questions with their right answers, and what the user did with them before
// (offline: the ones kept here).
JF(void, CMExercise, GetExerciseQuestion), jstring jid) {
	auto q = peerAs<Quiz>(env, thiz);
	if (!q) return;
	{
		QLock l(gQ);
		q->id = cstr(env, jid);
		q->status = exStatus(q->id);
	}
	auto st = q->status;
	if (gOffline) {
		int rc;
		{
			QLock l(gQ);
			q->items = st->qs;
			q->refresh = true;
			rc = st->qs.empty() ? ENotSupportOffline : ESuccess;
		}
		q->post(env, q->gen.load(), CB_DATA, rc, 0);
		return;
	}
	loadQuiz(q, "exercise_questions", [st](const J& j) {
		Questions qs = parseQuestions(j);
		mergeSaved(qs, st->qs);
		st->qs = qs;
		return qs;
	});
}

// ================= items =================
NODE_CTOR(TQuestion)
NODE_CTOR(TQuestionItem)
NODE_GETB(TQuestionItem, GetQuestionItemChecked, "checked")
NODE_GETB(TQuestionItem, GetsChecked, "checked")
NODE_GET(TQuestionItem, GetDescription, "description")
NODE_GET(TQuestionItem, GetAnswer, "answer")
NODE_GET(TQuestionItem, GetQuestion, "question")
NODE_GET(TQuestionItem, GetRightAnswer, "rightanswer")
NODE_GETB(TQuestionItem, GetsWrong, "wrong")
NODE_GET(TQuestionItem, GetMyAnswer, "myanswer")
NODE_GETI(TQuestionItem, GetType, "type")
NODE_CTOR(TOption)
NODE_GET(TOption, GetText, "text")
NODE_GETB(TOption, GetCheck, "check")
NODE_GETB(TOption, GetMyAnswer, "myanswer")
