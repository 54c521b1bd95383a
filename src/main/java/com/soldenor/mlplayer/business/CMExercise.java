/*
 * Adds exercise-specific native calls on top of CMWrongQuestion. The public constructor runs the
 * superclass int constructor with 0, then attaches its own native side through a weak reference to
 * itself, and finalize releases it. It declares no Handler or callback of its own.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

public class CMExercise extends CMWrongQuestion {
	private static final String TAG = "CMExercise-Java"; 
	
    @SuppressWarnings("unused")
	private int mJniData = 0;
	
	public CMExercise() {
		super(0);
		nativeConstructor(new WeakReference<CMExercise>(this));
	}
	
	protected CMExercise(int nativeObj) {
		super(0);
	}
	
	@Override
	protected void finalize() throws Throwable {
    	nativeDestructor();
	}

	@Override
	public void SetListener(IMCommon.IMUpdateDataListener pListener,
			IMCommon.IMSimpleResultListener pSimpleResultListener) {
		// Both listeners go into inherited fields and are also passed to native code, so the Java
		// and native sides hold the same pair.
		m_pListener1 = pListener;
		m_pListener2 = pSimpleResultListener;
		nativeSetListener(pListener, pSimpleResultListener);
	}

	@Override
	public native void nativeSetListener(Object listener1, Object listener2);
	private native void nativeConstructor(Object listener1);
	private native void nativeDestructor();
	public native int GetRightCountExcise(String strExerciseId);
	public native int GetWrongCountExcise(String strExerciseId);
	public native boolean LoadFromDB();
	public native void GetExerciseQuestion(String strExerciseId);
	public native void SetCompleteNumber(int nNumber);	
}
