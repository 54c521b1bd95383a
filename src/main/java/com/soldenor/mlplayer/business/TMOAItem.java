package com.soldenor.mlplayer.business;

/**
 * Java wrapper over a native entry held by TMOAListItem.
 */
public class TMOAItem {
	protected int mNativeObj = 0;

	public TMOAItem() {
		nativeConstructor();
	}

	/**
	 * No native object is created and the argument is discarded.
	 */
	protected TMOAItem(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();

	private native void nativeDestructor();

	/**
	 * The flag here is an int, unlike the String flag of TMessageInfoItem.
	 */
	public native int GetFlag();

	public native String GetID();

	public native String GetImage();

	public native int GetMemberCount();

	public native String GetName();

	public native boolean SetFlag(int flag);

	public native boolean SetID(String id);

	public native boolean SetImage(String image);

	public native boolean SetMemberCount(int memberCount);

	public native boolean SetName(String name);
}
