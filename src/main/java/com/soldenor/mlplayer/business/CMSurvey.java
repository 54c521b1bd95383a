/*
 * Wraps a native survey object for Java callers. The constructor stores two listeners and passes
 * native code a weak reference to this instance. The static callback turns (what, arg1, arg2)
 * events into messages on a main-looper Handler, which sends what 1 and 2 to the update listener
 * and what 3 to the simple-result listener. Navigation, item reading and answering go straight to
 * native methods, which fill a caller-supplied TSurveyItem or TSurveyOption and report success as
 * a boolean.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMSurvey 
{
    private static final String TAG = "CMSurvey-Java";
    
    protected int              mNativeObj = 0;
    private   int              mJniData = 0;

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;

    /**
     * Both listeners are assigned before nativeConstructor hands out the reference. The field
     * initializer for mHandler has already run by then, so an event queued right away finds
     * everything in place.
     */
    public CMSurvey(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMSimpleResultListener pSimpleResultListener)
    {
    	m_pListener1 = pUpdateDataListener;
    	m_pListener2 = pSimpleResultListener;
        nativeConstructor(new WeakReference<CMSurvey>(this));
    }

    /**
     * Skips nativeConstructor, so no weak reference is handed out and both listeners stay null.
     */
    protected CMSurvey(int obj)
    {
    }
    
    @Override
    protected void finalize() throws Throwable
    {
       	// A WeakReference does not keep this object reachable by itself, so the garbage collector
       	// can still reach this method while native code holds that reference.
       	nativeDestructor();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
            	case 1: // data update progress
                {
                    if (m_pListener1 != null )
                    	m_pListener1.OnUpdateDataProgress(msg.arg1);
                }
                break;
	           case 2: // data update finished
                {
                    if (m_pListener1 != null )
                    	m_pListener1.OnUpdateDataFinish(msg.arg1);
                }
                break;
           case 3: // request finished
               {
                   if (m_pListener2 != null )
                   	m_pListener2.OnRequestFinish(msg.arg1);
               }
               break;
                default:
                {
                    Log.e(TAG, "[ CMSurvey handleMessage ] Unknown type: " + msg.what);
                }
            }
        }
    };

    /**
     * Expects ref to be a WeakReference to a CMSurvey, like the one given to nativeConstructor. If
     * the object was already collected, the event is logged and dropped. Otherwise it is queued,
     * so it may be called from any thread, with delivery later on the main thread.
     */
    private static void callback(Object ref, int what, int arg1, int arg2) 
    {
        CMSurvey pObj =  ((WeakReference<CMSurvey>) ref).get();
        if (pObj == null ) 
        {
            Log.e(TAG, "CMSurvey obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }
    
    private native void nativeConstructor(Object mCMSurvey);
    private native void nativeDestructor();

    public native void Cancel();
    public native void GetSurvey(String id);
    public native boolean SaveStatus();
    public native void CommitAnswer();
    public native int GetItemCount();
    public native int GetCurIndex();
    public native boolean isFirst();
    public native boolean isLast();
    public native boolean Next();
    public native boolean Prev();
    public native boolean GetCurIsAchieve();

    public native boolean GetCurItem(TSurveyItem pItem);
    public native boolean GetItem(int index, TSurveyItem pItem);
    public native int GetItemOptionCount();
    public native boolean GetItemOption(int index, TSurveyOption pItem);

    public native void SetAnswer(String param); // 单选或者判断题
    public native void SetAnswer(int index, boolean param); // 多选或者匹配题
}
