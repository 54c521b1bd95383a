/*
 * Exposes an option record, its text, ids and check, own-answer and right-answer flags, only
 * through native getters and setters. The public constructor has native code build the backing
 * state, and finalization has it torn down.
 */
package com.soldenor.mlplayer.business;

public class TOption {
    protected int mNativeObj = 0;

    /**
     * Ignores its argument and skips nativeConstructor, so no native state is built here.
     */
    protected TOption(int mObj){}

    public TOption(){
        nativeConstructor();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native String GetOptionItemText();
    public native String GetOptionItemsID();
    public native int GetOptionItemnID();
    public native boolean GetOptionItemCheck();
    public native boolean GetOptionItemMyAnswer();
    public native boolean GetOptionItemRightAnswer();
    public native String GetText();
    public native String GetSID();
    public native int GetID();
    public native boolean GetCheck();
    public native boolean GetMyAnswer();
    public native boolean GetRightAnswer();

    public native boolean SetText(String Text);
    public native boolean SetSID(String SID);
    public native boolean SetID(int ID);
    public native boolean SetCheck(boolean check);
    public native boolean SetMyAnswer(boolean myanswer);
    public native boolean SetRightAnswer(boolean rightanswer);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
