/*
 * Bridges a native message-info list to Java and keeps a Java copy of its rows in mItems. The
 * static callback receives events, apparently from native code, and reposts them to a main-thread
 * Handler. On a finish event the handler copies any new native rows into mItems and then informs
 * the listener. Callers read the copy through size and get, so the copy is current only after code
 * 2 has been handled.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMMessageInfoList {
    private final static String TAG = "CMMessageInfoList-Java";

    /**
     * Bound to the main looper, so listener calls and every change to mItems run on the main
     * thread, whatever thread posted the event. Code 1 forwards progress, code 2 syncs the cache,
     * and any other code is only logged.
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
                // Appends starting at the current cache size. With 10 rows cached and a native
                // count of 15, indices 10 to 14 are read. When IsRefresh is true the cache is
                // cleared and indices 0 to 14 are read. A row is added only if GetItem returns
                // true.
                int pos = mItems.size();
                int count = GetItemCount();
                if (IsRefresh()) {
                    mItems.clear();
                    pos = 0;
                }
                for (int i = pos; i < count; i++) {
                    TMessageInfoItem item = new TMessageInfoItem();
                    if (GetItem(i, item)) {
                        mItems.add(item);
                    }
                }
                // An arg1 of 100 still syncs the cache but reports no finish to the listener.
                if (msg.arg1 != 100 && m_pListener1 != null) {
                    m_pListener1.OnUpdateDataFinish(msg.arg1);
                }
                break;
            default:
                Log.e(TAG, "[ CMMessageInfoList handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    public CMMessageInfoList(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        nativeConstructor(new WeakReference<CMMessageInfoList>(this));
    }

    /**
     * Makes no native call, so no weak reference is registered and mNativeObj stays 0.
     */
    protected CMMessageInfoList (int nativeObj) {
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the native side when the garbage collector finalizes this wrapper.
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private native void nativeDestructor();
    private native void nativeConstructor(Object pThis);

    private int mJniData = 0;

    public native boolean Update(TMessageInfoItem item);

    public native void Cancel();
    public native boolean GetList(String limit, int limitcount);
    public native boolean Refresh(TMessageInfoItem item);

    public native boolean IsEnd();
    public native boolean IsRefresh();
    public native boolean IsRunning();
    public native boolean RequestMore();
    public native void SetRequestType(int type);
    private native boolean GetItem(int nIndex, TMessageInfoItem item);
    private native int GetItemCount();

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;

    public int size() {
        return mItems.size();
    }

    // ArrayList的小标越界应该返回的是null， 调用方应该需要判断一下是否为null
    public TMessageInfoItem get(int nIndex) {
        TMessageInfoItem pRet = null;
        try {
            pRet = mItems.get(nIndex);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "TMessageInfoItem get error. " + nIndex + " of " + size());
        }
        return pRet;
    }

    private ArrayList<TMessageInfoItem> mItems = new ArrayList<TMessageInfoItem>();

    @SuppressWarnings("unchecked")
    private static void callback (Object ref, int what, int arg1, int arg2) {
        // ref must be a WeakReference to this class, or the cast throws. The weak reference lets
        // the wrapper be collected; once it is gone, the event is logged and dropped.
        CMMessageInfoList pObj = ((WeakReference<CMMessageInfoList>)ref).get();
        if (pObj == null) {
            Log.e(TAG,"CMMessageInfoList obj from callback is null");
        } else {
            // Reposted rather than handled here, so the listener runs on the main thread.
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }
}
