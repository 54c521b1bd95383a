package com.soldenor.mlplayer.business;

/**
 * Java wrapper over a native message summary with a new-message count.
 */
public class TMessageItem {
	protected int mNativeObj = 0;

	public TMessageItem() {
		nativeConstructor();
	}

	/**
	 * nativeObj is ignored and no native object is created.
	 */
	protected TMessageItem(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();

	private native void nativeDestructor();

	public native String GetID();

	public native String GetImage();

	public native int GetNewCount();

	public native String GetTitle();

	public native boolean SetID(String id);

	public native boolean SetImage(String image);

	public native boolean SetNewCount(int newCount);

	public native boolean SetTitle(String title);
}
