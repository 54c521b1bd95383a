/*
 * Java handle on a native challenge list entry with a string ID, title, image and brief, plus an
 * int number. The public constructor calls nativeConstructor, finalize calls nativeDestructor, and
 * all accessors are native.
 */
package com.soldenor.mlplayer.business;

public class TChallengeListItem {
    protected int mNativeObj;
   
    public TChallengeListItem() {
        mNativeObj = 0;
        nativeConstructor();
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    /**
     * Skips nativeConstructor and ignores its argument, so mNativeObj stays 0.
     */
    @SuppressWarnings("unused")
    protected TChallengeListItem(int nativeObj) {
        mNativeObj = 0;
    }
    
    private native void nativeConstructor();

    private native void nativeDestructor();

    public native java.lang.String GetID();

    public native java.lang.String GetTitle();

    public native java.lang.String GetImage();

    public native java.lang.String GetBrief();

    public native int GetNumber();

    public native boolean SetID(java.lang.String lpID);

    public native boolean SetTitle(java.lang.String lpTitle);

    public native boolean SetImage(java.lang.String lpImage);

    public native boolean SetBrief(java.lang.String lpBrief);

    public native boolean SetNumber(int value);
}
