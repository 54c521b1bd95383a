/*
 * Native-backed special-topic loader built on CMContenthandler. GetSpecialTopic starts a request
 * for a topic id, and GetTitle and GetImage read strings back from the native object. It declares
 * no Handler or callback of its own.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

public class CMSpecialTopic extends CMContenthandler {
	private static final String TAG = "CMSpecialTopic-Java";
	private int mJniData = 0;

	public CMSpecialTopic(IMCommon.IMUpdateDataListener pListener) {
		// Passes 0 to the superclass, stores the listener in the inherited m_pListener1, then
		// registers a weak reference with native code.
		super(0);
		m_pListener1 = pListener;
		nativeConstructor(new WeakReference<CMSpecialTopic>(this)); // 初始化对象
	}

	public native String GetImage();
	public native void GetSpecialTopic(String sTopicid);
	public native String GetTitle();

	protected CMSpecialTopic(int nativeObj) {
		super(0);
	}

	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeDestructor();

	private native void nativeConstructor(Object obj_ref);
}
