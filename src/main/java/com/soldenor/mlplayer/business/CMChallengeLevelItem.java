/*
 * Native-backed level entry with string fields for image, title, flag, brief URL, grade and ID,
 * plus native child levels. Children are read by index: ChildItemCount gives the range and
 * GetChildItem fills an item the caller created, returning whether it succeeded. finalize releases
 * the native object when the Java object is collected.
 */
package com.soldenor.mlplayer.business;

public class CMChallengeLevelItem {

	public CMChallengeLevelItem() {
		nativeConstructor();
	}

	protected CMChallengeLevelItem(int mInstance) {
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}
	
    // Function:
    //		Assignment operator
    // Entry:
    // 		source: [in/out] 
    // Return:
	//		current object.
    public native CMChallengeLevelItem CopyFromCMChallengeLevelItem(CMChallengeLevelItem source);

	public native boolean SetImage(String str);
	public native String GetImage();
	public native boolean SetTitle(String str);
	public native String GetTitle();
	public native boolean SetFlag(String str);
	public native String GetFlag();
	public native boolean SetBriefUrl(String str);
	public native String GetBriefUrl();
	public native boolean SetGrade(String str);
	public native String GetGrade();
	public native boolean SetID(String str);
	public native String GetID();
	
	public native int ChildItemCount();
	public native boolean GetChildItem(int nIndex, CMChallengeLevelItem item);
	
	private native void nativeConstructor();
	private native void nativeDestructor();
	/**
	 * Neither constructor sets it on the Java side, so it stays 0 there.
	 */
	protected int mNativeObj = 0;
}
