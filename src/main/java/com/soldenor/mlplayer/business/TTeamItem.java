/*
 * Team entry made of a title and a string id, kept behind native get and set calls, created by
 * nativeConstructor and released by nativeDestructor.
 */
package com.soldenor.mlplayer.business;

public class TTeamItem {
    protected int mNativeObj = 0;

    protected TTeamItem(int mObj){}

    public TTeamItem(){
        nativeConstructor();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native String GetTitle();
    public native String GetID();

    public native boolean SetTitle(String title);
    public native boolean SetID(String ID);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
