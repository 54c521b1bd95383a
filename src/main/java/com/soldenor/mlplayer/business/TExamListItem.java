package com.soldenor.mlplayer.business;

public class TExamListItem {
	protected int mNativeObj = 0;

	public TExamListItem() {
		nativeConstructor();
	}

	protected TExamListItem(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();

	private native void nativeDestructor();

	public native String GetCategory();

	public native String GetCompletetime();

	/**
	 * Current index and remaining time are plain ints with no range check in Java; any bounds are
	 * left to native code.
	 */
	public native int GetCurrIndex();

	public native String GetDesc();

	public native int GetDuration();

	/**
	 * The full mark is a String while the pass mark is an int, so a caller comparing the two has
	 * to convert one of them.
	 */
	public native String GetFullmark();

	public native String GetID();

	public native boolean GetIsComplete();

	public native boolean GetIsFromzx();

	public native int GetPassmark();

	public native String GetPubdate();

	public native int GetQuestioncount();

	public native int GetRanking();

	public native String GetRankurl();

	public native int GetRemainTime();

	public native int GetRequirecount();

	public native String GetTestscores();

	public native String GetTitle();

	public native int GetUncompletecount();

	public native int GetUsercompletecount();

	public native boolean GetViewAnswer();

	public native boolean SetCategory(String category);

	public native boolean SetCompletetime(String completeTime);

	public native boolean SetCurrIndex(int currIndex);

	public native boolean SetDesc(String desc);

	public native boolean SetDuration(int duration);

	public native boolean SetFullmark(String fullMark);

	public native boolean SetID(String id);

	public native boolean SetIsComplete(boolean isComplete);

	public native boolean SetIsFromzx(boolean isFromzx);

	public native boolean SetPassmark(int passMark);

	public native boolean SetPubdate(String pubDate);

	public native boolean SetQuestioncount(int questionCount);

	public native boolean SetRanking(int ranking);

	public native boolean SetRankurl(String rankUrl);

	public native boolean SetRemainTime(int remainTime);

	public native boolean SetRequirecount(int requireCount);

	public native boolean SetTestscores(String testScores);

	public native boolean SetTitle(String title);

	public native boolean SetUncompletecount(int uncompleteCount);

	public native boolean SetUsercompletecount(int userCompleteCount);

	public native boolean SetViewAnswer(boolean viewAnswer);
}
