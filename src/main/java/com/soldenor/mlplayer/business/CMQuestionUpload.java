/*
 * Sends question, answer and photo submissions through native code from one shared instance and
 * reports only request-finish results. Each submission method returns a boolean straight from
 * native code. The final result arrives later through the static callback, is posted to a
 * main-looper Handler and reaches the listener set with SetListener. Any other event type is
 * logged as unknown.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon.IMSimpleResultListener;

import java.lang.ref.WeakReference;

public class CMQuestionUpload
{
    private static final String TAG = "CMQuestionUpload-Java";
    
	private static CMQuestionUpload gCMQuestionUpload = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            // The only event handled here; arg1 is passed to the single result listener as the
            // request result.
            case 3://EVENT_REQUEST_FINISH:
                if (m_pListener1 != null)
                    m_pListener1.OnRequestFinish(msg.arg1);
                break;
            default:
                Log.e(TAG, "[ CMQuestionUpload handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };


    /**
     * Created on the first call and kept in a static field, so the same object and its weak
     * reference stay alive while that field holds it; later calls return that object.
     */
    public static CMQuestionUpload GetInstance()
    {
    	if (gCMQuestionUpload == null)
    	{
    		gCMQuestionUpload = new CMQuestionUpload();
    	}

    	return gCMQuestionUpload;
    }

    protected int mNativeObj = 0;
    private int mJniData = 0;
    protected IMSimpleResultListener m_pListener1 = null;

    protected CMQuestionUpload()
    {
        nativeConstructor(new WeakReference<CMQuestionUpload>(this));
    }

    protected CMQuestionUpload(int nNativeObj)
    {
    }

    @Override
    protected void finalize() throws Throwable
    {
        nativeDestructor();
    }

    /**
     * Swaps the listener used for dispatch and passes it to nativeSetListener; with null,
     * request-finish events are dropped.
     */
    public void SetListener(IMSimpleResultListener pListener)
    {
        m_pListener1 = pListener;
        nativeSetListener(pListener);
    }
	
    // Called from native code; forwards the event to the main thread.
    private static void callback(Object ref, int type, int arg1, int arg2)
    {
        // If the instance has been collected, the event is logged and dropped.
        CMQuestionUpload pObj = ((WeakReference<CMQuestionUpload>)ref).get();
        if (pObj == null)
        {
            Log.e(TAG, "CMQuestionUpload obj from callback is null");
            return;
        }

        Message msg = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(msg);
    }
    
    private native void nativeConstructor(Object weakRef);
    private native void nativeDestructor();
	public native boolean UpheadPhtho(String strPhotoPath);
	public native boolean AnswerQuestion(String strQuestionid,int nType,String strContent,String strAnswerid);
	public native boolean AskQuestion(String strCategoryid,int nType,int nPrice,String strTitle,String strContent);
    public native void nativeSetListener(Object objListener);
};
