/*
 * Java wrapper for a native item record with fields such as id, title, url, description, comment
 * count and publish date. These are read and written only through native string getters and
 * setters, and each setter reports success as a boolean.
 */
package com.soldenor.mlplayer.business;

public class CMItem {
    /**
     * The public constructor creates native state through nativeConstructor. The protected one
     * instead stores a handle given by the caller in mNativeObj.
     */
    public CMItem() {
        nativeConstructor();
    }

    protected int mNativeObj = 0;
    protected CMItem(int nativeObj){
        mNativeObj = nativeObj;
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor();
    private native void nativeDestructor();

    public native String GetID();
    public native boolean SetID(String strID);
    public native String GetFlag();
    public native boolean SetFlag(String strFlag);
    public native String GetImage();
    public native boolean SetImage(String strImage);
    public native String GetTitle();
    public native boolean SetTitle(String strTitle);
    public native String GetUrl();
    public native boolean SetUrl(String strUrl);

    public native String GetEnablecomment();
    public native boolean SetEnablecomment(String str);
    public native String GetCommentcount();
    public native boolean SetCommentcount(String str);
    public native String GetEnablerating();
    public native boolean SetEnablerating(String str);
    public native String GetApplyID();
    public native boolean SetApplyID(String str);
    public native String GetEnabledownload();
    public native boolean SetEnabledownload(String str);
    public native String GetDesc();
    public native boolean SetDesc(String str);
    public native String GetPubdate();
    public native boolean SetPubdate(String str);
    public native String GetType();
    public native boolean SetType(String str);


    /**
     * Both return a CMItem produced natively. CMHomePage fills objects of this class and of
     * CMCatItem through its own GetItem.
     */
    public native CMItem Clone();
    public native CMItem CopyFromCMItem(CMItem srcItem);
}
