/*
 * Connects a native topic list to Java listeners without caching any items. The static callback
 * queues native events on a main-looper Handler, which passes what 1 and 2 to the update listener
 * and what 3 to the simple-result listener. Callers read results themselves through GetItemCount
 * and GetItem, which fill a TTopicItem they supply. Request, RequestMore and SendNewTopic start
 * the native work.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMTopicList 
{
    private static final String TAG = "CMTopicList-Java";
    
    protected int              mNativeObj = 0;
    private   int              mJniData = 0;

    private IMCommon.IMUpdateDataListener m_pListener1 = null;
    private IMCommon.IMSimpleResultListener m_pListener2 = null;

    /**
     * Listeners are set before nativeConstructor hands out the weak reference, so events handled
     * afterwards find them.
     */
    public CMTopicList(IMCommon.IMUpdateDataListener pListener, IMCommon.IMSimpleResultListener pSimpleResultListener)
    {
    	m_pListener1 = pListener;
    	m_pListener2 = pSimpleResultListener;
        nativeConstructor(new WeakReference<CMTopicList>(this));
    }

    /**
     * Leaves both listeners null and never calls nativeConstructor.
     */
    protected CMTopicList(int obj)
    {
    }

    protected void finalize() throws Throwable
    {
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
           // The only place m_pListener2 is used. If that listener is null, the event does
           // nothing.
           case 3: // request finished
               {
                   if (m_pListener2 != null )
                   	m_pListener2.OnRequestFinish(msg.arg1);
               }
               break;
                default:
                {
                    Log.e(TAG, "[ CMTopicList handleMessage ] Unknown type: " + msg.what);
                }
            }
        }
    };

    /**
     * ref must be a WeakReference to a CMTopicList. If the list has been collected, the event is
     * dropped with an error log. Otherwise it is queued and delivered later on the main thread.
     */
    private static void callback(Object ref, int what, int arg1, int arg2) 
    {
        CMTopicList pObj =  ((WeakReference<CMTopicList>) ref).get();
        if (pObj == null ) 
        {
            Log.e(TAG, "CMTopicList obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }
    
    private native void nativeConstructor(Object mCMTopicList);
    private native void nativeDestructor();

    public native boolean IsRunning();
    public native boolean IsEnd();
    
    public native boolean Request(String grouptopic_id);
    public native boolean RequestMore();
	public native void SetPaging(boolean paging);
	public native void Cancel();
    
    public native boolean SendNewTopic(String topic, String title, String user_ids);

    public native int GetItemCount();
    public native boolean GetItem(int id, TTopicItem pItem);
}
