/*
 * Exposes a native course download manager through one lazily created shared instance. The
 * no-argument constructor is protected, so callers outside the package and its subclasses go
 * through GetInstance. On first use, GetInstance builds the object, which gives native code a weak
 * reference to itself. Native events reach a main-thread Handler through the static callback, and
 * the Handler forwards progress and finish to the update listener. No item list is kept in Java:
 * course items are read straight from native code with GetItemCount and GetItem.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMCourseDownload {
    private final static String TAG = "CMCourseDownload-Java";

    protected int mNativeObj = 0; // Native对象
    private int mJniData = 0;
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;     // listener1

    /**
     * While this static field refers to the instance, it stays reachable, so its finalize and
     * nativeDestructor do not run.
     */
    private static CMCourseDownload gCMCourseDownload = null;
    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static CMCourseDownload GetInstance() {
        if (gCMCourseDownload == null) {
            gCMCourseDownload = new CMCourseDownload();
        }

        return gCMCourseDownload;
    }
 
    /**
     * Bound to the main looper, so the listener is always called on the main thread.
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

                // Unlike the list wrappers, finish always notifies the listener, including when
                // arg1 is 100, and copies no items.
                case 2: { // 结束更新
                    if (m_pListener1 != null) {
                        m_pListener1.OnUpdateDataFinish(msg.arg1);
                    }

                    break;
                }

                default: {
                    Log.e(TAG, "[ CMCourseDownload handleMessage ] Unknown type: " + msg.what);
                    break;
                }
            }
        }
    };

    /**
     * Resolves the weak reference. If the instance has been collected, the event is logged and
     * dropped; otherwise it is queued with what, arg1 and arg2 unchanged.
     */
    private static void callback(Object ref, int what, int arg1, int arg2) {
        CMCourseDownload pObj = (CMCourseDownload) ((WeakReference) ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMCourseDownload obj from callback is null");
            return;
        }

        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }


    /**
     * Ignores its argument and skips nativeConstructor.
     */
    protected CMCourseDownload(int nNativeObj) {}

    protected CMCourseDownload() {
        // Reached through GetInstance. The weak reference leaves the instance's lifetime to the
        // static field.
        nativeConstructor(new WeakReference(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor(Object ref);

    private native void nativeDestructor();

    public native int Status(int dwCourseID);
    public native boolean Start(int dwCourseID);
    public native void Stop();

    public native boolean IsEnd();
    public native boolean IsRefresh();
    public native boolean IsRunning();
    public native boolean RequestMore();
    public native void Cancel();
    public native boolean IsDownAll();

    public native boolean StartAll(int dwCourseType);

    public native void SetRequestType(int nRequestType);
    public native void Release();
    public native void LoadFromFile();
    public native void Delete(int dwCourseID);
    public native void GoOnDownload();

    public native void nativeSetListener(Object pListener);

    public native int GetCurrent();
    public native int Append(CMCourseInfo pCourse);
    public native int GetItemCount();
    public native boolean GetItem(int nIndex, CMCourseInfo pItem);
    public native String GetStatusText(int status);
    public native String GetStatusText(int status, int increase);

    public native boolean IsDonwloaded(TCoursewareItem pItem);

    public native boolean Refresh(CMCourseInfo pItem);
    public native boolean Update(CMCourseInfo pItem);

    public native boolean isComplete(int courseID, int coursewareIndex);
    public native void CheckCourseware(int courseID, int coursewareIndex);
    public native void UnCheckCourseware(int courseID, int coursewareIndex);
    public native String GetCourseWareSize(int courseID, int coursewareIndex);
    public native String GetCourseWareDownedSize(int courseID, int coursewareIndex);
    public native String GetCourseWareSpeed(int courseID, int coursewareIndex);

    public native boolean SetownAll(boolean own);
    public native boolean GetownAll();

    /**
     * Stores the listener for the Handler and passes the same object to native code.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        nativeSetListener(pListener);
    }

}
