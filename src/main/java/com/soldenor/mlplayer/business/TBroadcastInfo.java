/*
 * Java handle on a native broadcast record with an ID, title, image, URL, flag and an int status.
 * The public constructor calls nativeConstructor, finalize calls nativeDestructor, and every
 * accessor is native.
 */
package com.soldenor.mlplayer.business;

public class TBroadcastInfo {
    protected int mNativeObj;
   
    public TBroadcastInfo() {
        mNativeObj = 0;
        nativeConstructor();
    }
   
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
   
    private native void nativeConstructor();
   
    /**
     * Ignores its argument and skips nativeConstructor, leaving mNativeObj at 0.
     */
    @SuppressWarnings("unused")
    protected TBroadcastInfo(int nativeObj) {
        mNativeObj = 0;
    }

    private native void nativeDestructor();
   
    public native java.lang.String GetID();

    public native java.lang.String GetTitle();

    public native java.lang.String GetImage();

    public native java.lang.String GetUrl();

    public native java.lang.String GetFlag();

    public native int GetStatue();

    public native boolean SetID(java.lang.String lpID);

    public native boolean SetTitle(java.lang.String lpTitle);

    public native boolean SetImage(java.lang.String lpImage);

    public native boolean SetUrl(java.lang.String lpUrl);

    public native boolean SetFlag(java.lang.String lpFlag);

    /**
     * The status travels as an int through both GetStatue and SetStatue.
     */
    public native boolean SetStatue(int value);
}
