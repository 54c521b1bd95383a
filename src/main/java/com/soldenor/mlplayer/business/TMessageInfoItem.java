package com.soldenor.mlplayer.business;

/**
 * Java wrapper over a native message info record.
 */
public class TMessageInfoItem {
	protected int mNativeObj = 0;

	public TMessageInfoItem() {
		nativeConstructor();
	}

	/**
	 * Skips native construction, leaving mNativeObj at 0.
	 */
	protected TMessageInfoItem(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();

	private native void nativeDestructor();

	public native String GetAboutID();

	public native String GetFlag();

	public native String GetID();

	public native String GetTitle();

	/**
	 * Type is an int, while the flag is a String.
	 */
	public native int GetType();

	public native boolean SetAboutID(String aboutId);

	public native boolean SetFlag(String flag);

	public native boolean SetID(String id);

	public native boolean SetTitle(String title);

	public native boolean SetType(int type);
}
