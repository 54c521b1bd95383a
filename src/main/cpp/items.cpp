// Natives of the item classes the lists fill: TBrowserItem and its TClassItem/TCoursewareItem,
// TExamListItem, TExerciseListItem, TNewContentItem, TSurveyListItem and CMItem's setters.
// Each field is the server row's key of the same name in lower case (GetPubdate -> "pubdate").
#include "content.h"

using namespace mlp;

// The item's listeners stay on the Java side; its events go through TBrowserItem's callback
// (TClassItem and TCoursewareItem have none of their own), with the weak reference it was made with.
static void newBItem(JNIEnv* env, jobject thiz, jobject weak) {
	auto n = std::make_shared<BItem>();
	n->req = std::make_shared<Req>();
	jclass c = env->FindClass("com/soldenor/mlplayer/business/TBrowserItem");
	if (c) {
		n->req->cls = (jclass)env->NewGlobalRef(c);
		n->req->cb = env->GetStaticMethodID(c, "callback", "(Ljava/lang/Object;III)V");
		env->DeleteLocalRef(c);
	}
	env->ExceptionClear();
	if (weak) n->req->weak = env->NewGlobalRef(weak);
	setPeer(env, thiz, n);
}
#define BITEM_CTOR(cls) \
	JF(void, cls, nativeConstructor), jobject weak) { newBItem(env, thiz, weak); } \
	JF(void, cls, nativeDestructor)) { destroyPeer(env, thiz); }
BITEM_CTOR(TBrowserItem)
BITEM_CTOR(TClassItem)
BITEM_CTOR(TCoursewareItem)
JF(void, TBrowserItem, nativeSetListener), jobject, jobject) {}
JF(void, TClassItem, nativeSetListener), jobject, jobject) {}
JF(void, TCoursewareItem, nativeSetListener), jobject, jobject) {}
NODE_CTOR(TExamListItem)
NODE_CTOR(TExerciseListItem)
NODE_CTOR(TNewContentItem)
NODE_CTOR(TSurveyListItem)

// ================= TBrowserItem =================
NODE_GET(TBrowserItem, GetID, "id")
NODE_GET(TBrowserItem, GetTitle, "title")
NODE_GET(TBrowserItem, GetBrief, "brief")
NODE_GET(TBrowserItem, GetImage, "image")
NODE_GET(TBrowserItem, GetMarkTitle, "marktitle")
NODE_GET(TBrowserItem, GetMarkPicUrl, "markpicurl")
NODE_GET(TBrowserItem, GetDescription, "description")
NODE_GET(TBrowserItem, GetPubdate, "pubdate")
NODE_GET(TBrowserItem, GetTag, "tag")
NODE_GET(TBrowserItem, GetType, "type")
NODE_GET(TBrowserItem, GetFlag, "flag")
NODE_GET(TBrowserItem, GetLargeimage, "largeimage")
NODE_GET(TBrowserItem, GetApplyID, "applyid")
NODE_GET(TBrowserItem, GetFavoritedate, "favoritedate")
NODE_GETB(TBrowserItem, GetEnabledownload, "enabledownload")
NODE_GETB(TBrowserItem, GetEnablecomment, "enablecomment")
NODE_GETB(TBrowserItem, GetEnablerating, "enablerating")
NODE_GETB(TBrowserItem, GetIsHeadItem, "isheaditem")
NODE_GETB(TBrowserItem, GetMyCompany, "mycompany")
NODE_GETB(TBrowserItem, GetIsRated, "israted")
NODE_GET(TBrowserItem, GetMarkID, "markid")
NODE_GET(TBrowserItem, GetThumbs, "thumbs")
NODE_GET(TBrowserItem, GetUrl, "url")
NODE_GETI(TBrowserItem, GetPV, "pv")
NODE_GETI(TBrowserItem, GetVC, "vc")
NODE_GETI(TBrowserItem, GetCommentcount, "commentcount")
NODE_GETI(TBrowserItem, GetCoursewarecount, "coursewarecount")
NODE_GETI(TBrowserItem, GetClickNumber, "clicknumber")
NODE_GETI(TBrowserItem, GetModel, "model")
NODE_SET(TBrowserItem, SetID, "id")
NODE_SET(TBrowserItem, SetTitle, "title")
NODE_SET(TBrowserItem, SetBrief, "brief")
NODE_SET(TBrowserItem, SetImage, "image")
NODE_SET(TBrowserItem, SetMarkTitle, "marktitle")
NODE_SET(TBrowserItem, SetMarkPicUrl, "markpicurl")
NODE_SET(TBrowserItem, SetDescription, "description")
NODE_SET(TBrowserItem, SetPubdate, "pubdate")
NODE_SET(TBrowserItem, SetTag, "tag")
NODE_SET(TBrowserItem, SetType, "type")
NODE_SET(TBrowserItem, SetFlag, "flag")
NODE_SET(TBrowserItem, SetLargeimage, "largeimage")
NODE_SET(TBrowserItem, SetApplyID, "applyid")
NODE_SET(TBrowserItem, SetFavoritedate, "favoritedate")
NODE_SETB(TBrowserItem, SetEnabledownload, "enabledownload")
NODE_SETB(TBrowserItem, SetEnablecomment, "enablecomment")
NODE_SETB(TBrowserItem, SetEnablerating, "enablerating")
NODE_SETB(TBrowserItem, SetIsHeadItem, "isheaditem")
NODE_SETB(TBrowserItem, SetMyCompany, "mycompany")
NODE_SETB(TBrowserItem, SetIsRated, "israted")
NODE_SET(TBrowserItem, SetMarkID, "markid")
NODE_SET(TBrowserItem, SetThumbs, "thumbs")
NODE_SET(TBrowserItem, SetUrl, "url")
NODE_SETI(TBrowserItem, SetPV, "pv")
NODE_SETI(TBrowserItem, SetVC, "vc")
NODE_SETI(TBrowserItem, SetCommentcount, "commentcount")
NODE_SETI(TBrowserItem, SetCoursewarecount, "coursewarecount")
NODE_SETI(TBrowserItem, SetClickNumber, "clicknumber")
NODE_SETI(TBrowserItem, SetModel, "model")

// ================= TClassItem =================
NODE_GET(TClassItem, GetSpecialtopic, "specialtopic")
NODE_GETI(TClassItem, GetStudyprogress, "studyprogress")
NODE_GETI(TClassItem, GetStudyduration, "studyduration")
NODE_GET(TClassItem, GetCredit, "credit")
NODE_GET(TClassItem, GetExerciseID, "exerciseid")
NODE_GET(TClassItem, GetLaststudydate, "laststudydate")
NODE_GET(TClassItem, GetAvgstar, "avgstar")
NODE_GETI(TClassItem, GetCommonStar, "commonstar")
NODE_GETI(TClassItem, GetMyStar, "mystar")
NODE_GET(TClassItem, GetTotalStar, "totalstar")
NODE_SET(TClassItem, SetSpecialtopic, "specialtopic")
NODE_SETI(TClassItem, SetStudyprogress, "studyprogress")
NODE_SETI(TClassItem, SetStudyduration, "studyduration")
NODE_SET(TClassItem, SetCredit, "credit")
NODE_SET(TClassItem, SetExerciseID, "exerciseid")
NODE_SET(TClassItem, SetLaststudydate, "laststudydate")
NODE_SET(TClassItem, SetAvgstar, "avgstar")
NODE_SETI(TClassItem, SetCommonStar, "commonstar")
NODE_SETI(TClassItem, SetMyStar, "mystar")
NODE_SET(TClassItem, SetTotalStar, "totalstar")

// ================= TCoursewareItem =================
NODE_GETI(TCoursewareItem, GetCheckStatus, "checkstatus")
NODE_GETB(TCoursewareItem, GetDecompressed, "decompressed")
NODE_GET(TCoursewareItem, GetDownloadUrl, "downloadurl")
NODE_GET(TCoursewareItem, GetEntryFilePath, "entryfilepath")
NODE_GETB(TCoursewareItem, GetIsLearned, "islearned")
NODE_GET(TCoursewareItem, GetLocalFilePath, "localfilepath")
NODE_GET(TCoursewareItem, GetOrientation, "orientation")
NODE_GET(TCoursewareItem, GetSetID, "setid")
NODE_SETI(TCoursewareItem, SetCheckStatus, "checkstatus")
NODE_SETB(TCoursewareItem, SetDecompressed, "decompressed")
NODE_SET(TCoursewareItem, SetDownloadUrl, "downloadurl")
NODE_SET(TCoursewareItem, SetEntryFilePath, "entryfilepath")
NODE_SETB(TCoursewareItem, SetIsLearned, "islearned")
NODE_SET(TCoursewareItem, SetLocalFilePath, "localfilepath")
NODE_SET(TCoursewareItem, SetOrientation, "orientation")
NODE_SET(TCoursewareItem, SetSetID, "setid")

// ================= TExamListItem =================
NODE_GET(TExamListItem, GetCategory, "category")
NODE_GET(TExamListItem, GetCompletetime, "completetime")
NODE_GETI(TExamListItem, GetCurrIndex, "currindex")
NODE_GET(TExamListItem, GetDesc, "desc")
NODE_GETI(TExamListItem, GetDuration, "duration")
NODE_GET(TExamListItem, GetFullmark, "fullmark")
NODE_GET(TExamListItem, GetID, "id")
NODE_GETB(TExamListItem, GetIsComplete, "iscomplete")
NODE_GETB(TExamListItem, GetIsFromzx, "isfromzx")
NODE_GETI(TExamListItem, GetPassmark, "passmark")
NODE_GET(TExamListItem, GetPubdate, "pubdate")
NODE_GETI(TExamListItem, GetQuestioncount, "questioncount")
NODE_GETI(TExamListItem, GetRanking, "ranking")
NODE_GET(TExamListItem, GetRankurl, "rankurl")
NODE_GETI(TExamListItem, GetRemainTime, "remaintime")
NODE_GETI(TExamListItem, GetRequirecount, "requirecount")
NODE_GET(TExamListItem, GetTestscores, "testscores")
NODE_GET(TExamListItem, GetTitle, "title")
NODE_GETI(TExamListItem, GetUncompletecount, "uncompletecount")
NODE_GETI(TExamListItem, GetUsercompletecount, "usercompletecount")
NODE_GETB(TExamListItem, GetViewAnswer, "viewanswer")
NODE_SET(TExamListItem, SetCategory, "category")
NODE_SET(TExamListItem, SetCompletetime, "completetime")
NODE_SETI(TExamListItem, SetCurrIndex, "currindex")
NODE_SET(TExamListItem, SetDesc, "desc")
NODE_SETI(TExamListItem, SetDuration, "duration")
NODE_SET(TExamListItem, SetFullmark, "fullmark")
NODE_SET(TExamListItem, SetID, "id")
NODE_SETB(TExamListItem, SetIsComplete, "iscomplete")
NODE_SETB(TExamListItem, SetIsFromzx, "isfromzx")
NODE_SETI(TExamListItem, SetPassmark, "passmark")
NODE_SET(TExamListItem, SetPubdate, "pubdate")
NODE_SETI(TExamListItem, SetQuestioncount, "questioncount")
NODE_SETI(TExamListItem, SetRanking, "ranking")
NODE_SET(TExamListItem, SetRankurl, "rankurl")
NODE_SETI(TExamListItem, SetRemainTime, "remaintime")
NODE_SETI(TExamListItem, SetRequirecount, "requirecount")
NODE_SET(TExamListItem, SetTestscores, "testscores")
NODE_SET(TExamListItem, SetTitle, "title")
NODE_SETI(TExamListItem, SetUncompletecount, "uncompletecount")
NODE_SETI(TExamListItem, SetUsercompletecount, "usercompletecount")
NODE_SETB(TExamListItem, SetViewAnswer, "viewanswer")

// ================= TExerciseListItem =================
NODE_GET(TExerciseListItem, GetCategory, "category")
NODE_GETI(TExerciseListItem, GetCurIndex, "curindex")
NODE_GET(TExerciseListItem, GetDesc, "desc")
NODE_GET(TExerciseListItem, GetExerciseListItemCategory, "exerciselistitemcategory")
NODE_GET(TExerciseListItem, GetExerciseListItemDesc, "exerciselistitemdesc")
NODE_GET(TExerciseListItem, GetExerciseListItemID, "exerciselistitemid")
NODE_GET(TExerciseListItem, GetExerciseListItemPubdate, "exerciselistitempubdate")
NODE_GET(TExerciseListItem, GetExerciseListItemTitle, "exerciselistitemtitle")
NODE_GET(TExerciseListItem, GetID, "id")
NODE_GET(TExerciseListItem, GetPubdate, "pubdate")
NODE_GETI(TExerciseListItem, GetQuestioncount, "questioncount")
NODE_GETI(TExerciseListItem, GetRightCount, "rightcount")
NODE_GET(TExerciseListItem, GetTitle, "title")
NODE_GET(TExerciseListItem, GetTrainID, "trainid")
NODE_GETI(TExerciseListItem, GetUncompletecount, "uncompletecount")
NODE_GETI(TExerciseListItem, GetUsercompletecount, "usercompletecount")
NODE_GETI(TExerciseListItem, GetWrongCount, "wrongcount")
NODE_SET(TExerciseListItem, SetCategory, "category")
NODE_SETI(TExerciseListItem, SetCurIndex, "curindex")
NODE_SET(TExerciseListItem, SetDesc, "desc")
NODE_SET(TExerciseListItem, SetID, "id")
NODE_SET(TExerciseListItem, SetPubdate, "pubdate")
NODE_SETI(TExerciseListItem, SetQuestioncount, "questioncount")
NODE_SETI(TExerciseListItem, SetRightCount, "rightcount")
NODE_SET(TExerciseListItem, SetTitle, "title")
NODE_SET(TExerciseListItem, SetTrainID, "trainid")
NODE_SETI(TExerciseListItem, SetUncompletecount, "uncompletecount")
NODE_SETI(TExerciseListItem, SetUsercompletecount, "usercompletecount")
NODE_SETI(TExerciseListItem, SetWrongCount, "wrongcount")

// ================= TNewContentItem =================
NODE_GET(TNewContentItem, GetDescription, "description")
NODE_GETI(TNewContentItem, GetModel, "model")
NODE_GET(TNewContentItem, GetTitle, "title")
NODE_GET(TNewContentItem, GetType, "type")
NODE_SET(TNewContentItem, SetDescription, "description")
NODE_SETI(TNewContentItem, SetModel, "model")
NODE_SET(TNewContentItem, SetTitle, "title")
NODE_SET(TNewContentItem, SetType, "type")

// ================= TSurveyListItem =================
NODE_GETI(TSurveyListItem, GetInvitecount, "invitecount")
NODE_GETI(TSurveyListItem, GetCompletecount, "completecount")
NODE_GET(TSurveyListItem, GetDesc, "desc")
NODE_GET(TSurveyListItem, GetID, "id")
NODE_GET(TSurveyListItem, GetTitle, "title")
NODE_GET(TSurveyListItem, GetExpiredate, "expiredate")
NODE_SETI(TSurveyListItem, SetInvitecount, "invitecount")
NODE_SETI(TSurveyListItem, SetCompletecount, "completecount")
NODE_SET(TSurveyListItem, SetDesc, "desc")
NODE_SET(TSurveyListItem, SetID, "id")
NODE_SET(TSurveyListItem, SetTitle, "title")
NODE_SET(TSurveyListItem, SetExpiredate, "expiredate")

// ================= CMItem =================
NODE_SET(CMItem, SetID, "id")
NODE_SET(CMItem, SetFlag, "flag")
NODE_SET(CMItem, SetImage, "image")
NODE_SET(CMItem, SetTitle, "title")
NODE_SET(CMItem, SetUrl, "url")
NODE_SET(CMItem, SetEnablecomment, "enablecomment")
NODE_SET(CMItem, SetCommentcount, "commentcount")
NODE_GET(CMItem, GetEnablerating, "enablerating")
NODE_SET(CMItem, SetEnablerating, "enablerating")
NODE_SET(CMItem, SetApplyID, "applyid")
NODE_GET(CMItem, GetEnabledownload, "enabledownload")
NODE_SET(CMItem, SetEnabledownload, "enabledownload")
NODE_SET(CMItem, SetDesc, "desc")
NODE_GET(CMItem, GetPubdate, "pubdate")
NODE_SET(CMItem, SetPubdate, "pubdate")
NODE_SET(CMItem, SetType, "type")

// Refresh reads the content's latest known state into the item (a like, a comment, a view counted
// since the row was loaded); Update writes the item's fields as that state.
JF(jboolean, TBrowserItem, Refresh)) {
	auto n = peerAs<Node>(env, thiz);
	if (!n || n->get("id").empty()) return JNI_FALSE;
	recall(*n);
	return JNI_TRUE;
}
JF(jboolean, TBrowserItem, Update)) {
	auto n = peerAs<Node>(env, thiz);
	if (!n || n->get("id").empty()) return JNI_FALSE;
	remember(*n);
	return JNI_TRUE;
}
// Copies the other item's fields into this one and returns this one.
static jobject copyItem(JNIEnv* env, jobject thiz, jobject from) {
	auto n = peerAs<Node>(env, thiz);
	auto o = peerAs<Node>(env, from);
	if (n && o && n != o) n->copyFrom(*o);
	return env->NewLocalRef(thiz);
}
JF(jobject, TBrowserItem, CopyFromTBrowserItem), jobject from) { return copyItem(env, thiz, from); }
JF(jobject, TClassItem, CopyFromTBrowserItem), jobject from) { return copyItem(env, thiz, from); }

// A comment on the item: the update listener hears the result (code 2).
JF(jboolean, TBrowserItem, SendComment), jstring text, jboolean) {
	auto n = peerAs<BItem>(env, thiz);
	if (!n || n->get("id").empty()) return JNI_FALSE;
	// a courseware's comment is on its course (setid), narrowed to the courseware
	std::string id = n->get("id"), set = n->get("setid"), flag = n->get("flag"), t = cstr(env, text);
	int count = n->geti("commentcount");
	auto r = n->req;
	runAction(env, r, [r, id, set, flag, t, count](JNIEnv* env, int g) {
		J j;
		Params p = set.empty() ? Params{{"flag", flag}, {"id", id}, {"cw", ""}, {"text", t}}
			: Params{{"flag", flag}, {"id", set}, {"cw", id}, {"text", t}};
		int rc = api("comment", p, j);
		if (rc == ESuccess) rememberField(id, "commentcount", std::to_string(count + 1));
		r->post(env, g, CB_DATA, rc, 0);
	});
	return JNI_TRUE;
}
// A like of the item: the rating listener hears OnRating(new like count, result).
JF(jboolean, TBrowserItem, RatingCourseinfo)) {
	auto n = peerAs<BItem>(env, thiz);
	if (!n || n->get("id").empty()) return JNI_FALSE;
	like(env, n->req, n->get("id"));
	return JNI_TRUE;
}
