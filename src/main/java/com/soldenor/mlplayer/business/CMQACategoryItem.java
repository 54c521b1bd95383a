/*
 * Java handle for one node of the native Q&A category tree. Its title, ID, flag, question count
 * and child nodes are all read and written on the native side. Each handle is either created fresh
 * by the public constructor or wraps an existing native value passed to the int constructor.
 */
package com.soldenor.mlplayer.business;

public class CMQACategoryItem {
    protected int mNativeObj = 0;
    private native void nativeConstructor();
    private native void nativeDestructor();

    public CMQACategoryItem() {
        nativeConstructor();
    }

    @SuppressWarnings("unused")
    protected CMQACategoryItem(int nativeObj) {
        mNativeObj = nativeObj;
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native String GetCategoryTitle();
    public native boolean SetCategoryTitle(String strTitle);
    public native String GetID();
    public native boolean SetID(String strID);
    public native String GetFlag();
    public native boolean SetFlag(String strFlag);
    public native int GetQuestioncount();
    public native boolean SetQuestioncount(int nCount);
    public native int ChildItemCount();
    public native CMQACategoryItem GetChildItem(int nIndex);
}
