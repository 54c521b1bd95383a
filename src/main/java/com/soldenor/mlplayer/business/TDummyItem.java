package com.soldenor.mlplayer.business;

/**
 * Minimal native-backed item holding one int.
 */
public class TDummyItem {
	protected int mNativeObj = 0;

	public TDummyItem() {
		nativeConstructor();
	}

	/**
	 * Argument ignored; no native object is created.
	 */
	protected TDummyItem(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();

	private native void nativeDestructor();

	public native int GetDummy();

	public native boolean SetDummy(int dummy);
}
