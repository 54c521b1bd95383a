package com.soldenor.mlplayer.business;

public class TExerciseListItem {
	protected int mNativeObj = 0;

	public TExerciseListItem() {
		nativeConstructor();
	}

	protected TExerciseListItem(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();

	private native void nativeDestructor();

	public native String GetCategory();

	public native int GetCurIndex();

	public native String GetDesc();

	/**
	 * The five GetExerciseListItem getters have no matching setters in this class; only Category,
	 * Desc, ID, Pubdate and Title are settable, under their short names, and what the long-named
	 * getters return is decided in native code.
	 */
	public native String GetExerciseListItemCategory();

	public native String GetExerciseListItemDesc();

	public native String GetExerciseListItemID();

	public native String GetExerciseListItemPubdate();

	public native String GetExerciseListItemTitle();

	public native String GetID();

	public native String GetPubdate();

	public native int GetQuestioncount();

	public native int GetRightCount();

	public native String GetTitle();

	public native String GetTrainID();

	public native int GetUncompletecount();

	public native int GetUsercompletecount();

	public native int GetWrongCount();

	public native boolean SetCategory(String category);

	public native boolean SetCurIndex(int curIndex);

	public native boolean SetDesc(String desc);

	public native boolean SetID(String id);

	public native boolean SetPubdate(String pubDate);

	public native boolean SetQuestioncount(int questionCount);

	public native boolean SetRightCount(int rightCount);

	public native boolean SetTitle(String title);

	public native boolean SetTrainID(String trainId);

	public native boolean SetUncompletecount(int uncompleteCount);

	public native boolean SetUsercompletecount(int userCompleteCount);

	public native boolean SetWrongCount(int wrongCount);
}
