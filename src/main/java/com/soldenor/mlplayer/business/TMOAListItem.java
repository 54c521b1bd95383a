package com.soldenor.mlplayer.business;

/**
 * Native-backed list that exposes TMOAItem children by index.
 */
public class TMOAListItem {
	protected int mNativeObj = 0;

	public TMOAListItem() {
		nativeConstructor();
	}

	protected TMOAListItem(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();

	private native void nativeDestructor();

	/**
	 * Copies into the caller's item rather than returning a new one; check the boolean before
	 * reading it.
	 */
	public native boolean GetChildItem(int index, TMOAItem item);

	public native int GetItemCount();

	public native String GetName();

	public native boolean SetName(String name);
}
