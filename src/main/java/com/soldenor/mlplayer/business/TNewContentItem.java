package com.soldenor.mlplayer.business;

/**
 * Java wrapper over a native new-content entry.
 */
public class TNewContentItem {
	protected int mNativeObj = 0;

	public TNewContentItem() {
		nativeConstructor();
	}

	/**
	 * Leaves mNativeObj at 0 because the argument is unused and nativeConstructor is not called.
	 */
	protected TNewContentItem(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();

	private native void nativeDestructor();

	public native String GetDescription();

	/**
	 * Model is an int, but type is a String.
	 */
	public native int GetModel();

	public native String GetTitle();

	public native String GetType();

	public native boolean SetDescription(String description);

	public native boolean SetModel(int model);

	public native boolean SetTitle(String title);

	public native boolean SetType(String type);
}
