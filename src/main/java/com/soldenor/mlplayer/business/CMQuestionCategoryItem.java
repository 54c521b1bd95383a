/*
 * Native-backed category node holding an id, a title and wrong, uncompleted and total question
 * counts, with child nodes reached by index through ChildItemCount and GetChildItem. Every getter
 * and setter is a native call, and each setter reports its outcome as a boolean.
 */
package com.soldenor.mlplayer.business;

public class CMQuestionCategoryItem
{
    protected int mNativeObj = 0;

    public CMQuestionCategoryItem()
    {
        nativeConstructor();
    }

    /**
     * Records the given value in mNativeObj instead of calling nativeConstructor; finalize still
     * calls nativeDestructor.
     */
    protected CMQuestionCategoryItem(int nNativeObj)
    {
        mNativeObj = nNativeObj;
    }

    @Override
    protected void finalize() throws Throwable
    {
        nativeDestructor();
    }

    private native void nativeConstructor();
    private native void nativeDestructor();
	public native String GetID();
	public native String GetTitle();
	public native int GetWrongcount();
	public native int GetUncompletecount();
	public native int GetQuestioncount();
	public native int ChildItemCount();
	public native CMQuestionCategoryItem GetChildItem(int nIndex);
	public native boolean SetID(String strId);
	public native boolean SetTitle(String strTitle);
	public native boolean SetWrongcount(int nWrongCount);
	public native boolean SetUncompletecount(int nUncompleteCount);
	public native boolean SetQuestioncount(int nQuestionCount);
}
