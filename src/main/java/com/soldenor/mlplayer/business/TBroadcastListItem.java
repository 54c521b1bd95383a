/*
 * Java handle on a native broadcast list entry with an ID, title, image, description, URL and an
 * int state. The public constructor calls nativeConstructor and finalize calls nativeDestructor.
 */
package com.soldenor.mlplayer.business;

public class TBroadcastListItem {
    protected int mNativeObj;

    public TBroadcastListItem() {
        mNativeObj = 0;
        nativeConstructor();
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }
   
    private native void nativeConstructor();

    /**
     * Skips nativeConstructor; the argument is ignored and mNativeObj stays 0.
     */
    @SuppressWarnings("unused")
    protected TBroadcastListItem(int nativeObj) {
        mNativeObj = 0;
    }

    private native void nativeDestructor();
   
    public native java.lang.String GetID();

    public native java.lang.String GetTitle();

    public native java.lang.String GetImage();

    public native java.lang.String GetDescription();

    public native java.lang.String GetUrl();

    public native int GetState();

    public native boolean SetID(java.lang.String lpID);

    public native boolean SetTitle(java.lang.String lpTitle);

    public native boolean SetImage(java.lang.String lpImage);

    public native boolean SetDescription(java.lang.String lpDescription);

    public native boolean SetUrl(java.lang.String lpUrl);

    /**
     * Like every setter here, it returns the native call's boolean result.
     */
    public native boolean SetState(int value);
}
