/*
 * Native-backed question object whose only public operation besides construction is a native copy
 * from another instance; construction and finalization pair nativeConstructor with
 * nativeDestructor.
 */
package com.soldenor.mlplayer.business;

public class TQuestion {
    protected int mNativeObj = 0;

    protected TQuestion(int mObj){}

    public TQuestion(){
        nativeConstructor();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native TQuestion CopyFromTQuestion(TQuestion t);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
