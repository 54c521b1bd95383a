/*
 * Summary of a survey in a list: title, description, expiry date, id, and invited and completed
 * counts. All of it is kept on the native side and reached through native getter and setter pairs,
 * and construction and finalization create and destroy that native state.
 */
package com.soldenor.mlplayer.business;

public class TSurveyListItem {
    protected int mNativeObj = 0;

    /**
     * Skips nativeConstructor and drops its argument.
     */
    protected TSurveyListItem(int mObj){}

    public TSurveyListItem(){
        nativeConstructor();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native int GetInvitecount();
    public native int GetCompletecount();
    public native String GetDesc();
    public native String GetID();
    public native String GetTitle();
    public native String GetExpiredate();

    public native boolean SetInvitecount(int Invitecount);
    public native boolean SetCompletecount(int Completecount);
    public native boolean SetDesc(String desc);
    public native boolean SetID(String ID);
    public native boolean SetTitle(String Title);
    public native boolean SetExpiredate(String Expiredate);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
