/*
 * Holds a question-and-answer entry (counts, asker details, category, resolved and anonymous
 * flags, image links) entirely behind native accessors. Java keeps no copies of the values, so
 * every Get and Set call crosses into native code. The public constructor calls nativeConstructor,
 * and the finalizer calls nativeDestructor when the garbage collector reclaims the object.
 */
package com.soldenor.mlplayer.business;

public class TQAItem {
    /**
     * Initialised to 0 and never assigned by the Java code of this class.
     */
    protected int mNativeObj = 0;

    /**
     * Unlike the public constructor, this one ignores its argument and never calls
     * nativeConstructor.
     */
    protected TQAItem(int mObj){}

    public TQAItem(){
        nativeConstructor();
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs on the finalizer thread at a time the collector chooses, so native teardown is not
        // tied to when callers stop using the object.
        nativeDestructor();
    }

    public native int GetVC();
    public native String GetPubdate();
    public native int GetAttention();
    public native String GetQuestioner_icon();
    public native boolean GetIsresolved();
    public native String GetQuestion();
    public native boolean GetIsanonymity();
    public native String GetQcategorytitle();
    public native String GetQuestioner_fullname();
    public native int GetValue();
    public native String GetQuestioner_username();
    public native int GetAnswercount();
    public native int GetPV();
    public native String GetThumburl();
    public native String GetQcategoryid();
    public native String GetPic_url();
    public native String GetID();

    public native boolean SetVC(int VC);
    public native boolean SetPubdate(String Pubdate);
    public native boolean SetAttention(int Attention);
    public native boolean SetQuestioner_icon(String Questioner_icon);
    public native boolean SetIsresolved(boolean Isresolved);
    public native boolean SetQuestion(String Question);
    public native boolean SetIsanonymity(boolean Isanonymity);
    public native boolean SetQcategorytitle(String Qcategorytitle);
    public native boolean SetQuestioner_fullname(String Questioner_fullname);
    public native boolean SetValue(int Value);
    public native boolean SetQuestioner_username(String Questioner_username);
    public native boolean SetAnswercount(int Answercount);
    public native boolean SetPV(int PV);
    public native boolean SetThumburl(String Thumburl);
    public native boolean SetQcategoryid(String Qcategoryid);
    public native boolean SetPic_url(String Pic_url);
    public native boolean SetID(String ID);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
