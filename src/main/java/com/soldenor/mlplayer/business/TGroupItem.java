package com.soldenor.mlplayer.business;

/**
 * Java wrapper over a native group summary.
 */
public class TGroupItem {
	protected int mNativeObj = 0;

	public TGroupItem() {
		nativeConstructor();
	}

	/**
	 * mNativeObj stays 0 because nativeConstructor is not called and nativeObj is not stored.
	 */
	protected TGroupItem(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();

	private native void nativeDestructor();

	public native String GetCategory();

	public native String GetID();

	public native String GetIcon();

	/**
	 * The member, reply and topic counts are independent native ints.
	 */
	public native int GetMembers();

	public native String GetName();

	public native int GetReplies();

	public native int GetTopics();

	public native boolean SetCategory(String category);

	public native boolean SetID(String id);

	public native boolean SetIcon(String icon);

	public native boolean SetMembers(int members);

	public native boolean SetName(String name);

	public native boolean SetReplies(int replies);

	public native boolean SetTopics(int topics);
}
