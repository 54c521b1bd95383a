/*
 * Provides one shared category source, backed by native code, through GetInstance. SetListener
 * stores the listener both in Java and on the native side. Native events come in through the
 * static callback and are posted to a main-looper Handler, which passes message 1 on as progress
 * and message 2 as finish. It keeps no Java item cache, so callers read items on demand through
 * GetItem and GetTopItem.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMCategory {
    private static final String TAG = "CMCategory-Java";

    /**
     * The single instance, created on the first GetInstance call and then kept.
     */
    private static CMCategory gCMCategory = null;

    protected int mNativeObj = 0;
    private int mJniData = 0;

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;

    /**
     * Not synchronized: the first call creates the instance, so first use should come from a
     * single thread.
     */
    public static CMCategory GetInstance() {
        if (gCMCategory == null) {
            gCMCategory = new CMCategory();
        }
        return gCMCategory;
    }

    /**
     * Protected so that outside code goes through GetInstance.
     */
    protected CMCategory() {
        nativeConstructor(new WeakReference<CMCategory>(this));
    }

    /**
     * Creates no native object; the argument is ignored.
     */
    protected CMCategory(int nativeObj) {}

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    /**
     * Replaces any earlier listener on both sides. The Java handler checks for null, so a null
     * listener stops progress and finish forwarding here.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        nativeSetListener(pListener);
    }

    /**
     * Native code passes back the weak reference from construction; an event for a collected
     * object is logged and dropped.
     */
    private static void callback(Object ref, int what, int arg1, int arg2) {
        CMCategory pObj = ((WeakReference<CMCategory>)ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMCategory obj from callback is null");
        }
        else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    /**
     * Runs on the main looper so listener calls reach the UI thread.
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
                    // Unlike the broadcast loaders, every arg1 is forwarded, including 100, and
                    // nothing is cached first.
                    if(m_pListener1 != null){
                        m_pListener1.OnUpdateDataFinish(msg.arg1);
                    }
                }
                break;
                default: {
                    Log.e(TAG,"[ CMCategory handleMessage ] Unknown type: " + msg.what);
                }
            }

        }
    };

    private native void nativeConstructor(Object listener);
    private native void nativeDestructor();
    public native int TopItemCount();
    public native CMCategoryItem GetTopItem(int nIndex);
    public native int GetItemCount();
    public native boolean GetItem(int nIndex,CMCategoryItem categoryItem);
    public native boolean Refresh(CMCategoryItem  tagetItem);
    public native boolean RequestMore();
    public native boolean IsRefresh();
    public native void Cancel();
    public native boolean IsEnd();
    public native boolean IsRunning();
    public native boolean GetCacheData();
    public native boolean UpdateCategoryList();
    public native boolean Update( CMCategoryItem  tagetItem );
    public native void nativeSetListener(Object listener);
    public native boolean UpdateData();

    public native void SetRequestType(int nRequestType);
    public native void SetExamSurveyCount(int nCount, String sType);
}
