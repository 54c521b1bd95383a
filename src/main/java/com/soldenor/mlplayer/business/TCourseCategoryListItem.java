package com.soldenor.mlplayer.business;

/**
 * Java wrapper over a native course category entry.
 */
public class TCourseCategoryListItem {
	protected int mNativeObj = 0;

	public TCourseCategoryListItem() {
		nativeConstructor();
	}

	/**
	 * Leaves mNativeObj at 0 because nativeConstructor is not called and the argument is dropped.
	 */
	protected TCourseCategoryListItem(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();

	private native void nativeDestructor();

	public native String GetFlag();

	/**
	 * The has-leaf flag is an int, not a boolean.
	 */
	public native int GetHasLeaf();

	public native String GetID();

	public native String GetTitle();

	public native boolean SetFlag(String flag);

	public native boolean SetHasLeaf(int hasLeaf);

	public native boolean SetID(String id);

	public native boolean SetTitle(String title);
}
