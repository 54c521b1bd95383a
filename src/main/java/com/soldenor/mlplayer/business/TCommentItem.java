/*
 * Java wrapper for a comment record whose data is held by native code: the public constructor
 * calls nativeConstructor, finalize calls nativeDestructor when the garbage collector finalizes
 * the object, and every getter and setter is a native method. Comments can nest, since child items
 * are read by index into caller-made TCommentItem objects.
 */
package com.soldenor.mlplayer.business;

public class TCommentItem {
	/**
	 * Starts at 0 and no Java code here writes it, so any other value comes from the native side.
	 */
	protected int mNativeObj = 0;

	public TCommentItem() {
		nativeConstructor();
	}

	protected TCommentItem(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();

	private native void nativeDestructor();

	public native TCommentItem CopyFromTCommentItem(TCommentItem source);

	public native boolean GetChildItem(int index, TCommentItem item);

	public native int GetChildItemCount();

	public native String GetComment();

	public native String GetDatetime();

	public native String GetDepartment();

	public native String GetFullName();

	public native String GetHeadImage();

	public native String GetID();

	public native boolean GetIsLiked();

	public native String GetUsername();

	public native int Getpv();

	public native int Getreply();

	public native boolean SetComment(String comment);

	public native boolean SetDatetime(String datetime);

	public native boolean SetDepartment(String department);

	public native boolean SetFullName(String fullName);

	public native boolean SetHeadImage(String headImage);

	public native boolean SetID(String id);

	public native boolean SetIsLiked(boolean isLiked);

	public native boolean SetUsername(String username);

	public native boolean Setpv(int pv);

	public native boolean Setreply(int reply);
}
