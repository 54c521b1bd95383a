/*
 * Loads a question category tree through native code and reports progress and completion to the
 * listener given at construction. Update starts the load and CancelUpdate stops it. The static
 * callback posts events to a main-looper Handler, which forwards them without copying any data.
 * Top-level categories are read on demand with TopItemCount and GetTopItem, each returning a
 * native-backed CMQuestionCategoryItem.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;

import java.lang.ref.WeakReference;

public class CMQuestionCategory
{
	private static final String TAG = "CMQuestionCategory-Java";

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
                Log.e(TAG, "[ CMQuestionCategory handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    protected int mNativeObj = 0;
    private int mJniData = 0;
    protected IMUpdateDataListener m_pListener1 = null;

    /**
     * The listener is assigned before nativeConstructor runs and cannot be changed later, since
     * there is no setter.
     */
    public CMQuestionCategory(IMUpdateDataListener pListener)
    {
        m_pListener1 = pListener;
        nativeConstructor(new WeakReference<CMQuestionCategory>(this));
    }

    /**
     * Leaves the listener null and skips nativeConstructor.
     */
    protected CMQuestionCategory(int nNativeObj)
    {
    }

    @Override
    protected void finalize() throws Throwable
    {
        nativeDestructor();
    }

    // Called from native code; forwards the event to the main thread.
    private static void callback(Object ref, int type, int arg1, int arg2)
    {
        // If the object has been collected, the event is logged and dropped.
        CMQuestionCategory pObj = ((WeakReference<CMQuestionCategory>)ref).get();
        if (pObj == null)
        {
            Log.e(TAG, "CMQuestionCategory obj from callback is null");
            return;
        }

        Message msg = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(msg);
    }
    
    private native void nativeConstructor(Object weakRef);
    private native void nativeDestructor();
	public native boolean Update();
	public native void CancelUpdate();
	public native CMQuestionCategoryItem GetTopItem(int nTopIndex);
	public native int TopItemCount();
}
