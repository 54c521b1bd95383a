/*
 * Keeps a Java list of TGroupInfoItem objects in step with a native group list. RequestMyGroup,
 * RequestMore, SearchGroup and Refresh are native, and their events come back through the static
 * callback, which queues them on a main-looper Handler. On a finish message the handler copies new
 * or refreshed items into mItems before telling the update listener, so mItems changes only on the
 * main thread. Request-finished messages go to the simple-result listener instead.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMGroup {
    private static final String TAG = "CMGroup-Java";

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
                    // Appends only items the list does not yet hold. With 20 cached items and a
                    // native count of 30, indices 20 to 29 are fetched. When IsRefresh is true,
                    // the list is cleared first and all 30 are read from index 0.
                    int nOldCount = mItems.size();
                    int nCount = GetItemCount();
                    boolean bRef = IsRefresh();
                    if (bRef) {
                        mItems.clear();
                        nOldCount = 0;
                    }
                    for (int i=nOldCount;i<nCount;i++){
                        // A fresh holder is filled by GetItem and kept only when that returns
                        // true. A skipped index leaves mItems shorter than nCount, and the next
                        // finish starts from that shorter size.
                        TGroupInfoItem pItem = new TGroupInfoItem();
                        if (GetItem(i, pItem)){
                            mItems.add(pItem);
                        }
                    }
                    // A finish code of 100 still updates mItems, but the listener is not told.
                    if (msg.arg1!=100&&m_pListener1!=null) {
                        m_pListener1.OnUpdateDataFinish(msg.arg1);
                    }
                    break;
                case 3: // request finished
                    if (m_pListener2!=null) {
                        m_pListener2.OnRequestFinish(msg.arg1);
                    }
                    break;
                default:
                    Log.e(TAG, "[ CMGroup handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };
    public CMGroup() {
        nativeConstructor(new WeakReference<CMGroup>(this));
    }
    /**
     * Builds an object without calling nativeConstructor, so no weak reference is handed over for
     * callbacks.
     */
    protected CMGroup(int nativeObj){

    }

    protected int mNativeObj = 0;
    private int mJniData = 0;
    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private ArrayList<TGroupInfoItem> mItems = new ArrayList<TGroupInfoItem>();
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;

    public int size(){ return mItems.size(); }
    /**
     * Returns null and logs a warning for any index outside 0 to size()-1, negatives included,
     * instead of throwing.
     */
    public TGroupInfoItem get(int nIndex){
        TGroupInfoItem pRet = null;

        try {
            pRet = mItems.get(nIndex);
        }
        catch(IndexOutOfBoundsException e) {
            Log.w(TAG, "TGroupInfoItem get error. " + nIndex + " of " + size());
        }

        return pRet;
    }
    /**
     * Either listener may be null, since the handler checks each one before calling it. Both are
     * also passed to nativeSetListener.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener, IMCommon.IMSimpleResultListener pSimpleListener){
        m_pListener1 = pListener;
        m_pListener2 = pSimpleListener;
        nativeSetListener(pListener, pSimpleListener);
    }

    /**
     * Drops the event with a log if the weak reference has been cleared. Otherwise it queues what,
     * arg1 and arg2 for mHandler on the main thread.
     */
    private static void callback(Object ref, int what, int arg1, int arg2){
        CMGroup pObj = (CMGroup)((WeakReference)ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMGroup obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }

    public native void nativeSetListener(Object listener1, Object listener2);
    private native void nativeConstructor(Object weakRef);
    private native void nativeDestructor();
    public native boolean RequestMyGroup();
    public native boolean RequestMore();
    public native boolean SearchGroup(String txt);
    public native boolean Refresh(TGroupInfoItem pFirstItem);
    public native void Cancel();
    public native boolean IsRunning();
    /**
     * Private, so outside code reaches items only through size and get, after the handler has
     * copied them.
     */
    private native boolean GetItem(int nIndex, TGroupInfoItem pItem);
    public native boolean IsRefresh();
    public native void SetRequestType(int nRequestType);
    public native boolean IsEnd();
    private native int GetItemCount();
    public native boolean Update(TGroupInfoItem pItem);
    public native boolean CreateNewGroup(String groupName, String groupDetail ,String groupImage, int nClosed);
}
