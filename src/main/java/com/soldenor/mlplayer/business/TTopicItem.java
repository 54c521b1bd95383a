/*
 * Topic listing with a title, author, update date, id, and int hit and reply counts. Every field
 * is read and written through native methods rather than Java fields.
 */
package com.soldenor.mlplayer.business;

public class TTopicItem {
    protected int mNativeObj = 0;

    /**
     * Builds no native state: the argument is ignored and nativeConstructor is not called.
     */
    protected TTopicItem(int mObj){}

    public TTopicItem(){
        nativeConstructor();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native int GetHitscount();
    public native String GetUpdatedate();
    public native String GetAuthor();
    public native String GetID();
    public native int GetReplies();
    public native String GetTitle();

    public native boolean SetHitscount(int hitscount);
    public native boolean SetUpdatedate(String Updatedate);
    public native boolean SetAuthor(String author);
    public native boolean SetID(String ID);
    public native boolean SetReplies(int Replies);
    public native boolean SetTitle(String Title);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
