/*
 * Java handle on a native object holding one image string. The public constructor calls
 * nativeConstructor, the int constructor skips it, and finalize calls nativeDestructor.
 */
package com.soldenor.mlplayer.business;

public class TADImages {

    protected int mNativeObj;

    public TADImages() {
        mNativeObj = 0;
        nativeConstructor();
    }
   
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor();
   
    @SuppressWarnings("unused")
    protected TADImages(int nativeObj) {
        mNativeObj = 0;
    }

    private native void nativeDestructor();
   
    public native java.lang.String GetImage();

    public native boolean SetImage(java.lang.String lpImage);
}
