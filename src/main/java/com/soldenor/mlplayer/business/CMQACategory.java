/*
 * Exposes one native-backed tree of Q&A categories through a lazily created singleton. Native
 * events pass through the static callback to a main-thread Handler, which forwards progress (1)
 * and finish (2) to the single update listener. No rows are cached in Java; top-level and child
 * categories are read from the native side as CMQACategoryItem objects through TopItemCount,
 * GetTopItem and each item's children.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMQACategory {
    private final static String TAG = "CMQACategory-Java";
    private static CMQACategory gCMQACategory = null;

    /**
     * Main-looper Handler with no case 3. Any other code, including 3, is only logged.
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
            default:
                Log.e(TAG, "[ CMQACategory handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    /**
     * The first call builds the instance and registers its weak reference with the native side;
     * later calls return the same object.
     */
    public static CMQACategory GetInstance() {
        if (gCMQACategory == null) {
            gCMQACategory = new CMQACategory();
        }
        return gCMQACategory;
    }

    /**
     * Protected, so callers obtain the instance through GetInstance.
     */
    protected CMQACategory() {
        nativeConstructor(new WeakReference<CMQACategory>(this));
    }

    /**
     * Registers nothing natively; only the no-argument constructor calls nativeConstructor.
     */
    protected CMQACategory (int nativeObj) {
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private native void nativeDestructor();
    private native void nativeConstructor(Object pThis);

    private int mJniData = 0;

    public native boolean Update(CMQACategoryItem item);

    public native void Cancel();
    public native boolean Refresh(CMQACategoryItem item);

    public native boolean IsEnd();
    public native boolean IsRefresh();
    public native boolean IsRunning();
    public native boolean RequestMore();
    public native void SetRequestType(int type);
    public native boolean GetItem(int nIndex, CMQACategoryItem item);
    public native int GetItemCount();

    public native void nativeSetListener(Object listener);
    public native boolean UpdateData();
    public native void CancelUpdate();
    public native int TopItemCount();
    public native CMQACategoryItem GetTopItem(int nIndex);

    public native void ClearTree();

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;

    /**
     * Sets the Java field read by mHandler and passes the same listener to the native side.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        nativeSetListener(pListener);
    }

    @SuppressWarnings("unchecked")
    private static void callback (Object ref, int what, int arg1, int arg2) {
        // A null result means the singleton was collected; the event is logged and not delivered.
        CMQACategory pObj = ((WeakReference<CMQACategory>)ref).get();
        if (pObj == null) {
            Log.e(TAG,"CMQACategory obj from callback is null");
        } else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }
}
