/*
 * Bridges native microblog operations (send, reply, delete and several list fetches) to Java
 * listeners without caching any rows in Java. The static callback reposts each native event to a
 * main-thread Handler. There, codes 1 and 2 go to the update listener and code 3 goes to the
 * simple-result listener. Callers read results directly from the native side with GetItemCount and
 * GetItem.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMMicroblog {
    private final static String TAG = "CMMicroblog-Java";

    /**
     * Main-looper Handler, so both listeners run on the main thread. Code 2 only forwards arg1
     * here; unlike the list wrappers, there is no cache to sync.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                if (m_pListener1 != null) {
                    m_pListener1.OnUpdateDataProgress(msg.arg1);
                }
                break;
            case 2:
                if (m_pListener1 != null) {
                    m_pListener1.OnUpdateDataFinish(msg.arg1);
                }
                break;
            case 3:
                if (m_pListener2 != null) {
                    m_pListener2.OnRequestFinish(msg.arg1);
                }
                break;
            default:
                Log.e(TAG, "[ CMMicroblog handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    /**
     * Either listener may be null; events for a missing listener are ignored by the null checks in
     * the handler.
     */
    public CMMicroblog(IMCommon.IMUpdateDataListener pListener,
            IMCommon.IMSimpleResultListener pSimpleResultListener) {
        m_pListener1 = pListener;
        m_pListener2 = pSimpleResultListener;
        nativeConstructor(new WeakReference<CMMicroblog>(this));
    }

    /**
     * Registers nothing with the native side; only the public constructor calls nativeConstructor.
     */
    protected CMMicroblog (int nativeObj) {
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private native void nativeDestructor();
    private native void nativeConstructor(Object pThis);

    private int mJniData = 0;

    public native boolean SendMsg(String content);
    public native boolean SendMsg(String content, String picName);

    public native boolean ReplyMsg(String id, String content);

    /**
     * Public, unlike in the list wrappers, because this class keeps no Java copy; rows are read
     * from the native side on demand.
     */
    public native int GetItemCount();
    public native boolean GetItem(int nIndex, TMessageItem item);

    public native void Cancel();
    public native boolean GetPrivate();
    public native boolean GetPublic();
    public native boolean GetReply(String id);
    public native boolean GetSelf();
    public native boolean DeleteMsg(String id);

    public native boolean IsEnd();
    public native boolean IsRunning();
    public native boolean RequestMore();
    public native void SetPaging(boolean bOn);

    private IMCommon.IMUpdateDataListener m_pListener1 = null;
    private IMCommon.IMSimpleResultListener m_pListener2 = null;

    @SuppressWarnings("unchecked")
    private static void callback (Object ref, int what, int arg1, int arg2) {
        // A cleared weak reference means the wrapper was collected, so the event is logged and
        // dropped.
        CMMicroblog pObj = ((WeakReference<CMMicroblog>)ref).get();
        if (pObj == null) {
            Log.e(TAG,"CMMicroblog obj from callback is null");
        } else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }
}
