/*
 * Java handle on a native answer record. The public constructor calls nativeConstructor and
 * finalize calls nativeDestructor. Every field is reached through native getters, and some also
 * through native setters that return a boolean.
 */
package com.soldenor.mlplayer.business;

public class TAnswerItem {
    protected int mNativeObj;
   
    public TAnswerItem() {
        mNativeObj = 0;
        nativeConstructor();
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }
   
    /**
     * Ignores its argument and skips nativeConstructor, so no native object is set up here.
     */
    @SuppressWarnings("unused")
    protected TAnswerItem(int nativeObj) {
        mNativeObj = 0;
    }
    
    private native void nativeConstructor();

    private native void nativeDestructor();

    public native java.lang.String GetID();

    public native java.lang.String GetAnswer();

    public native java.lang.String GetPic_url();

    /**
     * The GetAnswerItem* getters have no matching setters in this class. The setters pair with the
     * getters such as GetID, GetAnswer and the GetAnswerer_* group.
     */
    public native java.lang.String GetAnswerItemIcon();

    public native java.lang.String GetAnswerItemPicurl();

    public native java.lang.String GetAnswerItemID();

    public native java.lang.String GetAnswerItemUserName();

    public native java.lang.String GetAnswerItemPubdate();

    public native java.lang.String GetAnswerItemFullName();

    public native java.lang.String GetAnswerItemAnswer();

    public native java.lang.String GetAnswerItemThumburl();

    public native java.lang.String GetAnswerer_fullname();

    public native java.lang.String GetPubdate();

    /**
     * The like state is an int here, not a boolean, and is written with SetIsliked(int).
     */
    public native int GetIsliked();

    public native int GetPV();

    public native java.lang.String GetAnswerer_icon();

    public native java.lang.String GetAnswerer_username();

    public native java.lang.String GetThumburl();

    public native int GetAnswerflag();

    public native boolean SetID(java.lang.String lpID);

    public native boolean SetPic_url(java.lang.String lpPic_url);

    public native boolean SetAnswer(java.lang.String lpAnswer);

    public native boolean SetIsliked(int value);

    public native boolean SetPubdate(java.lang.String lpPubdate);

    public native boolean SetPV(int value);

    public native boolean SetAnswerer_icon(java.lang.String lpAnswerer_icon);

    public native boolean SetAnswerer_username(java.lang.String lpAnswerer_username);

    public native boolean SetThumburl(java.lang.String lpThumburl);

    public native boolean SetAnswerer_fullname(java.lang.String lpAnswerer_fullname);

    public native boolean SetAnswerflag(int value);
}
