/*
 * Describes one user in a friend search: full name, username, icon, and int counters for friends,
 * experience, points and popularity. Every value is read and written through native calls.
 */
package com.soldenor.mlplayer.business;

public class TSearchFriendItem {
    protected int mNativeObj = 0;

    /**
     * The int argument is discarded and no native state is built.
     */
    protected TSearchFriendItem(int mObj){}

    public TSearchFriendItem(){
        nativeConstructor();
    }

    @Override
    protected void finalize() throws Throwable {
        // Native teardown happens only when the collector finalizes the object.
        nativeDestructor();
    }

    public native int GetFriends();
    public native int GetExperience();
    public native String GetFullname();
    public native String GetIcon();
    public native int GetPoint();
    public native String GetUsername();
    public native int GetPopular();

    public native boolean SetFriends(int Friends);
    public native boolean SetExperience(int Experience);
    public native boolean SetFullname(String Fullname);
    public native boolean SetIcon(String icon);
    public native boolean SetPoint(int Point);
    public native boolean SetUsername(String Username);
    public native boolean SetPopular(int Popular);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
