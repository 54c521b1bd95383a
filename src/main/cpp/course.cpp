// Natives of a course and what is said and shared about it: CMCourseInfo (the course with its
// courseware, star rating), CMComment/TCommentItem (comments, their likes), CMRepalycomment/
// TRepalymentItem (replies), CMCourseCategoryList/TCourseCategoryListItem (category levels),
// CMMessageFromMOA/TMOAListItem/TMOAItem (MOA contacts and groups, sharing to them) and CMShareYX
// (also the challenge rank screen's share).
#include "content.h"

using namespace mlp;

// ================= CMCourseInfo =================
// info is the course (the class item), items its courseware; "dlflag" marks courseware chosen for
// download.
REQ_CTOR(CMCourseInfo)
JF(void, CMCourseInfo, nativeSetListener), jobject, jobject) {}
REQ_LIST_CONTROL(CMCourseInfo)
REQ_COUNT(CMCourseInfo)
REQ_GETITEM(CMCourseInfo)
JF(void, CMCourseInfo, SetRequestType), jint t) {
	auto r = peerAs<Req>(env, thiz);
	if (r) r->reqType = t;
}
// Request type 1 shows the course as last seen first (100), then the server's answer.
JF(jboolean, CMCourseInfo, RequestCourseAndClass), jstring jid) {
	auto r = peerAs<Req>(env, thiz);
	std::string id = cstr(env, jid);
	if (!r || id.empty()) return JNI_FALSE;
	Req* rp = r.get();
	ListSpec spec;
	spec.action = "courseinfo";
	spec.params = Params{{"id", id}};
	spec.cacheFile = safeName("courseinfo_" + id) + ".json";
	spec.cacheFirst = r->reqType == 1;
	spec.silent100 = true;
	spec.extra = [rp](const J& j) {
		rp->info = nodeFromJson(j["class"]);
		remember(*rp->info);
		for (auto& n : rp->items) remember(*n);
	};
	startList(r, spec);
	return JNI_TRUE;
}
JF(jboolean, CMCourseInfo, GetClassItem), jobject item) {
	auto r = peerAs<Req>(env, thiz);
	auto n = peerAs<Node>(env, item);
	if (!r || !n) return JNI_FALSE;
	std::lock_guard<std::mutex> l(r->m);
	if (!r->info) return JNI_FALSE;
	n->copyFrom(*r->info);
	return JNI_TRUE;
}
JF(jint, CMCourseInfo, CoursewareCount)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return 0;
	std::lock_guard<std::mutex> l(r->m);
	return (jint)r->items.size();
}
JF(jboolean, CMCourseInfo, GetCourseware), jint i, jobject item) {
	return Java_com_soldenor_mlplayer_business_CMCourseInfo_GetItem(env, thiz, i, item);
}
// The caller passes the courseware's index.
JF(void, CMCourseInfo, SetCoursewareFlag), jint i, jint flag) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return;
	std::lock_guard<std::mutex> l(r->m);
	if (i >= 0 && i < (jint)r->items.size()) r->items[i]->f["dlflag"] = std::to_string(flag);
}
// The courseware the user last learned, -1 before any.
JF(jint, CMCourseInfo, GetCurrentCoursewareIndex)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return -1;
	std::lock_guard<std::mutex> l(r->m);
	for (int i = (int)r->items.size() - 1; i >= 0; i--)
		if (r->items[i]->get("islearned") == "1") return i;
	return -1;
}
// The user's star rating (1 to 5), once per course: OnRating(star, result); -39 rated before.
JF(jboolean, CMCourseInfo, StarCourseinfo), jstring jid, jint star) {
	auto r = peerAs<Req>(env, thiz);
	std::string id = cstr(env, jid);
	if (!r || id.empty()) return JNI_FALSE;
	runAction(env, r, [r, id, star](JNIEnv* env, int g) {
		J j;
		int rc = api("star", Params{{"id", id}, {"star", std::to_string(star)}}, j);
		if (rc == ESuccess) {
			std::lock_guard<std::mutex> l(r->m);
			if (r->info && r->info->get("id") == id) {
				r->info->f["avgstar"] = j.str("avgstar");
				r->info->f["mystar"] = std::to_string(star);
				remember(*r->info);
			}
		}
		r->post(env, g, CB_RATING, star, rc);
	});
	return JNI_TRUE;
}

// ================= CMComment =================
REQ_CTOR(CMComment)
JF(void, CMComment, nativesetListener), jobject, jobject, jobject) {}
REQ_LIST_CONTROL(CMComment)
REQ_COUNT(CMComment)
REQ_GETITEM(CMComment)
// The callers pass (flag, content id, courseware id).
JF(jboolean, CMComment, RequestCommentList), jstring flag, jstring id, jstring cw) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	ListSpec spec;
	spec.action = "comments";
	spec.params = Params{{"flag", cstr(env, flag)}, {"id", cstr(env, id)}, {"cw", cstr(env, cw)}};
	spec.pageSize = 10;
	startList(r, spec);
	return JNI_TRUE;
}
// The callers pass (flag, content id, courseware id, text, anonymous): OnRequestFinish(result).
JF(jboolean, CMComment, SendComment), jstring jflag, jstring jid, jstring jcw, jstring jtext, jboolean) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	std::string id = cstr(env, jid), cw = cstr(env, jcw);
	Params p{{"flag", cstr(env, jflag)}, {"id", id}, {"cw", cw}, {"text", cstr(env, jtext)}};
	runAction(env, r, [r, p, id, cw](JNIEnv* env, int g) {
		J j;
		int rc = api("comment", p, j);
		if (rc == ESuccess) {
			Node n;
			n.f["id"] = cw.empty() ? id : cw;
			if (recall(n)) rememberField(n.get("id"), "commentcount", std::to_string(n.geti("commentcount") + 1));
		}
		r->post(env, g, CB_REQUEST, rc, 0);
	});
	return JNI_TRUE;
}
// The callers pass (flag, content id, courseware id, comment id): OnRating(new like count, result)
// after the liked row is marked; -14 liked before.
JF(jboolean, CMComment, CommentLike), jstring, jstring, jstring, jstring jcomment) {
	auto r = peerAs<Req>(env, thiz);
	std::string id = cstr(env, jcomment);
	if (!r || id.empty()) return JNI_FALSE;
	runAction(env, r, [r, id](JNIEnv* env, int g) {
		J j;
		int rc = api("commentlike", Params{{"id", id}}, j);
		if (rc == ESuccess) {
			std::lock_guard<std::mutex> l(r->m);
			for (auto& n : r->items)
				if (n->get("id") == id) {
					n->f["pv"] = j.str("pv");
					n->f["isliked"] = "1";
				}
		}
		r->post(env, g, CB_RATING, j.num("pv"), rc);
	});
	return JNI_TRUE;
}

NODE_CTOR(TCommentItem)
NODE_GET(TCommentItem, GetComment, "comment")
NODE_GET(TCommentItem, GetDatetime, "datetime")
NODE_GET(TCommentItem, GetFullName, "fullname")
NODE_GET(TCommentItem, GetHeadImage, "headimage")
NODE_GET(TCommentItem, GetID, "id")
NODE_GETB(TCommentItem, GetIsLiked, "isliked")
NODE_GETI(TCommentItem, Getpv, "pv")
NODE_GETI(TCommentItem, Getreply, "reply")
// The first replies of the comment.
JF(jint, TCommentItem, GetChildItemCount)) {
	auto n = peerAs<Node>(env, thiz);
	return n ? (jint)n->kids.size() : 0;
}
JF(jboolean, TCommentItem, GetChildItem), jint i, jobject item) {
	auto n = peerAs<Node>(env, thiz);
	auto c = peerAs<Node>(env, item);
	if (!n || !c || i < 0 || i >= (jint)n->kids.size()) return JNI_FALSE;
	c->copyFrom(*n->kids[i]);
	return JNI_TRUE;
}

// ================= CMRepalycomment =================
REQ_CTOR(CMRepalycomment)
REQ_LIST_CONTROL(CMRepalycomment)
REQ_COUNT(CMRepalycomment)
REQ_GETITEM(CMRepalycomment)
// The caller passes (flag, comment id).
JF(jboolean, CMRepalycomment, RequestRepalyCommentList), jstring, jstring comment) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	ListSpec spec;
	spec.action = "replies";
	spec.params = Params{{"id", cstr(env, comment)}};
	spec.pageSize = 10;
	startList(r, spec);
	return JNI_TRUE;
}
// The caller passes (flag, content id, courseware id, comment id, text): OnRequestFinish(result).
JF(jboolean, CMRepalycomment, ReplyComment), jstring, jstring, jstring, jstring comment, jstring text) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	Params p{{"id", cstr(env, comment)}, {"text", cstr(env, text)}};
	runAction(env, r, [r, p](JNIEnv* env, int g) {
		J j;
		r->post(env, g, CB_REQUEST, api("reply", p, j), 0);
	});
	return JNI_TRUE;
}

NODE_CTOR(TRepalymentItem)
NODE_GET(TRepalymentItem, GetFullName, "fullname")
NODE_GET(TRepalymentItem, GetComment, "comment")
NODE_GET(TRepalymentItem, GetHeadImage, "headimage")
NODE_GET(TRepalymentItem, GetDatetime, "datetime")

// ================= CMCourseCategoryList =================
REQ_CTOR(CMCourseCategoryList)
REQ_BOOL(CMCourseCategoryList, IsRefresh, r->refresh)
REQ_COUNT(CMCourseCategoryList)
REQ_GETITEM(CMCourseCategoryList)
// The level below a category: (flag, category id).
JF(jboolean, CMCourseCategoryList, GetList), jstring flag, jstring id) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	ListSpec spec;
	spec.action = "coursecategories";
	spec.params = Params{{"flag", cstr(env, flag)}, {"id", cstr(env, id)}};
	spec.cacheFile = safeName("coursecategories_" + spec.params[1].second) + ".json";
	spec.silent100 = true;
	startList(r, spec);
	return JNI_TRUE;
}

NODE_CTOR(TCourseCategoryListItem)
NODE_GET(TCourseCategoryListItem, GetFlag, "flag")
NODE_GETI(TCourseCategoryListItem, GetHasLeaf, "hasleaf")
NODE_GET(TCourseCategoryListItem, GetID, "id")
NODE_GET(TCourseCategoryListItem, GetTitle, "title")

// ================= CMMessageFromMOA =================
// The rows are the contact list and the group list, their entries the row's children.
REQ_CTOR(CMMessageFromMOA)
REQ_BOOL(CMMessageFromMOA, IsRefresh, r->refresh)
REQ_COUNT(CMMessageFromMOA)
REQ_GETITEM(CMMessageFromMOA)
JF(jboolean, CMMessageFromMOA, GetContAndGrpInfo)) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	ListSpec spec;
	spec.action = "moacontacts";
	spec.cacheFile = "moacontacts.json";
	spec.silent100 = true;
	startList(r, spec);
	return JNI_TRUE;
}
static jboolean sendToMoa(JNIEnv* env, jobject thiz, const Params& p) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	runAction(env, r, [r, p](JNIEnv* env, int g) {
		J j;
		r->post(env, g, CB_REQUEST, api("moasend", p, j), 0);
	});
	return JNI_TRUE;
}
// The caller passes (contact ids, group ids, title, image, summary, "flag;id", extra).
JF(jboolean, CMMessageFromMOA, SendMsgTOMOA), jstring to, jstring groups, jstring title, jstring image,
	jstring text, jstring url, jstring extra) {
	return sendToMoa(env, thiz, Params{{"to", cstr(env, to)}, {"groups", cstr(env, groups)}, {"title", cstr(env, title)},
		{"image", cstr(env, image)}, {"text", cstr(env, text)}, {"url", cstr(env, url)}, {"extra", cstr(env, extra)}});
}
// The caller passes (contact ids, group ids, title, image, summary, url).
JF(jboolean, CMMessageFromMOA, SendMsgToMOAWithUrl), jstring to, jstring groups, jstring title, jstring image,
	jstring text, jstring url) {
	return sendToMoa(env, thiz, Params{{"to", cstr(env, to)}, {"groups", cstr(env, groups)}, {"title", cstr(env, title)},
		{"image", cstr(env, image)}, {"text", cstr(env, text)}, {"url", cstr(env, url)}});
}

NODE_CTOR(TMOAListItem)
JF(jint, TMOAListItem, GetItemCount)) {
	auto n = peerAs<Node>(env, thiz);
	return n ? (jint)n->kids.size() : 0;
}
JF(jboolean, TMOAListItem, GetChildItem), jint i, jobject item) {
	auto n = peerAs<Node>(env, thiz);
	auto c = peerAs<Node>(env, item);
	if (!n || !c || i < 0 || i >= (jint)n->kids.size()) return JNI_FALSE;
	c->copyFrom(*n->kids[i]);
	return JNI_TRUE;
}
NODE_CTOR(TMOAItem)
NODE_GETI(TMOAItem, GetFlag, "flag")
NODE_GET(TMOAItem, GetID, "id")
NODE_GET(TMOAItem, GetImage, "image")
NODE_GET(TMOAItem, GetName, "name")

// ================= CMShareYX =================
// A share to YiXin, through the learning server: OnRequestFinish(result).
REQ_CTOR(CMShareYX)
JF(jboolean, CMShareYX, ShareToYX), jstring title, jstring content, jstring url, jboolean timeline, jboolean,
	jstring) {
	auto r = peerAs<Req>(env, thiz);
	if (!r) return JNI_FALSE;
	Params p{{"title", cstr(env, title)}, {"content", cstr(env, content)}, {"url", cstr(env, url)},
		{"timeline", timeline ? "1" : "0"}};
	runAction(env, r, [r, p](JNIEnv* env, int g) {
		J j;
		r->post(env, g, CB_REQUEST, api("sharesns", p, j), 0);
	});
	return JNI_TRUE;
}
