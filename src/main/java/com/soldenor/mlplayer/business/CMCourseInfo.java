/*
 * Wraps a native course and its courseware list, keeping a Java copy of the courseware items that
 * callers read with size() and get(). The public constructor gives native code a weak reference to
 * this object and sets no listeners, so SetListener must be called before events are reported.
 * Native events reach a main-thread Handler through the static callback. A progress event goes to
 * the update listener. A finish event syncs new or refreshed courseware into mItems and then
 * reports the finish. A rating event goes to the rating listener.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMCourseInfo {
    private final static String TAG = "CMCourseInfo-Java";

    protected int mNativeObj = 0; // Native对象
    private int mJniData = 0;
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;     // listener1
    protected IMCommon.IMRatingListener m_pListener2 = null;

    /**
     * Java copy of the courseware items, changed only in the Handler's finish case.
     */
    private ArrayList<TCoursewareItem> mItems = new ArrayList<TCoursewareItem>();


    /**
     * Runs on the main looper, so mItems and both listeners are only touched on the main thread.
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
                    // Fetches only indices from the old Java size up to the native count, unless a
                    // refresh clears the list first. With 8 held and 8 native, nothing is read.
                    // With 8 and 14, indices 8 to 13 are read.
                    int nNowSize = GetItemCount();

                    if (IsRefresh()) {
                        // 刷新，则先清空
                        mItems.clear();
                        nPreSize = 0;
                    }

                    // 更新items
                    for (i = nPreSize; i < nNowSize; i++) {
                        TCoursewareItem pItem = new TCoursewareItem();
                        // A TCoursewareItem whose GetItem returns false is not added, so mItems
                        // can be shorter than the native count.
                        if (GetItem(i, pItem)) {
                            mItems.add(pItem);
                        }
                    }

                    // When arg1 is 100 the items are synced, but OnUpdateDataFinish is skipped.
                    if (msg.arg1 != 100) {
                        if (m_pListener1 != null) {
                            m_pListener1.OnUpdateDataFinish(msg.arg1);
                        }
                    }

                    break;
                }

                // Rating event: arg1 and arg2 are passed to OnRating unchanged.
                case 5:{
                    if (m_pListener2 != null) {
                        m_pListener2.OnRating(msg.arg1,msg.arg2);
                    }
                    break;
                }


                default: {
                    Log.e(TAG, "[ CMCourseInfo handleMessage ] Unknown type: " + msg.what);
                    break;
                }
            }
        }
    };

    /**
     * Drops and logs the event if the weakly referenced object has been collected. Otherwise it
     * queues a Message carrying the three ints for the Handler.
     */
    private static void callback(Object ref, int what, int arg1, int arg2) {
        CMCourseInfo pObj = (CMCourseInfo) ((WeakReference) ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMCourseInfo obj from callback is null");
            return;
        }

        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }

    /**
     * Ignores its argument and skips nativeConstructor, so no native object is set up.
     */
    protected CMCourseInfo(int nNativeObj) {}

    public CMCourseInfo() {
        nativeConstructor(new WeakReference(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor(Object ref);

    private native void nativeDestructor();

    public native CMCourseInfo CopyFromTBrowserItem(TBrowserItem tb);

    public native CMCourseInfo CopyFromCMCourseInfo(CMCourseInfo courseInfo);

    public native boolean GetClassItem(TClassItem pItem);

    /**
     * size() and get() read only the Java copy, which changes only when a finish event is handled.
     * CoursewareCount and GetCourseware are separate native calls.
     */
    public native int CoursewareCount();

    public native boolean GetCourseware(int nIndex, TCoursewareItem pItem);

    public native boolean RequestMore();

    //请求ClassList与CoursewareList
    public native boolean RequestCourseAndClass(String strCourseId);

    //请求CoursewareList
    public native void RequestCourseware(String courseId);

    public native int GetCoursewareFlag(int coursewareID);

    public native void SetCoursewareFlag(int coursewareID, int flag);

    public native boolean IsEnd();

    public native boolean IsRefresh();

    public native boolean IsRunning();

    public native void Cancel();

    public native void SetRequestType(int nRequestType);

    public native boolean Refresh(TCoursewareItem item);

    public native boolean Rating();

    public native boolean StarCourseinfo(String courseId,int star);

    public native boolean RatingCourseinfo(String courseId);

    public native boolean Update(TCoursewareItem item);

    private native int GetItemCount();

    private native boolean GetItem(int nIndex, TCoursewareItem pItem);

    public native int HaveCourseware(TCoursewareItem item);

    public native int GetCurrentCoursewareIndex();

    public int size() {
        return mItems.size();
    }

    /**
     * Returns null and logs a warning for an index outside 0 to size()-1 instead of throwing.
     */
    public TCoursewareItem get(int nIndex) {
        TCoursewareItem pRet = null;
        try {
            pRet = mItems.get(nIndex);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "TCoursewareItem get error. " + nIndex + " of " + size());
        }
        return pRet;
    }

    /**
     * Either listener may be null, since the Handler checks each one. Both are also handed to
     * native code.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener1, IMCommon.IMRatingListener pListener2) {
        m_pListener1 = pListener1;
        m_pListener2 = pListener2;
        nativeSetListener(pListener1, pListener2);
    }

    public native void nativeSetListener(Object pUpdateDataListener,Object pRatingListener);
}
