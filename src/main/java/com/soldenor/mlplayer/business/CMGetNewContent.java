/*
 * Wraps a native content loader in one lazily created instance, whose constructor passes a weak
 * reference of itself to nativeConstructor. Events come back through the static callback and are
 * turned into messages on a main-looper Handler, so progress and finish reach the
 * IMUpdateDataListener on the main thread. No items are cached in Java. Callers read GetItemCount
 * and fetch each entry by index through the typed Get*Item methods, passing in the object to be
 * filled.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMGetNewContent {
    private static final String TAG = "CMGetNewContent-Java";
    private static CMGetNewContent gCMGetNewContent = null;

    /**
     * Bound to the main looper, so handleMessage runs on the main thread whatever thread posted
     * the message. The listener is read when the message is delivered, so a SetListener call made
     * after posting still decides who is told.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // progress
                    if (m_pListener1!=null) {
                        m_pListener1.OnUpdateDataProgress(msg.arg1);
                    }
                    break;
                case 2: // finish
                    if (m_pListener1!=null) {
                        m_pListener1.OnUpdateDataFinish(msg.arg1);
                    }
                    break;
                default:
                    Log.e(TAG, "[ CMGetNewContent handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    /**
     * Creates the instance on the first call and returns that same object afterwards. The static
     * field keeps it reachable, so the weak reference given to nativeConstructor stays valid.
     */
    public static CMGetNewContent GetInstance(){
        if (gCMGetNewContent == null){
            gCMGetNewContent = new CMGetNewContent();
        }
        return gCMGetNewContent;
    }

    /**
     * Builds an object without calling nativeConstructor, so no weak reference is handed over for
     * callbacks.
     */
    protected CMGetNewContent(int nativeObj){

    }
    protected CMGetNewContent() {
        nativeConstructor(new WeakReference<CMGetNewContent>(this));
    }


    protected int mNativeObj = 0;
    private int mJniData = 0;
    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    /**
     * Keeps the listener for the Java handler and also passes it to nativeSetListener.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener){
        m_pListener1 = pListener;
        nativeSetListener(pListener);
    }


    /**
     * Resolves the weak reference, and if the object has already been collected, the event is
     * logged and dropped. Otherwise what, arg1 and arg2 are copied into a pooled Message and
     * queued, and the switch in mHandler decides what happens to it.
     */
    private static void callback(Object ref, int what, int arg1, int arg2){
        CMGetNewContent pObj = (CMGetNewContent)((WeakReference)ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMGetNewContent obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }

    public native void nativeSetListener(Object pListener);
    private native void nativeConstructor(Object weakRef);
    private native void nativeDestructor();
    public native boolean Load();
    public native void Update();
    public native void Cancel();
    public native boolean IsRunning();
    public native int GetItemCount();

    public native int GetItemType(int nIndex);
    public native boolean GetBrowserItem(int nIndex, TBrowserItem pItem);
    public native int GetBrowserItemModel(int nIndex);
    public native boolean GetContentItem(int nIndex, TNewContentItem pItem);
    public native boolean GetExamItem(int nIndex, TExamListItem pItem);
    public native boolean GetExerciseItem(int nIndex, TExerciseListItem pItem);
    public native boolean GetApplyItem(int nIndex, TTrainApplyItem pItem);
    public native boolean GetMyTrainItem(int nIndex, TMyTrainItem pItem);
    public native boolean GetQuestionItem(int nIndex, TQAItem pItem);
    public native boolean GetSignInItem(int nIndex, TTrainSignInItem pItem);
    public native boolean GetSurveyItem(int nIndex, TSurveyListItem pItem);


    public native void GetNewContent(String strCmdID, String strCmdType);
    public native boolean Set_cmdID(String strCmdID);
    public native String Get_cmdID();
    public native boolean Set_cmdtype(String strCmdType);
    public native String Get_cmdtype();
    public native boolean Set_isPush(boolean bPush);
    public native boolean Get_isPush();
}
