/*
 * A survey answer option with text, a check flag and an int id, all accessed natively. Native
 * state is created on construction and freed on finalization.
 */
package com.soldenor.mlplayer.business;

public class TSurveyOption {
    protected int mNativeObj = 0;

    protected TSurveyOption(int mObj){}

    public TSurveyOption(){
        nativeConstructor();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native String GetText();
    public native boolean GetCheck();
    public native int GetID();

    public native boolean SetText(String text);
    public native boolean SetCheck(boolean check);
    public native boolean SetID(int ID);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
