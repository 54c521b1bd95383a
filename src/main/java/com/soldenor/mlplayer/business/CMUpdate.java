/*
 * Bridges a native update object to a Java listener. The public constructor keeps the listener and
 * hands nativeConstructor a WeakReference to this object. callback takes that reference, an event
 * type and two ints, and posts them to mHandler, which calls the listener's progress or finish
 * method on the main thread. finalize releases the native side through nativeDestructor.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;

import java.lang.ref.WeakReference;

public class CMUpdate {
    /**
     * Runs on the main looper, so listener calls happen on the main thread. The listener field is
     * read when the message is delivered, so a null listener drops the event.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: // update progress
                if (m_pListener1 != null)
                    m_pListener1.OnUpdateDataProgress(msg.arg1);
                break;
            case 2: // update finished
                if (m_pListener1 != null)
                    m_pListener1.OnUpdateDataFinish(msg.arg1);
                break;
            default:
                Log.e(TAG, "[ " + "CMUpdate" + " handleMessage ] "
                        + "Unknown type: " + msg.what);
                break;
            }
        }
    };

    protected int mNativeObj;
    private int mJniData;
    private static final String TAG = "CMUpdate-Java";
    protected IMUpdateDataListener m_pListener1;

    /**
     * Ignores its argument and skips nativeConstructor, so no native object is set up here.
     */
    protected CMUpdate(int nativeObj){
        mNativeObj = 0;
        m_pListener1 = null;
    }

    public CMUpdate(IMUpdateDataListener pListener){
        mNativeObj = 0;
        m_pListener1 = null;
        m_pListener1 = pListener;
        nativeConstructor(new WeakReference<CMUpdate>(this));
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }
 
    @SuppressWarnings("unused")
    private static void callback(Object ref, int type, int e1, int e2) {
        @SuppressWarnings("unchecked")
        CMUpdate pObj = ((WeakReference<CMUpdate>) ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMUpdate obj from callback is null");
            return;
        }
        java.lang.Object pMessage = pObj.mHandler.obtainMessage(type, e1, e2, null);
        pObj.mHandler.sendMessage((Message) pMessage);
    }

    private native void nativeConstructor(Object ref);

    private native void nativeDestructor();

    public native boolean Update();

    public native boolean HasNewVersion();

    public native java.lang.String GetPathName();

    public native void Cancel();

}
