// Natives of the exam centre's lists: CMExamList (the user's exams) and CMExerciseList
// (the enterprise's exercises with the user's progress), cached for offline use.
#include "core.h"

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

// Refresh: the row with the pattern's id takes the pattern's fields (e.g. after an exam was taken).
static jboolean refreshRow(JNIEnv* env, jobject thiz, jobject pattern) {
	auto r = peerAs<Req>(env, thiz);
	auto n = peerAs<Node>(env, pattern);
	if (!r || !n) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	for (auto& row : r->items)
		if (row->get("id") == n->get("id")) {
			n->copyFrom(*row);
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
JF(jboolean, CMExamList, Refresh), jobject pattern) { return refreshRow(env, thiz, pattern); }

// ================= CMExerciseList =================
REQ_CTOR(CMExerciseList)
JF(void, CMExerciseList, nativeSetListener), jobject) {}
REQ_LIST_CONTROL(CMExerciseList)
REQ_COUNT(CMExerciseList)
REQ_GETITEM(CMExerciseList)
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
JF(jboolean, CMExerciseList, Refresh), jobject pattern) { return refreshRow(env, thiz, pattern); }

// ================= CMExercise (made by the intro page of every kind, surveys too) =================
REQ_CTOR(CMExercise)

// ================= CMQuestionhandler (questions), TQuestionItem, TOption =================
// The questions are the handler's items (a CMChallengeExamItem page's questions, for one); each
// question's kids are its options.
JF(jint, CMQuestionhandler, GetItemCount)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return 0;
	std::lock_guard<std::mutex> l(r->m);
	return (jint)r->items.size();
}
JF(jboolean, CMQuestionhandler, GetQuestionItem), jint i, jobject item) {
	auto r = peerAs<Req>(env, thiz);
	auto n = peerAs<Node>(env, item);
	if (!r || !n) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	if (i < 0 || i >= (jint)r->items.size()) return JNI_FALSE;
	n->copyFrom(*r->items[i]);
	return JNI_TRUE;
}
NODE_CTOR(TQuestionItem)
NODE_GETI(TQuestionItem, GetType, "type")
NODE_GET(TQuestionItem, GetQuestion, "question")
NODE_CTOR(TOption)
NODE_GET(TOption, GetText, "text")
NODE_GETB(TOption, GetCheck, "check")
