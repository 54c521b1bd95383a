/*
 * One message within a topic: its text, send date, id, and the sender's icon, full name and
 * username. All are exposed as native string getters and setters; the public constructor sets up
 * the native state and finalize tears it down.
 */
package com.soldenor.mlplayer.business;

public class TTopicMessageItem {
    protected int mNativeObj = 0;

    /**
     * Ignores its argument and creates no native state.
     */
    protected TTopicMessageItem(int mObj){}

    public TTopicMessageItem(){
        nativeConstructor();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native String GetMsg();
    public native String GetSender_icon();
    public native String GetSender_fullname();
    public native String GetSenddate();
    public native String GetID();
    public native String GetSender_username();

    public native boolean SetMsg(String msg);
    public native boolean SetSender_icon(String Sender_icon);
    public native boolean SetSender_fullname(String Sender_fullname);
    public native boolean SetSenddate(String Senddate);
    public native boolean SetID(String ID);
    public native boolean SetSender_username(String Sender_username);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
