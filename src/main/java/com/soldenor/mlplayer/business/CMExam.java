/*
 * Adds exam duration and exam start and view calls on top of CMWrongQuestion. The public
 * constructor creates this class's own native object with a weak reference to itself, and finalize
 * releases it.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

public class CMExam extends CMWrongQuestion {
    private final static String TAG = "CMExam-Java";

    private int mJniData = 0;

    protected CMExam(int mNativeObj) {
        // Both constructors pass 0 to the superclass's int constructor; only the public one then
        // calls nativeConstructor.
        super(0);
    }
    public CMExam() {
        super(0);
        nativeConstructor(new WeakReference(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor(Object ref);

    private native void nativeDestructor();

    public native int GetDuration();
    public native void SetDuration(int nDuration);

    public native void StartExam(String strId,boolean isDone);
    public native void ViewExamQuestion(String strId, boolean isDone);

    @Override
    public native void nativeSetListener(Object pListener, Object pSimpleResultListener);

    @Override
    public  void SetListener(IMCommon.IMUpdateDataListener pListener, IMCommon.IMSimpleResultListener pSimpleResultListener) {
        m_pListener1 = pListener;
        m_pListener2 = pSimpleResultListener;
        nativeSetListener(pListener, pSimpleResultListener);
    }
}
