/*
 * Wraps a native course-category list and keeps a Java copy of its items for size() and get(). The
 * public constructor stores the update listener and gives native code a weak reference to this
 * object. Native events come through the static callback to a main-thread Handler. A progress
 * event is forwarded to the listener. A finish event syncs new or refreshed items into mItems and
 * then reports the finish.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMCourseCategoryList {
    private final static String TAG = "CMCourseCategoryList-Java";

    protected int mNativeObj = 0; // Native对象
    private int mJniData = 0;
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;     // listener1
    /**
     * Java copy of the native category items, changed only in the Handler's finish case.
     */
    private ArrayList<TCourseCategoryListItem> mItems = new ArrayList<TCourseCategoryListItem>();

    /**
     * Runs on the main looper, so mItems and the listener are only touched on the main thread.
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
                    // Only indices from the old Java size up to the native count are fetched,
                    // unless a refresh clears the list and starts from 0. With 5 held and 12
                    // native, indices 5 to 11 are read.
                    int nNowSize = GetItemCount();

                    if (IsRefresh()) {
                        // 刷新，则先清空
                        mItems.clear();
                        nPreSize = 0;
                    }

                    // 更新items
                    for (i = nPreSize; i < nNowSize; i++) {
                        TCourseCategoryListItem pItem = new TCourseCategoryListItem();
                        // An item whose GetItem returns false is skipped, so the Java list can be
                        // shorter than the native count.
                        if(GetItem(i, pItem)) {
                            mItems.add(pItem);
                        }
                    }

                    // When arg1 is 100 the items are synced but OnUpdateDataFinish is not called.
                    if (msg.arg1 != 100) {
                        if (m_pListener1 != null) {
                            m_pListener1.OnUpdateDataFinish(msg.arg1);
                        }
                    }

                    break;
                }

                default: {
                    Log.e(TAG, "[ CMCourseCategoryList handleMessage ] Unknown type: " + msg.what);
                    break;
                }
            }
        }
    };

    /**
     * Drops and logs the event if the weakly referenced object has been collected. Otherwise it
     * forwards the three ints in a Message to the Handler.
     */
    private static void callback(Object ref, int what, int arg1, int arg2) {
        CMCourseCategoryList pObj = (CMCourseCategoryList) ((WeakReference) ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMCourseCategoryList obj from callback is null");
            return;
        }

        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }


    /**
     * Ignores its argument and skips nativeConstructor, leaving mNativeObj at 0.
     */
    protected CMCourseCategoryList(int nNativeObj) {}

    public CMCourseCategoryList(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        // The listener is set before nativeConstructor runs, so the Handler already has it for any
        // event raised from then on.
        nativeConstructor(new WeakReference(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor(Object ref);

    private native void nativeDestructor();

    public native boolean GetList(String id, String keyword);
    public native boolean IsEnd();
    public native boolean IsRefresh();
    public native boolean IsRunning();
    public native boolean RequestMore();
    public native void Cancel();
    public native void SetRequestType(int nRequestType);
    public native boolean Update(TCourseCategoryListItem item);
    public native boolean Refresh(TCourseCategoryListItem item);

    private native int GetItemCount();
    private native boolean GetItem(int nIndex, TCourseCategoryListItem pItem);

    public int size() {
        return mItems.size();
    }

    /**
     * Returns null with a logged warning when nIndex is outside 0 to size()-1, instead of
     * throwing.
     */
    public TCourseCategoryListItem get(int nIndex) {
        TCourseCategoryListItem pRet = null;
        try {
            pRet = mItems.get(nIndex);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "TCourseCategoryListItem get error. " + nIndex + " of " + size());
        }
        return pRet;
    }

}
