/*
 * Bridges a native message list to Java and mirrors its rows in mItems as TMessageItem objects.
 * The static callback hands each event to a Handler on the main looper. On code 2 the handler
 * pulls the native rows that are not yet cached, and on codes 1 and 2 it notifies the single
 * update listener. size and get read only the Java copy, which changes only on the main thread.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMMessageList {
    private final static String TAG = "CMMessageList-Java";

    /**
     * Runs on the main thread. Progress (1) goes straight to the listener, finish (2) first syncs
     * mItems, and unknown codes are logged.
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
                // The start index is the cache size. For example, 4 cached rows and a native count
                // of 9 read indices 4 to 8, while a refresh clears the cache and reads 0 to 8. If
                // the native count is not larger than the cache, the loop adds nothing.
                int pos = mItems.size();
                int count = GetItemCount();
                if (IsRefresh()) {
                    mItems.clear();
                    pos = 0;
                }
                for (int i = pos; i < count; i++) {
                    TMessageItem item = new TMessageItem();
                    if (GetItem(i, item)) {
                        mItems.add(item);
                    }
                }
                // Finish is not reported when arg1 is 100, though the rows are still copied.
                if (msg.arg1 != 100 && m_pListener1 != null) {
                    m_pListener1.OnUpdateDataFinish(msg.arg1);
                }
                break;
            default:
                Log.e(TAG, "[ CMMessageList handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    public CMMessageList(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        nativeConstructor(new WeakReference<CMMessageList>(this));
    }

    /**
     * Skips nativeConstructor entirely, leaving this instance without a native peer registration.
     */
    protected CMMessageList (int nativeObj) {
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private native void nativeDestructor();
    private native void nativeConstructor(Object pThis);

    private int mJniData = 0;

    public native boolean Update(TMessageItem item);

    public native void Cancel();
    public native boolean GetList(int limitcount);
    public native boolean Refresh(TMessageItem item);

    public native boolean IsEnd();
    public native boolean IsRefresh();
    public native boolean IsRunning();
    public native boolean RequestMore();
    public native void SetRequestType(int type);
    private native boolean GetItem(int nIndex, TMessageItem item);
    private native int GetItemCount();

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;

    public int size() {
        return mItems.size();
    }

    // ArrayList的小标越界应该返回的是null， 调用方应该需要判断一下是否为null
    public TMessageItem get(int nIndex) {
        TMessageItem pRet = null;
        try {
            pRet = mItems.get(nIndex);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "TMessageItem get error. " + nIndex + " of " + size());
        }
        return pRet;
    }

    private ArrayList<TMessageItem> mItems = new ArrayList<TMessageItem>();

    @SuppressWarnings("unchecked")
    private static void callback (Object ref, int what, int arg1, int arg2) {
        // The weak reference does not keep the wrapper alive; a null result means it was
        // collected, and the event is discarded after logging.
        CMMessageList pObj = ((WeakReference<CMMessageList>)ref).get();
        if (pObj == null) {
            Log.e(TAG,"CMMessageList obj from callback is null");
        } else {
            // obtainMessage reuses pooled Message objects; arg1 and arg2 carry the native values
            // unchanged.
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }
}
