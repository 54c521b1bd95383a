/*
 * Represents an application to a training session whose fields live in native code, along with
 * native actions such as Apply, Update, RequestInfo, Refresh and CancelApply. The public
 * constructor builds a main-looper Handler, then gives native code a WeakReference to this object.
 * Native code reports events through the static callback, which turns them into Messages on that
 * Handler, and the Handler calls the listeners stored by SetListener. Events handled while the
 * matching listener is null are discarded, so listeners should be set first.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TTrainApplyItem {

    private static final String TAG = "TTrainApplyItem-Java";

    protected int mNativeObj = 0;
    private int mJniData = 0;

    /**
     * Receives event codes 1 and 2 from the Handler; assigned by SetListener and read on the main
     * thread.
     */
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;

    /**
     * Bound to the main Looper, so every listener call runs on the main thread, whatever thread
     * the native callback came from.
     */
    private final Handler mHandler;

    /**
     * Builds the same Handler as the public constructor but never calls nativeConstructor, so no
     * WeakReference to this instance reaches native code through it; the argument is ignored.
     */
    protected TTrainApplyItem(int mObj) {
        this.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Dispatches by event code, forwarding only arg1; arg2 is ignored. For example,
                // what 2 with arg1 5 calls OnUpdateDataFinish(5), and code 3 goes to m_pListener2.
                switch (msg.what) {
                    case 1 :
                        if (m_pListener1 != null)
                            m_pListener1.OnUpdateDataProgress(msg.arg1);
                        break;
                    case 2 :
                        if (m_pListener1 != null)
                            m_pListener1.OnUpdateDataFinish(msg.arg1);
                        break;
                    case 3 :
                        if (m_pListener2 != null)
                            m_pListener2.OnRequestFinish(msg.arg1);
                        break;
                    // Codes other than 1 to 3 are logged and dropped.
                    default:
                        Log.e(TAG, "[ TTrainApplyItem handleMessage ] Unknown type: " + msg.what);
                        break;
                }
            }
        };
    }

    public TTrainApplyItem(){
        this.mHandler =  new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1 :
                        if (m_pListener1 != null)
                            m_pListener1.OnUpdateDataProgress(msg.arg1);
                        break;
                    case 2 :
                        if (m_pListener1 != null)
                            m_pListener1.OnUpdateDataFinish(msg.arg1);
                        break;
                    case 3 :
                        if (m_pListener2 != null)
                            m_pListener2.OnRequestFinish(msg.arg1);
                        break;
                    default:
                        Log.e(TAG, "[ TTrainApplyItem handleMessage ] Unknown type: " + msg.what);
                        break;
                }
            }
        };
        // Comes after mHandler is assigned, because callback reads mHandler. Since native code
        // holds only a WeakReference, this object can still be collected and finalized.
        nativeConstructor(new WeakReference <TTrainApplyItem>(this));
    }

    @Override
    protected void finalize() throws Throwable {
        // Weak references are cleared before finalization, so by now the callback's get() yields
        // null and late events are only logged.
        nativeDestructor();
    }

    public native int GetAppliedNum();
    public native String GetAppliedTime();
    public native String GetPlanPerson();
    public native String GetDesc();
    public native String GetAddress();
    public native String GetApplyAddress();
    public native String GetFlag();
    public native String GetID();
    public native boolean Apply(String choosed_address_id);
    public native boolean Update();
    public native boolean RequestInfo();
    public native boolean Refresh();
    public native void Cancel();
    public native String GetTrainID();
    public native boolean CancelApply();
    public native String GetImageURL();
    public native String GetApplyTime();
    public native String GetTitle();
    public native TTrainApplyItem CopyFromTTrainApplyItem(TTrainApplyItem pTrainApplyItem);
    public native String GetTrainTime();
    public native String GetChoosedAddressID();
    public native int GetEnableApply();
    public native int GetIsPass();
    public native int GetEnableCancelApply();

    public native boolean SetAppliedNum(int AppliedNum);
    public native boolean SetAppliedTime(String AppliedTime);
    public native boolean SetPlanPerson(String PlanPerson);
    public native boolean SetDesc(String Desc);
    public native boolean SetAddress(String Address);
    public native boolean SetApplyAddress(String ApplyAddress);
    public native boolean SetFlag(String Flag);
    public native boolean SetID(String id);
    public native boolean SetTrainID(String trainID);
    public native boolean SetImageURL(String ImageURL);
    public native boolean SetApplyTime(String ApplyTime);
    public native boolean SetTitle(String Title);
    public native boolean SetTrainTime(String TrainTime);
    public native boolean SetChoosedAddressID(String ChoosedAddressID);
    public native boolean SetEnableApply(int EnableApply);
    public native boolean SetIsPass(int IsPass);
    public native boolean SetEnableCancelApply(int EnableCancelApply);


    /**
     * Stores both listeners for the Handler and also passes them to native code; a null argument
     * silences that group of events in handleMessage.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMSimpleResultListener pSimpleResultListener){
        m_pListener1 = pUpdateDataListener;
        m_pListener2 = pSimpleResultListener;
        nativeSetListener(pUpdateDataListener, pSimpleResultListener);
    }
    public native void nativeSetListener(Object updateDataListener, Object simpleResultListener);

    // Called from native code; hands the event over to the main thread.
    private static void callback(Object o_ref, int what, int arg1, int arg2) {
        // o_ref is the WeakReference handed to nativeConstructor; get() returns null once this
        // object has been collected.
        TTrainApplyItem pObj = (TTrainApplyItem) ((WeakReference) o_ref).get();
        if (pObj == null) {
            Log.e(TAG, "TTrainApplyItem obj from callback is null");
        } else {
            // obtainMessage takes a pooled Message carrying what, arg1 and arg2; sendMessage
            // queues it, so handleMessage runs later on the main thread rather than on the native
            // caller's thread.
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object o_this);
    private native void nativeDestructor();
}
