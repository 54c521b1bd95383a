package com.soldenor.mlplayer.business;

/**
 * Java wrapper over a native pending friend request.
 */
public class TFriendRequestItem {
	protected int mNativeObj = 0;

	public TFriendRequestItem() {
		nativeConstructor();
	}

	/**
	 * Does not create a native object; nativeObj is ignored.
	 */
	protected TFriendRequestItem(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();

	private native void nativeDestructor();

	public native String GetFullname();

	public native String GetID();

	public native String GetIcon();

	/**
	 * The request date is returned as a String, and its format comes from the native side.
	 */
	public native String GetRequestdate();

	public native String GetUsername();

	public native boolean SetFullname(String fullName);

	public native boolean SetID(String id);

	public native boolean SetIcon(String icon);

	public native boolean SetRequestdate(String requestDate);

	public native boolean SetUsername(String username);
}
