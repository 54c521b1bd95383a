/*
 * Java wrapper around a native category node: every getter and setter is a native method, and
 * child nodes are reached by index through ChildItemCount and GetChildItem. The native side is
 * created in the public constructor and released from finalize, so its lifetime follows garbage
 * collection.
 */
package com.soldenor.mlplayer.business;

public class CMCategoryItem {

	public CMCategoryItem() {
		nativeConstructor();
	}

	protected CMCategoryItem(int mInstance) {
		mNativeObj = mInstance;
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();
	private native void nativeDestructor();

	public native void RemoveChildItem(int nIndex);
	public native int ChildItemCount();
	public native CMCategoryItem GetChildItem(int nIndex);
	public native int GetItemcount();
	public native String GetID();
	public native int GetPositionCourseItem();

	public native int FrontChildItemCount();
	public native int EnablesubscriptionChildItemCount();
	public native boolean GetEnablesubscription();
	public native CMCategoryItem GetEnablesubscriptionChildItem(int nIndex);

	public native boolean SetItemcount(int itemcount);
	public native boolean SetID(String str);

	public native boolean SetEnablesubscription(boolean enablesubscription);

	public native boolean SetTitle(String str);
	public native String GetTitle();
	public native boolean SetType(String str);
	public native String GetType();
	public native boolean SetImage(String str);
	public native String GetImage();

	public native boolean GetSubscription();
	public native void SetSubscription(boolean bsubscription);

	/**
	 * Set from the argument of the protected constructor; the public constructor leaves it at 0 on
	 * the Java side.
	 */
	protected int mNativeObj = 0;
}
