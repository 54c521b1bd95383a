/*
 * Bridges a native training-apply list to Java and caches its rows in mItems. Native events reach
 * the static callback and are reposted to a main-thread Handler. On code 2 the handler reads
 * native rows from mNextIndex up to the native count, then reports finish. The constructor takes
 * no listener; SetListener supplies it to both the Java field and the native side.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMMyTrainList {
    private final static String TAG = "CMMyTrainList-Java";

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                if (m_pListener1 != null) {
                    m_pListener1.OnUpdateDataProgress(msg.arg1);
                }
                break;
            case 2:
                // The cache is appended from the next native index not yet read. Eight rows read
                // and a native count of 12 adds indices 8 to 11.
                int pos = mNextIndex;
                int count = GetItemCount();
                if (IsRefresh()) {
                    mItems.clear();
                    pos = 0;
                }
                for (int i = pos; i < count; i++) {
                    TMyTrainItem item = new TMyTrainItem();
                    if (GetItem(i, item)) {
                        mItems.add(item);
                    }
                }
                // Records how far native reads have reached, even for rows whose GetItem failed,
                // so those rows are not retried. If the native count shrank, for example from 8 to
                // 5, the index stays at 8 and nothing is read. After a refresh with a count of 12,
                // the index becomes 12.
                mNextIndex = Math.max(pos, count);
                if (msg.arg1 != 100 && m_pListener1 != null) {
                    m_pListener1.OnUpdateDataFinish(msg.arg1);
                }
                break;
            default:
                Log.e(TAG, "[ CMMyTrainList handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    /**
     * No listener is set here; events before SetListener reach only the null checks.
     */
    public CMMyTrainList() {
        nativeConstructor(new WeakReference<CMMyTrainList>(this));
    }

    /**
     * Leaves the native side untouched and registers no weak reference.
     */
    protected CMMyTrainList (int nativeObj) {
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private native void nativeDestructor();
    private native void nativeConstructor(Object pThis);

    private int mJniData = 0;

    public native boolean Update(TMyTrainItem item);

    public native void Cancel();
    public native boolean RequestTrainApplyList();
    public native boolean Refresh(TMyTrainItem item);

    public native boolean IsEnd();
    public native boolean IsRefresh();
    public native boolean IsRunning();
    public native boolean RequestMore();
    public native void SetRequestType(int type);
    private native boolean GetItem(int nIndex, TMyTrainItem item);
    private native int GetItemCount();
    public native void nativeSetListener(Object listener);

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;

    public int size() {
        return mItems.size();
    }

    // ArrayList的小标越界应该返回的是null， 调用方应该需要判断一下是否为null
    public TMyTrainItem get(int nIndex) {
        TMyTrainItem pRet = null;
        try {
            pRet = mItems.get(nIndex);
        } catch (IndexOutOfBoundsException e) {
            // Logged at warning level, and null is returned, for both negative and too-large
            // indices.
            Log.w(TAG, "TMyTrainItem get error. " + nIndex + " of " + size());
        }
        return pRet;
    }

    private ArrayList<TMyTrainItem> mItems = new ArrayList<TMyTrainItem>();
    /**
     * The next native index to read. It can exceed mItems.size() when some GetItem calls returned
     * false.
     */
    private int mNextIndex = 0;

    /**
     * Stores the listener in Java for mHandler and forwards it to the native side.
     */
    public void SetListener(IMCommon.IMUpdateDataListener m_pListener) {
        m_pListener1 = m_pListener;
        nativeSetListener(m_pListener);
    }

    @SuppressWarnings("unchecked")
    private static void callback (Object ref, int what, int arg1, int arg2) {
        // Events for a collected instance are logged and dropped; the weak reference never keeps
        // the wrapper alive.
        CMMyTrainList pObj = ((WeakReference<CMMyTrainList>)ref).get();
        if (pObj == null) {
            Log.e(TAG,"CMMyTrainList obj from callback is null");
        } else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }
}
