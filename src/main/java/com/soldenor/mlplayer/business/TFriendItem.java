package com.soldenor.mlplayer.business;

/**
 * Java wrapper over a native friend record.
 */
public class TFriendItem {
	protected int mNativeObj = 0;

	public TFriendItem() {
		nativeConstructor();
	}

	/**
	 * mNativeObj stays 0 because no native object is created and the argument is unused.
	 */
	protected TFriendItem(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();

	private native void nativeDestructor();

	/**
	 * The name is spelled Fullname here, unlike GetFullName in TCommentItem.
	 */
	public native String GetFullname();

	public native String GetIcon();

	public native int GetPopularity();

	public native String GetSign();

	public native String GetUsername();

	public native boolean SetFullname(String fullName);

	public native boolean SetIcon(String icon);

	public native boolean SetPopularity(int popularity);

	public native boolean SetSign(String sign);

	public native boolean SetUsername(String username);
}
