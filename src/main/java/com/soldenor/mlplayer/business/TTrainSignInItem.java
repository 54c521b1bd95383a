/*
 * Holds a training sign-in record whose fields stay in native code, plus native actions such as
 * SignInTrain, Update, RequestInfo and Refresh. At public construction, native code receives a
 * WeakReference to the object and reports events through the static callback, which posts them to
 * a main-looper Handler. The Handler forwards codes 1 and 2 to the update-data listener and code 3
 * to the simple-result listener that SetListener stored.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TTrainSignInItem {

    private static final String TAG = "TTrainSignInItem-Java";

    protected int mNativeObj = 0;
    private int mJniData = 0;

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;

    /**
     * Created before nativeConstructor runs, so it already exists by the time any native callback
     * can reach it.
     */
    private final Handler mHandler;

    /**
     * Only sets up the Handler; the int is ignored, and without nativeConstructor no WeakReference
     * to this instance reaches native code through it.
     */
    protected TTrainSignInItem(int mObj) {
        this.mHandler = new Handler(Looper.getMainLooper()) {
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
                        Log.e(TAG, "[ TTrainSignInItem handleMessage ] Unknown type: " + msg.what);
                        break;
                }
            }
        };
    }

    public TTrainSignInItem(){
        this.mHandler =  new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // For instance, what 1 with arg1 40 calls OnUpdateDataProgress(40); arg2 is
                // carried but never read.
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
                        // Unrecognised codes are only logged.
                        Log.e(TAG, "[ TTrainSignInItem handleMessage ] Unknown type: " + msg.what);
                        break;
                }
            }
        };
        nativeConstructor(new WeakReference <TTrainSignInItem>(this));
    }

    @Override
    protected void finalize() throws Throwable {
        // By the time this runs, the WeakReference held for callbacks returns null, so late
        // callbacks just log an error.
        nativeDestructor();
    }

    public native int GetMode();
    public native String GetSignInTime();
    public native int GetSignInNum();
    public native String GetTitle();
    public native String GetAddress();
    public native String GetFlag();
    public native String GetID();
    public native boolean SignInTrain();
    public native String GetTrainID();
    public native void Cancel();
    public native TTrainSignInItem CopyFromTTrainSignInItem(TTrainSignInItem pTTrainSignInItem);
    public native String GetImageURL();
    public native boolean Refresh();
    public native boolean RequestInfo();
    public native boolean Update();
    public native String GetTime();

    public native boolean SetMode(int Mode);
    public native boolean SetSignInTime(String SignInTime);
    public native boolean SetSignInNum(int SignInNum);
    public native boolean SetTitle(String Title);
    public native boolean SetAddress(String address);
    public native boolean SetFlag(String flag);
    public native boolean SetID(String id);
    public native boolean SetTrainID(String trainID);
    public native boolean SetImageURL(String ImageURL);
    public native boolean SetTime(String Time);


    /**
     * Writes the fields that handleMessage reads and also registers the listeners with native
     * code; passing null for one listener makes the Handler skip its events.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMSimpleResultListener pSimpleResultListener){
        m_pListener1 = pUpdateDataListener;
        m_pListener2 = pSimpleResultListener;
        nativeSetListener(pUpdateDataListener, pSimpleResultListener);
    }
    public native void nativeSetListener(Object updateDataListener, Object simpleResultListener);

    // Called from native code; hands the event over to the main thread.
    private static void callback(Object o_ref, int what, int arg1, int arg2) {
        // Casts the raw WeakReference back to this type; a null referent means the object was
        // already collected.
        TTrainSignInItem pObj = (TTrainSignInItem) ((WeakReference) o_ref).get();
        if (pObj == null) {
            Log.e(TAG, "TTrainSignInItem obj from callback is null");
        } else {
            // Posting through the Handler moves listener calls off the native thread onto the main
            // thread, in the order the events arrive.
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object o_this);
    private native void nativeDestructor();
}
