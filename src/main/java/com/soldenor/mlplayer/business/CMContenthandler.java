/*
 * Wraps a native content browser that holds two item lists, the main items and the head items.
 * Both are copied into Java lists, read through size()/get() and head_size()/head_get(). Native
 * events arrive through the static callback, which uses the weak reference from the constructor
 * and posts to a main-thread Handler. A finish event re-syncs both lists, building a TClassItem or
 * a TCoursewareItem for each index from its native item model, and then tells the update listener.
 * A rating event goes to the rating listener. The no-argument constructor sets no listeners, so
 * nothing is reported until SetListener is called.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMContenthandler {
    private final static String TAG = "CMContenthandler-Java";

    protected int mNativeObj = 0; // Native对象
    private int mJniData = 0;
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;     // listener1
    protected IMCommon.IMRatingListener m_pListener2 = null;         // listener2

    /**
     * Java copies of the native main and head lists, changed only in the Handler's finish case.
     */
    private ArrayList<TBrowserItem> mItems = new ArrayList<TBrowserItem>();
    private ArrayList<TBrowserItem> mHeadItems = new ArrayList<TBrowserItem>();


    /**
     * Bound to the main looper, so both item lists and both listeners are only touched on the main
     * thread.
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
                    // Without a refresh, only indices from the current Java size up to the native
                    // count are fetched. With 10 held and 25 native, indices 10 to 24 are read. A
                    // refresh clears the list and reads indices 0 to 24.
                    int nNowSize = GetItemCount();

                    if (IsRefresh()) {
                        // 刷新，则先清空
                        mItems.clear();
                        nPreSize = 0;
                    }

                    // 更新items
                    for (i = nPreSize; i < nNowSize; i++) {
                        TBrowserItem pItem;
                        // A model of 0 builds a TClassItem and any other value a TCoursewareItem,
                        // so GetItem fills an object of the chosen subclass. Models 0 and 3 give a
                        // TClassItem and then a TCoursewareItem.
                        int nItemModel = GetItemModel(i);
                        if (nItemModel == 0) {
                            pItem = new TClassItem();
                        } else {
                            pItem = new TCoursewareItem();
                        }

                        // Items whose GetItem returns false are left out, so mItems can be shorter
                        // than the native count.
                        if (GetItem(i, pItem)) {
                            mItems.add(pItem);
                        }
                    }


                    // 更新items
                    nPreSize = mHeadItems.size();
                    nNowSize = GetHeadItemCount();

                    // IsRefresh is asked again rather than reused from the main list, so the head
                    // list is cleared whenever this call returns true. The range then runs from
                    // the old head size, or 0, up to GetHeadItemCount().
                    if (IsRefresh()) {
                        // 刷新，则先清空
                        mHeadItems.clear();
                        nPreSize = 0;
                    }

                    for (i = nPreSize; i < nNowSize; i++) {
                        TBrowserItem pItem;
                        int nItemModel = GetHeadItemModel(i);
                        if (nItemModel == 0) {
                            pItem = new TClassItem();
                        } else {
                            pItem = new TCoursewareItem();
                        }

                        if (GetHeadItem(i, pItem)) {
                            mHeadItems.add(pItem);
                        }
                    }



                    // When arg1 is 100 both lists are still synced, but no finish callback is
                    // made.
                    if (msg.arg1 != 100) {
                        if (m_pListener1 != null) {
                            m_pListener1.OnUpdateDataFinish(msg.arg1);
                        }
                    }

                    break;
                }

                // Rating event: arg1 and arg2 are passed to OnRating exactly as they arrived.
                case 5: {
                    if (m_pListener2 != null) {
                        m_pListener2.OnRating(msg.arg1, msg.arg2);
                    }
                    break;
                }


                default: {
                    Log.e(TAG, "[ CMContenthandler handleMessage ] Unknown type: " + msg.what);
                    break;
                }
            }
        }
    };

    /**
     * Resolves the weak reference from the constructor. If this object is gone, the event is
     * logged and dropped. Otherwise it is queued for the main-thread Handler with what, arg1 and
     * arg2 unchanged.
     */
    private static void callback(Object ref, int what, int arg1, int arg2) {
        CMContenthandler pObj = (CMContenthandler) ((WeakReference) ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMContenthandler obj from callback is null");
            return;
        }

        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }

    /**
     * Ignores its argument and skips nativeConstructor, so no native object is set up.
     */
    protected CMContenthandler(int nNativeObj) {}

    public CMContenthandler() {
        // The weak reference does not keep this object reachable, so it can be collected and
        // finalize can reach nativeDestructor.
        nativeConstructor(new WeakReference(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor(Object ref);

    private native void nativeDestructor();


    public native boolean IsEnd();

    public native boolean IsRefresh();

    public native boolean IsRunning();

    public native boolean RequestMore();

    public native void Cancel();

    public native void SetRequestType(int nRequestType);

    public native boolean Refresh(TBrowserItem item);

    public native boolean RatingCourseinfo(String coursewareid);

    public native boolean Rating(String coursewareid);

    public native boolean Update(TBrowserItem item);

    public native int GetItemModel(int nIndex);

    private native int GetItemCount();

    public native int GetHeadItemModel(int nIndex);

    private native int GetHeadItemCount();

    private native boolean GetItem(int nIndex, TBrowserItem pItem);

    private native boolean GetHeadItem(int nIndex, TBrowserItem pItem);

    public int size() {
        return mItems.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size()-1 rather than returning
     * null.
     */
    public TBrowserItem get(int nIndex) {
        return mItems.get(nIndex);
    }

    public int head_size() {
        return mHeadItems.size();
    }

    /**
     * Reads the head list with the same bounds rule: indices 0 to head_size()-1, anything else
     * throws.
     */
    public TBrowserItem head_get(int nIndex) {
        return mHeadItems.get(nIndex);
    }

    /**
     * Either listener may be null, since the Handler checks each one before calling it. Both are
     * also passed to native code.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener, IMCommon.IMRatingListener pRatingListener) {
        m_pListener1 = pListener;
        m_pListener2 = pRatingListener;
        nativeSetListener(pListener, pRatingListener);
    }

    public native void nativeSetListener(Object pListener, Object pRatingListener);

}
