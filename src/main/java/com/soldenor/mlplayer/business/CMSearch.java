/*
 * Native-backed search that adds keyword, category and quick searches plus a recent-key list on
 * top of CMContenthandler. It declares no Handler or callback of its own.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

public class CMSearch extends CMContenthandler {
	private static final String TAG = "CMSearch-Java";
	private int mJniData = 0;

	public CMSearch(IMCommon.IMUpdateDataListener pListener) {
		// Passes 0 to the superclass int constructor, stores the listener in the inherited
		// m_pListener1, then registers a weak reference with native code.
		super(0);
		m_pListener1 = pListener;
		nativeConstructor(new WeakReference<CMSearch>(this)); // 初始化对象
	}

	public native boolean CategorySearch(String sCategory, String sKey,
			String sExtra);

	public native int GetRecentKeyCount();

	public native String GetRecentKeyItem(int nIndex);

	public native boolean QuickSearch(String sKey, String sExtra);

	public native boolean Search(String sKey, String sExtra);

	/**
	 * Does not call nativeConstructor.
	 */
	protected CMSearch(int nativeObj) {
		super(0);
	}

	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeDestructor();

	private native void nativeConstructor(Object obj_ref);
}
