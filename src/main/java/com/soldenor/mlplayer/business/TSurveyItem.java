/*
 * Survey question entry with a question, answer, category, string id and int type, each reachable
 * only through a native getter and setter pair. Native state is created by the public constructor
 * and released on finalization.
 */
package com.soldenor.mlplayer.business;

public class TSurveyItem {
    protected int mNativeObj = 0;

    /**
     * Does not call nativeConstructor, and its argument is not used.
     */
    protected TSurveyItem(int mObj){}

    public TSurveyItem(){
        nativeConstructor();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native String GetAnswer();
    public native String GetQuestion();
    public native String GetID();
    public native int GetType();
    public native String GetCategory();

    public native boolean SetAnswer(String answer);
    public native boolean SetQuestion(String Question);
    public native boolean SetID(String ID);
    public native boolean SetType(int Type);
    public native boolean SetCategory(String Category);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
