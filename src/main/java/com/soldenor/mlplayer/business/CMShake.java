/*
 * Native-backed shake request on top of CMContenthandler. It adds only Request and native setup
 * and teardown, and declares no Handler or callback of its own.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

public class CMShake extends CMContenthandler {
	private static final String TAG = "CMShake-Java";
	private int mJniData = 0;

	public CMShake(IMCommon.IMUpdateDataListener pListener) {
		// Passes 0 to the superclass, stores the listener in the inherited m_pListener1, then
		// registers a weak reference with native code.
		super(0);
		m_pListener1 = pListener;
		nativeConstructor(new WeakReference<CMShake>(this)); // 初始化对象
	}

	public native boolean Request();

	protected CMShake(int nativeObj) {
		super(0);
	}

	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeDestructor();

	private native void nativeConstructor(Object obj_ref);
}
