// The content list behind CMContenthandler and its subclasses (CMBrowser, CMFavorites, ...).
#ifndef MLP_CONTENT_H
#define MLP_CONTENT_H
#include "core.h"

namespace mlp {
struct Content : Req {
	std::vector<std::shared_ptr<Node> > head;   // head (banner) rows; items are the body rows
};
std::shared_ptr<Content> contentOf(JNIEnv* env, jobject thiz);
void startBrowse(JNIEnv* env, jobject thiz, const Params& p);
}  // namespace mlp
#endif
