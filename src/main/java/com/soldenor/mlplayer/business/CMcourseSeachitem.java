/*
 * Java handle on a native item with a string ID, type, title and flag. The public constructor
 * calls nativeConstructor, finalize calls nativeDestructor, and each setter reports its outcome as
 * a boolean.
 */
package com.soldenor.mlplayer.business;

public class CMcourseSeachitem {
	protected int mNativeObj;

	public CMcourseSeachitem() {
		mNativeObj = 0;
		nativeConstructor();
	}

	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	@SuppressWarnings("unused")
	protected CMcourseSeachitem(int nativeObj) {
		mNativeObj = 0;
	}

	public native String GetID();

	public native String GetType();

	public native String GetTitle();

	public native String GetFlag();

	public native boolean SetID(String lpID);

	public native boolean SetType(String lpType);

	public native boolean SetTitle(String lpTitle);

	public native boolean SetFlag(String lpFlag);

	private native void nativeConstructor();

	private native void nativeDestructor();
}
