/*
 * Shares one native-backed store of the current user's profile, including credit, level, study
 * counters and push tags, through a lazily created singleton. Events from the native side arrive
 * at the static callback and are reposted to a main-thread Handler. The handler sends codes 1 and
 * 2 to the update listener and code 3 to the simple-result listener. Listeners are given after
 * creation through SetListener, which stores them in Java and also passes them to the native side.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMMyInfo {
    private final static String TAG = "CMMyInfo-Java";
    /**
     * Holds the sole instance made by GetInstance; it is never reset here, so it lasts for the
     * life of the class.
     */
    private static CMMyInfo gCMMyInfo = null;

    /**
     * On the main looper. Until SetListener runs, both listener fields are null and every event is
     * dropped silently.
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
                if (m_pListener1 != null) {
                    m_pListener1.OnUpdateDataFinish(msg.arg1);
                }
                break;
            case 3:
                if (m_pListener2 != null) {
                    m_pListener2.OnRequestFinish(msg.arg1);
                }
                break;
            default:
                Log.e(TAG, "[ CMMyInfo handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    /**
     * Creates the instance on the first call, which also registers it with the native side; every
     * later call returns that same object.
     */
    public static CMMyInfo GetInstance() {
        if (gCMMyInfo == null) {
            gCMMyInfo = new CMMyInfo();
        }
        return gCMMyInfo;
    }

    /**
     * Protected, so other code should obtain the instance through GetInstance rather than by
     * construction.
     */
    protected CMMyInfo() {
        nativeConstructor(new WeakReference<CMMyInfo>(this));
    }

    /**
     * Does not call nativeConstructor, so no weak reference is registered for this instance.
     */
    protected CMMyInfo (int nativeObj) {
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private native void nativeDestructor();
    private native void nativeConstructor(Object pThis);

    private int mJniData = 0;

    public native boolean GetItem(int index, TDummyItem item);
    public native int GetItemCount();
    public native void nativeSetListener(Object listener, Object simpleResultListener);
    public native boolean UpdateData();
    public native int GetCredit();
    public native int GetLevel();
    public native String GetFullName();
    public native String GetZburl();
    public native String GetHeadimage();
    public native String GetDep();
    public native String GetPosition();
    public native String GetJobnumber();
    public native String GetSex();
    public native String GetUid();
    public native boolean Update(TDummyItem item);
    public native void Cancel();
    public native boolean CompareAlias();
    public native boolean CompareTags();
    public native boolean Refresh(TDummyItem item);
    public native boolean IsEnd();
    public native boolean IsRefresh();
    public native boolean IsRunning();
    public native boolean isFetched();
    public native boolean RequestMore();
    public native void SetRequestType(int type);
    public native String GetOrg();
    public native int GetUndoExam();
    public native String GetTags();

    public native String GetDetailUrl();
    public native String GetRankUrl();
    public native String GetTitle();
    public native int GetValue();
    public native boolean ClearTagsAlias();
    public native boolean UpdatePushInfo(String key,String value);
    public native boolean UpheadPhoto(String path);

    public native int GetStudyrecord();
    public native int GetCurrentminvalue();
    public native int GetNextvalue();
    public native int GetWrongQa();
    public native boolean SetWrongQa(int count);
    public native void SetStudyrecord(int value);
    public native int GetPositionCourseCount();
    public native void SetPositionCourseCount(int value);

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;

    /**
     * Updates both the Java fields used by mHandler and the native side's copy. Passing null
     * clears the matching Java listener and also forwards null to the native side.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener, IMCommon.IMSimpleResultListener pSimpleResultListener) {
        m_pListener1 = pListener;
        m_pListener2 = pSimpleResultListener;
        nativeSetListener(pListener, pSimpleResultListener);
    }

    @SuppressWarnings("unchecked")
    private static void callback (Object ref, int what, int arg1, int arg2) {
        // ref must be the WeakReference type for this class. A collected instance produces a log
        // line instead of a message.
        CMMyInfo pObj = ((WeakReference<CMMyInfo>)ref).get();
        if (pObj == null) {
            Log.e(TAG,"CMMyInfo obj from callback is null");
        } else {
            // Moved to the main thread, so profile listeners never run on the posting thread.
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }
}
