/*
 * Holds an enterprise ID, title and slogan in a native object. The public constructor creates that
 * object and finalize releases it; all getters and setters call native code directly.
 */
package com.soldenor.mlplayer.business;

public class CMEnterpriseInfo {
    protected int mNativeObj = 0; // Native对象

    private native void nativeConstructor();

    private native void nativeDestructor();

    public CMEnterpriseInfo() {
        nativeConstructor();
    }

    /**
     * Ignores its argument and skips nativeConstructor.
     */
    protected CMEnterpriseInfo(int nNativeObj) {}

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native String GetID();

    public native String GetTitle();

    public native String GetSlogan();

    public native boolean SetID(String id);

    public native boolean SetTitle(String str);

    public native boolean SetSlogan(String slogan);

}
