/*
 * Mirrors a natively loaded list of TBroadcastListItem entries in a Java ArrayList. Construction
 * registers a weak reference to this object with native code. Native events enter through the
 * static callback and are posted to a Handler on the main looper, so the cache and the listener
 * are touched only on the UI thread. Message 1 forwards progress, and message 2 syncs the cache
 * from the native store before reporting completion. Callers read the cache through size and get.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMBroadcastList {
    private static final String TAG = "CMBroadcastList-Java";

    protected int mNativeObj = 0;
    private int mJniData = 0;

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;

    /**
     * Java copy of the native items, changed only by the main-thread handler.
     */
    private ArrayList<TBroadcastListItem> mItems = new ArrayList<TBroadcastListItem>();

    public CMBroadcastList(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        nativeConstructor(new WeakReference<CMBroadcastList>(this));
    }

    /**
     * Creates no native object and stores no listener; nativeObj is not used.
     */
    protected CMBroadcastList(int nativeObj) {
    }

    /**
     * The native destructor runs only when this object is finalized by the garbage collector.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public int size() {
        return mItems.size();
    }

    /**
     * Never throws for a bad index: it logs the index and the current size and returns null.
     */
    public TBroadcastListItem get(int nIndex) {
        TBroadcastListItem pRet = null;
        try {
            pRet = mItems.get(nIndex);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "TBroadcastListItem get error. " + nIndex + " of " + size());
        }
        return pRet;
    }

    /**
     * Native code passes back the weak reference from construction; a collected target is logged
     * and the event ignored.
     */
    private static void callback(Object ref, int what, int arg1, int arg2) {
        CMBroadcastList pObj = ((WeakReference<CMBroadcastList>)ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMBroadcastList obj from callback is null");
        }
        else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    /**
     * The main looper moves every native event onto the UI thread before the listener or mItems is
     * touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {

            switch(msg.what){
                case 1:{
                    if (m_pListener1 != null) {
                        m_pListener1.OnUpdateDataProgress(msg.arg1);
                    }
                }
                break;
                case 2:{
                    int i;
                    // Without a refresh, reading resumes at the current cache size: 15 cached and
                    // a native count of 25 reads indices 15 to 24. With a refresh the cache is
                    // emptied and read from index 0. A failed GetItem leaves that entry out.
                    int from = mItems.size();
                    int to = GetItemCount();
                    if (IsRefresh()) {
                        mItems.clear();
                        from = 0;
                    }
                    for (i = from; i < to; i++) {
                        TBroadcastListItem item = new TBroadcastListItem();
                        if (GetItem(i, item)) {
                            mItems.add(item);
                        }
                    }

                    // The finish callback is skipped when arg1 equals 100; otherwise arg1 is
                    // passed on unchanged.
                    if(msg.arg1!=100 && m_pListener1 != null ) {
                        m_pListener1.OnUpdateDataFinish(msg.arg1);
                    }

                }
                break;
                default: {
                    Log.e(TAG,"[ CMBroadcastList handleMessage ] Unknown type: " + msg.what);
                }
            }

        }
    };

    private native void nativeConstructor(Object listener);

    private native void nativeDestructor();

    public native void SetRequestType(int nRequestType);

    private native int GetItemCount();

    private native boolean GetItem(int nIndex, TBroadcastListItem  tagetItem);

    public native boolean Refresh(TBroadcastListItem  tagetItem);

    public native boolean RequestMore();

    public native boolean IsRefresh();

    public native void Cancel();

    public native boolean IsEnd();

    public native boolean IsRunning();

    public native boolean GetList();

    public native boolean Update(TBroadcastListItem  tagetItem);
}
