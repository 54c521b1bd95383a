/*
 * Java handle on a native object built on CMQuestionhandler. The public constructor calls super(0)
 * and then this class's own nativeConstructor; the other methods are native.
 */
package com.soldenor.mlplayer.business;

public class CMWrongQuestion extends CMQuestionhandler {
   
    /**
     * Calls super(0) like the public constructor, but skips nativeConstructor.
     */
    protected CMWrongQuestion(int nativeObj) {
        super(0);
    }
   
    public CMWrongQuestion() {
        super(0);
        nativeConstructor();
    }
   
    /**
     * Overrides the superclass finalize, so only this class's nativeDestructor runs at collection.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }


    private native void nativeConstructor();

    private native void nativeDestructor();
   
    public native java.lang.String GetRightAnswer();

    public native boolean isOptionAnswerRight(int index);

    public native boolean isOptionAnswerRight();

    public native boolean isMyAnswerRight();

    public native void GetWrongQuestion(java.lang.String lpID);

    public native int GetWrongCount(java.lang.String lpID);

    public native boolean isWrong();

    public native void SetWrong(boolean bWrong);

    public native boolean ClearAnswer();

    public native void Commit();

    public native void SaveExerciseStatus();

    public native void SaveWrongStatus();

    public native boolean UpdateWrongTime(int dwTime);
}
