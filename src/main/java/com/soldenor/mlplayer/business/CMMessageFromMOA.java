/*
 * Keeps a Java list of TMOAListItem entries in step with a native list, and sends messages through
 * native code. Both listeners are fixed in the constructor before nativeConstructor hands over the
 * weak reference, so they are in place for the first event. Native events arrive on the static
 * callback and are queued on a main-looper Handler. Progress and request-finished messages go
 * straight to the listeners, while a finish first copies new or refreshed entries into mItems,
 * which size and get then read.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMMessageFromMOA {
    private static final String TAG = "CMMessageFromMOA-Java";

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
                    // With 5 cached entries and a native count of 8, no refresh fetches indices 5
                    // to 7. With IsRefresh true, the list is emptied and indices 0 to 7 are read.
                    // Entries that GetItem rejects are not added.
                    int nOldCount = mItems.size();
                    int nCount = GetItemCount();
                    boolean bRef = IsRefresh();
                    if (bRef) {
                        mItems.clear();
                        nOldCount = 0;
                    }
                    for (int i=nOldCount;i<nCount;i++) {
                        TMOAListItem pItem = new TMOAListItem();
                        if (GetItem(i, pItem)) {
                            mItems.add(pItem);
                        }
                    }
                    // A finish code of 100 updates mItems without calling OnUpdateDataFinish.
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
                    Log.e(TAG, "[ CMMessageFromMOA handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    /**
     * Either listener may be null, since the handler checks each one before use.
     */
    public CMMessageFromMOA(IMCommon.IMUpdateDataListener pListener, IMCommon.IMSimpleResultListener pSimpleResultListener) {
        m_pListener1 = pListener;
        m_pListener2 = pSimpleResultListener;
        nativeConstructor(new WeakReference<CMMessageFromMOA>(this));
    }
    /**
     * Builds an object without calling nativeConstructor, so no weak reference is handed over for
     * callbacks.
     */
    protected CMMessageFromMOA(int nativeObj){

    }

    protected int mNativeObj = 0;
    private int mJniData = 0;

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private ArrayList<TMOAListItem> mItems = new ArrayList<TMOAListItem>();
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;

    public int size(){ return mItems.size(); }
    /**
     * Out-of-range indexes, negatives included, return null with a logged warning rather than
     * throwing.
     */
    public TMOAListItem get(int nIndex){
        TMOAListItem pRet = null;

        try {
            pRet = mItems.get(nIndex);
        }
        catch(IndexOutOfBoundsException e) {
            Log.w(TAG, "TMOAListItem get error. " + nIndex + " of " + size());
        }

        return pRet;
    }

    /**
     * If the owner was collected, the weak reference yields null and the event is dropped.
     * Otherwise what, arg1 and arg2 go to mHandler.
     */
    private static void callback(Object ref, int what, int arg1, int arg2){
        CMMessageFromMOA pObj = (CMMessageFromMOA)((WeakReference)ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMMessageFromMOA obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }

    private native void nativeConstructor(Object weakRef);
    private native void nativeDestructor();
    /**
     * Private, so items reach outside code only through the copy in mItems.
     */
    private native boolean GetItem(int nIndex, TMOAListItem pItem);
    private native int GetItemCount();
    public native void SetRequestType(int nRequestType);
    public native boolean IsRefresh();
    public native boolean IsEnd();
    public native boolean Refresh(TMOAListItem pCurItem);
    public native boolean Update(TMOAListItem pCurItem);
    public native boolean RequestMore();
    public native boolean GetContAndGrpInfo();
    public native boolean IsRunning();
    public native void Cancel();
    /**
     * The two send methods take the same first six strings, and SendMsgTOMOA also takes
     * strExtraText.
     */
    public native boolean SendMsgToMOAWithUrl(String strTo,String strTitle ,String strImagePath ,String strUrl, String strText ,String strOrgan);
    public native boolean SendMsgTOMOA(String strTo,String strTitle ,String strImagePath ,String strUrl, String strText ,String strOrgan, String strExtraText);
}
