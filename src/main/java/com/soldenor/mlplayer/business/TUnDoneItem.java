/*
 * Pairs a string type with an int item count, both held natively and reached through native
 * getters and setters. Construction and finalization create and destroy the native side.
 */
package com.soldenor.mlplayer.business;

public class TUnDoneItem {
    protected int mNativeObj = 0;

    protected TUnDoneItem(int mObj){}

    public TUnDoneItem(){
        nativeConstructor();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native int GetItemCount();
    public native String GetType();

    public native boolean SetItemCount(int itemCount);
    public native boolean SetType(String Type);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
