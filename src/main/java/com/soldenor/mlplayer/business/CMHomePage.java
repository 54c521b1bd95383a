/*
 * Mirrors a native home-page list into mItems, which holds CMItem objects, some of them the
 * CMCatItem subtype. Request, RequestMore and Refresh are native, and their progress and
 * completion come back through the static callback. The callback queues them on a main-looper
 * Handler, which on completion copies the new entries before telling the IMUpdateDataListener.
 * size and get read only this Java copy, which changes only on the main thread.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMHomePage {
    private static final String TAG = "CMHomePage-Java";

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
                    int nOldCount = mItems.size();
                    int nCount = GetItemCount();
                    boolean bRef = IsRefresh();
                    if (bRef) {
                        mItems.clear();
                        nOldCount = 0;
                    }
                    // After a refresh, every entry from index 0 is reread. Otherwise only indices
                    // from the current size up to GetItemCount are read, so 12 cached entries and
                    // a count of 15 fetch 12 to 14.
                    for (int i=nOldCount;i<nCount;i++){
                        CMItem pItem = null;
                        // The subtype is chosen before GetItem fills it, so callers can tell
                        // category entries apart with instanceof CMCatItem. An entry that GetItem
                        // rejects is left out.
                        if (IsCatItem(i)){
                            pItem = new CMCatItem();
                        }else{
                            pItem = new CMItem();
                        }
                        if (GetItem(i, pItem)){
                            mItems.add(pItem);
                        }
                    }
                    // A finish code of 100 refreshes the list without notifying the listener.
                    if (msg.arg1!=100&&m_pListener1!=null) {
                        m_pListener1.OnUpdateDataFinish(msg.arg1);
                    }
                    break;
                default:
                    Log.e(TAG, "[ CMHomePage handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    public CMHomePage() {
        nativeConstructor(new WeakReference<CMHomePage>(this));
    }
    /**
     * Builds the object without calling nativeConstructor, so no weak reference is passed for
     * callbacks.
     */
    protected CMHomePage(int nativeObj){

    }

    protected int mNativeObj = 0;
    private int mJniData = 0;
    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private ArrayList<CMItem> mItems = new ArrayList<CMItem>();
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;

    public int size(){ return mItems.size(); }
    /**
     * Any out-of-range index, negative ones included, yields null and a logged warning.
     */
    public CMItem get(int nIndex){
        CMItem pRet = null;

        try {
            pRet = mItems.get(nIndex);
        }
        catch(IndexOutOfBoundsException e) {
            Log.w(TAG, "CMItem get error. " + nIndex + " of " + size());
        }

        return pRet;
    }
    /**
     * The listener is kept for the Java handler and also forwarded to nativeSetListener.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener){
        m_pListener1 = pListener;
        nativeSetListener(pListener);
    }

    /**
     * Queues native events for mHandler. If the owner has been collected, the weak reference
     * returns null and the event is discarded with a log.
     */
    private static void callback(Object ref, int what, int arg1, int arg2){
        CMHomePage pObj = (CMHomePage)((WeakReference)ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMHomePage obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }

    public native void nativeSetListener(Object listener);
    private native void nativeConstructor(Object weakRef);
    private native void nativeDestructor();
    public native boolean Request();
    public native boolean RequestMore();
    public native boolean Refresh(CMItem pFirstItem);
    public native void Cancel();
    public native boolean IsRunning();
    private native boolean GetItem(int nIndex, CMItem pItem);
    public native boolean IsRefresh();
    public native void SetRequestType(int nRequestType);
    public native boolean IsEnd();
    private native int GetItemCount();
    public native boolean IsCatItem(int nIndex);
    public native boolean Update(CMItem pFirstItem);
    public native int GetHasMsg();
}
