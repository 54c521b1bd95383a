// The content list behind CMContenthandler and its subclasses (CMBrowser, CMFavorites, ...), the
// browser items (TBrowserItem, TClassItem, TCoursewareItem) and the latest known state of each
// content, which the items read back with Refresh.
#ifndef MLP_CONTENT_H
#define MLP_CONTENT_H
#include "core.h"

namespace mlp {
enum { CB_RATING = 5 };
enum { EDuplicaterating = -14 };

struct Content : Req {
	std::vector<std::shared_ptr<Node> > head;   // head (banner) rows; items are the body rows
};
std::shared_ptr<Content> contentOf(JNIEnv* env, jobject thiz);
void startBrowse(JNIEnv* env, jobject thiz, const Params& p);

// A browser item: its fields, and the request object its own events (comment, like) go through.
struct BItem : Node {
	std::shared_ptr<Req> req;
};

// Runs a one-off action (a like, a comment, a share) on a worker thread. Unlike runAsync it leaves
// the object's list request running; Cancel still silences it.
void runAction(JNIEnv* env, std::shared_ptr<Req> r, std::function<void(JNIEnv*, int)> fn);

// A like of the content with this id, once per user: OnRating(new like count, result) through r.
void like(JNIEnv* env, std::shared_ptr<Req> r, const std::string& id);

// The latest known state of each content by id: what the server last answered, or what the app
// last wrote back with Update.
void remember(const Node& n);
void rememberField(const std::string& id, const std::string& key, const std::string& value);
bool recall(Node& n);
}  // namespace mlp
#endif
