/*
 * Wraps a native contacts list and keeps a Java copy of its items, which callers read through
 * size() and get(). The public constructor gives native code a weak reference to this object.
 * Native events come back through the static callback, which posts them to a main-thread Handler.
 * There a progress event goes straight to the listener. A finish event first copies new or
 * refreshed items from native code into mItems and then notifies the listener. Since mItems is
 * changed only on the main thread, readers should use it from that thread too.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMContacts {
    private final static String TAG = "CMContacts-Java";

    protected int mNativeObj = 0; // Native对象
    private int mJniData = 0;
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;     // listener1
    /**
     * Java copy of the native items. It is appended to or rebuilt only in the Handler's finish
     * case, and size() and get() read it.
     */
    private ArrayList<TContactsItem> mItems = new ArrayList<TContactsItem>();


    /**
     * Bound to the main looper, so listener calls and every change to mItems happen on the main
     * thread, whatever thread raised the event.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: { // 更新进度
                    if (m_pListener1 != null) {
                        m_pListener1.OnUpdateDataProgress(msg.arg1);
                    }

                    break;
                }

                case 2: { // 结束更新
                    int i;
                    int nPreSize = mItems.size();
                    // Syncs by increments: without a refresh, only indices from the old Java size
                    // up to the native count are fetched. With 20 held and 35 native, indices 20
                    // to 34 are read. On refresh the list is cleared and indices 0 to 34 are read.
                    // If the native count is not above the Java size, nothing is fetched and the
                    // existing items stay.
                    int nNowSize = GetItemCount();

                    if (IsRefresh()) {
                        // 刷新，则先清空
                        mItems.clear();
                        nPreSize = 0;
                    }

                    // 更新items
                    for (i = nPreSize; i < nNowSize; i++) {
                        TContactsItem pItem = new TContactsItem();
                        // An item whose GetItem call returns false is not added, so the list can
                        // hold fewer entries than the native count.
                        if (GetItem(i, pItem)) {
                            mItems.add(pItem);
                        }
                    }

                    // When arg1 is 100 the items are still synced, but OnUpdateDataFinish is not
                    // called.
                    if (msg.arg1 != 100) {
                        if (m_pListener1 != null) {
                            m_pListener1.OnUpdateDataFinish(msg.arg1);
                        }
                    }

                    break;
                }

                default: {
                    Log.e(TAG, "[ CMContacts handleMessage ] Unknown type: " + msg.what);
                    break;
                }
            }
        }
    };

    /**
     * Takes the WeakReference built in the constructor. If this object has already been collected,
     * get() yields null and the event is logged and dropped. Otherwise what, arg1 and arg2 go
     * unchanged into a Message for the main-thread Handler, so the caller's thread does not
     * matter.
     */
    private static void callback(Object ref, int what, int arg1, int arg2) {
        CMContacts pObj = (CMContacts) ((WeakReference) ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMContacts obj from callback is null");
            return;
        }

        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }

    /**
     * Ignores its argument and skips nativeConstructor, leaving mNativeObj at 0 and setting no
     * listener.
     */
    protected CMContacts(int nNativeObj) {}

    public CMContacts(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        // Holding only a weak reference does not keep this object reachable, so it can still be
        // collected and its finalize can call nativeDestructor.
        nativeConstructor(new WeakReference(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor(Object ref);

    private native void nativeDestructor();

    public native boolean RequestTrainList(String key);

    public native boolean RequestOccupantsList(String roomId);

    public native boolean RequestMore();

    public native boolean RequestById(String key);

    public native boolean IsEnd();

    public native boolean IsRefresh();

    public native boolean IsRunning();

    public native void Cancel();

    public native void SetRequestType(int nRequestType);

    public native boolean Update(TContactsItem item);

    public native boolean addRecentContact(TContactsItem item);

    public native boolean getRecentContacts();

    public native boolean Search(String key);

    public native boolean QuickSearch(String key);

    public native boolean Refresh(TContactsItem item);

    public native boolean RequestByJid(String strJid);

    private native int GetItemCount();

    private native boolean GetItem(int nIndex, TContactsItem pItem);

    public native boolean isAdded(TContactsItem item);

    public int size() {
        return mItems.size();
    }

    /**
     * Returns null instead of throwing when nIndex is outside 0 to size()-1, and logs a warning;
     * get(5) on a 3-item list gives null.
     */
    public TContactsItem get(int nIndex) {
        TContactsItem pRet = null;
        try {
            pRet = mItems.get(nIndex);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "TContactsItem get error. " + nIndex + " of " + size());
        }
        return pRet;
    }

    /**
     * Stores the listener for the Handler and also passes it to native code, so both sides report
     * to the same listener.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        nativeSetListener(pListener);
    }

    public native void nativeSetListener(Object pListener);

}
