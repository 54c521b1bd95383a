/*
 * Drives a native upload queue of TQAItem entries through one shared instance. Items are appended,
 * started, stopped, deleted and queried by index through native methods. Progress and finish
 * events reach the static callback, are posted to a main-looper Handler and are forwarded to the
 * single listener set with SetListener. Unlike the list wrappers, nothing is copied into Java on
 * the finish event.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;

import java.lang.ref.WeakReference;

public class CMQalistUpload
{
	private static final String TAG = "CMQalistUpload-Java";
	
	private static CMQalistUpload gCMQalistUpload = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 1://EVENT_UPDATEDATA_PROGRESS:
                if (m_pListener1 != null)
                    m_pListener1.OnUpdateDataProgress(msg.arg1);
                break;
            case 2://EVENT_UPDATEDATA_FINISH:
                if (m_pListener1 != null)
                    m_pListener1.OnUpdateDataFinish(msg.arg1);
                break;
            default:
                Log.e(TAG, "[ CMQalistUpload handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    /**
     * Creates the instance on the first call and returns the same object afterwards; the static
     * field keeps it reachable, so its weak reference stays valid and finalize cannot run while
     * the field holds it.
     */
    public static CMQalistUpload GetInstance()
    {
    	if (gCMQalistUpload == null)
    	{
    		gCMQalistUpload = new CMQalistUpload();
    	}

    	return gCMQalistUpload;
    }

    private int mNativeObj = 0;
    private int mJniData = 0;
    private IMUpdateDataListener m_pListener1 = null;

    protected CMQalistUpload()
    {
        nativeConstructor(new WeakReference<CMQalistUpload>(this));
    }

    @Override
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }

    /**
     * Stores the given value in mNativeObj and calls nothing native.
     */
    protected void Constructor(int nativeObj)
    {
    	mNativeObj = nativeObj;
    }

    /**
     * Replaces the listener used by the Handler and passes it to nativeSetListener; with null,
     * progress and finish events are dropped.
     */
    public void SetListener(IMUpdateDataListener pListener)
    {
        m_pListener1 = pListener;
        nativeSetListener(pListener);
    }
	
    // Called from native code; forwards the event to the main thread.
    private static void callback(Object ref, int type, int arg1, int arg2)
    {
        // If the instance has been collected, the event is logged and dropped.
        CMQalistUpload pObj = ((WeakReference<CMQalistUpload>)ref).get();
        if (pObj == null)
        {
            Log.e(TAG, "CMQalistUpload obj from callback is null");
            return;
        }

        Message msg = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(msg);
    }
    
    private native void nativeConstructor(Object weakRef);
    private native void nativeDestructor();
    public native void Release();
	public native boolean Start(int nIndex);
	public native void Stop();
	public native int Append(TQAItem item);
	public native void Delete(int nIndex);
	public native int Status(int nIndex);
	public native int GetItemCount();
    public native boolean GetItem(int nIndex, TQAItem item);
	public native boolean IsUpwloaded(TQAItem unfinishedItem);
	public native void LoadFromFile();
    public native void nativeSetListener(Object objListener);
}
