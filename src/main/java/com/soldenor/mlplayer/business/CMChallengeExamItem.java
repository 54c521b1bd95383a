/*
 * Native-backed exam question item that CMChallengeExam fills through GetItem; image, title, brief
 * and ID are read and written natively, and the parent constructor gets 0 before the native object
 * is created. finalize releases the native object when the item is collected.
 */
package com.soldenor.mlplayer.business;

public class CMChallengeExamItem extends CMQuestionhandler {
	
	public CMChallengeExamItem() {
		super(0);
		nativeConstructor();
	}

	protected CMChallengeExamItem(int mInstance) {
		super(0);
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
    public native CMChallengeExamItem CopyFromCMChallengeExamItem(CMChallengeExamItem source);

	public native boolean SetImage(String str);
	public native String GetImage();
	public native boolean SetTitle(String str);
	public native String GetTitle();
	public native boolean SetBrief(String str);
	public native String GetBrief();
	public native boolean SetID(String str);
	public native String GetID();
	
	private native void nativeConstructor();
	private native void nativeDestructor();
}
