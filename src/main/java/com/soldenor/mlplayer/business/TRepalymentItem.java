/*
 * Carries a reply entry through native getters and setters: full name, username, department, head
 * image, comment, date-time, an int reply value and an id. The public constructor creates the
 * native state and finalize destroys it.
 */
package com.soldenor.mlplayer.business;

public class TRepalymentItem {
    protected int mNativeObj = 0;
    /**
     * Leaves native state uncreated, since it ignores its argument and skips nativeConstructor.
     */
    protected TRepalymentItem(int mObj){}

    public TRepalymentItem(){
        nativeConstructor();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native String GetFullName();
    public native String GetComment();
    public native String GetDepartment();
    public native String GetHeadImage();
    public native String GetDatetime();
    public native String GetUsername();
    public native int Getreply();
    public native String GetID();

    public native boolean SetFullName(String FullName);
    public native boolean SetComment(String Comment);
    public native boolean SetDepartment(String Department);
    public native boolean SetHeadImage(String HeadImage);
    public native boolean SetDatetime(String Datetime);
    public native boolean SetUsername(String Username);
    public native boolean Setreply(int reply);
    public native boolean SetID(String id);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
