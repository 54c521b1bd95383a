/*
 * Keeps a Java-side list of TBroadcastInfo items backed by a native loader. The constructor gives
 * native code a weak reference to this object. Native code reports through the static callback,
 * which posts what, arg1 and arg2 to a main-looper Handler so the listener runs on the UI thread.
 * On message 2 the handler copies items from the native store into mItems, appending new ones or
 * rebuilding the list after a refresh, and then tells the listener. size and get read only that
 * cached list.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMBroadcastInfo {
    private static final String TAG = "CMBroadcastInfo-Java";

    protected int mNativeObj = 0;
    private int mJniData = 0;

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;

    /**
     * Filled only inside handleMessage, so it is changed on the main thread.
     */
    private ArrayList<TBroadcastInfo> mItems = new ArrayList<TBroadcastInfo>();

    public CMBroadcastInfo(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        nativeConstructor(new WeakReference<CMBroadcastInfo>(this));
    }

    /**
     * Skips nativeConstructor, so no native object or listener is set up and the argument is
     * ignored.
     */
    protected CMBroadcastInfo(int nativeObj) {
    }

    /**
     * Native resources are released only when the garbage collector finalizes this object.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public int size() {
        return mItems.size();
    }

    /**
     * For an index outside 0 to size()-1, logs a warning and returns null instead of throwing.
     */
    public TBroadcastInfo get(int nIndex) {
        TBroadcastInfo pRet = null;
        try {
            pRet = mItems.get(nIndex);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "TBroadcastInfo get error. " + nIndex + " of " + size());
        }
        return pRet;
    }

    /**
     * Called from native code with the weak reference given to nativeConstructor; if the object
     * has already been collected, the event is logged and dropped.
     */
    private static void callback(Object ref, int what, int arg1, int arg2) {
        CMBroadcastInfo pObj = ((WeakReference<CMBroadcastInfo>)ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMBroadcastInfo obj from callback is null");
        }
        else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    /**
     * Bound to the main looper, so listener calls and mItems updates run on the UI thread whatever
     * thread native code calls from.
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
                    // For example, with 20 items cached and a native count of 30, indices 20 to 29
                    // are appended; after a refresh the list is cleared and rebuilt from 0 to 29.
                    // Items whose GetItem fails are skipped, so mItems can be shorter than the
                    // native count, and the next append starts from that shorter size.
                    int from = mItems.size();
                    int to = GetItemCount();
                    if (IsRefresh()) {
                        mItems.clear();
                        from = 0;
                    }
                    for (i = from; i < to; i++) {
                        TBroadcastInfo item = new TBroadcastInfo();
                        if (GetItem(i, item)) {
                            mItems.add(item);
                        }
                    }

                    // An arg1 of 100 suppresses the finish callback; any other value is passed to
                    // the listener as the result.
                    if(msg.arg1!=100 && m_pListener1 != null ) {
                        m_pListener1.OnUpdateDataFinish(msg.arg1);
                    }
                }
                break;
                default: {
                    Log.e(TAG,"[ CMBroadcastInfo handleMessage ] Unknown type: " + msg.what);
                }
            }

        }
    };

    private native void nativeConstructor(Object listener);

    private native void nativeDestructor();

    public native void SetRequestType(int nRequestType);

    private native int GetItemCount();

    private native boolean GetItem(int nIndex, TBroadcastInfo info);

    public native boolean Refresh(TBroadcastInfo  tagetItem);

    public native boolean RequestMore();

    public native boolean IsRefresh();

    public native void Cancel();

    public native boolean IsEnd();

    public native boolean IsRunning();

    public native boolean GetDetailByID(String sGroup);

    public native boolean Update(TBroadcastInfo  tagetItem);
}
