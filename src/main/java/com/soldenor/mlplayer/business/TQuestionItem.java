/*
 * Represents a quiz question item (answer text, own and right answers, category, description,
 * value, type, and checked, right and wrong flags) solely through native getters and setters. Two
 * getter families sit side by side, one prefixed GetQuestionItem and one not. Only the unprefixed
 * family has matching setters; for example, GetType pairs with SetType. The public constructor
 * creates the native state and the finalizer releases it.
 */
package com.soldenor.mlplayer.business;

public class TQuestionItem {
    protected int mNativeObj = 0;

    /**
     * Ignores the int and does not call nativeConstructor, unlike the no-argument constructor.
     */
    protected TQuestionItem(int mObj){}

    public TQuestionItem(){
        nativeConstructor();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    /**
     * None of the prefixed getters from here down have Set counterparts.
     */
    public native String GetQuestionItemAnswer();
    public native boolean GetQuestionItemChecked();
    public native String GetQuestionItemMyAnswer();
    public native String GetQuestionItemDescription();
    public native int GetQuestionItemValue();
    public native String GetQuestionItemCategory();
    public native String GetQuestionItemQuestion();
    public native String GetQuestionItemRightAnswer();
    public native int GetQuestionItemType();
    public native String GetQuestionItemID();
    public native boolean GetQuestionItemRight();
    public native int GetValue();
    public native String GetCategory();
    public native String GetDescription();
    public native String GetAnswer();
    public native String GetID();
    public native String GetQuestion();
    public native boolean GetsChecked();
    public native String GetRightAnswer();
    public native boolean GetsRight();
    /**
     * GetsWrong and GetsWrongOrig are distinct native calls, each with its own setter.
     */
    public native boolean GetsWrong();
    public native boolean GetsWrongOrig();
    public native String GetMyAnswer();
    public native int GetType();

    public native boolean SetValue(int value);
    public native boolean SetCategory(String category);
    public native boolean SetDescription(String description);
    public native boolean SetAnswer(String answer);
    public native boolean SetID(String id);
    public native boolean SetQuestion(String question);
    public native boolean SetsChecked(boolean checked);
    public native boolean SetRightAnswer(String rightanswer);
    public native boolean SetsRight(boolean right);
    public native boolean SetsWrong(boolean wrong);
    public native boolean SetsWrongOrig(boolean wrongorig);
    public native boolean SetMyAnswer(String myanswer);
    public native boolean SetType(int type);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
