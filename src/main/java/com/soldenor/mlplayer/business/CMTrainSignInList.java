/*
 * Keeps a Java-side copy of a native training sign-in list and fills it from native events. Events
 * enter through the static callback, which queues them on a Handler bound to the main looper. On
 * event 2, handleMessage appends the entries that the private GetItemCount and GetItem report
 * beyond the cached size, or rebuilds from index 0 when IsRefresh is true, and then informs the
 * listener. Callers read the copy with size and get, and set the listener, which is null after
 * construction, through SetListener.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMTrainSignInList 
{
    private static final String TAG = "CMTrainSignInList-Java";
    
    protected int              mNativeObj = 0;
    private   int              mJniData = 0;

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    
    private ArrayList<TTrainSignInItem> mItems = new ArrayList<TTrainSignInItem>();

    public CMTrainSignInList()
    {
    	m_pListener1 = null;
        nativeConstructor(new WeakReference<CMTrainSignInList>(this));
    }

    /**
     * Leaves the listener null and the cache empty, and creates no native counterpart through
     * nativeConstructor.
     */
    protected CMTrainSignInList(int obj)
    {
    }

    protected void finalize() throws Throwable
    {
       	nativeDestructor();
    }
    
    public int size()
    {
    	return mItems.size();
    }
    
    /**
     * An out-of-range index gives null after a warning log, so callers have to check the result.
     */
    public TTrainSignInItem get(int nIndex)
    {
    	TTrainSignInItem pRet = null;
        try {
        	pRet = mItems.get(nIndex);
        }
        catch(IndexOutOfBoundsException e) {
        	Log.w(TAG, "TTrainSignInItem get error. " + nIndex + " of " + size());
        }

    	return pRet;
    }
    
    /**
     * Keeps the Java listener that handleMessage uses and forwards the same object to native code,
     * so both sides change in one call.
     */
    public void SetListener(IMCommon.IMUpdateDataListener m_pListener)
    {
    	m_pListener1 = m_pListener;
    	nativeSetListener(m_pListener);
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
		            	// Without a refresh, only new entries at the end are appended. With 12
		            	// cached and a count of 15, indices 12, 13 and 14 are fetched. Entries for
		            	// which GetItem fails are left out.
		            	int nFrom = mItems.size();
		            	int nTo = GetItemCount();
		            	
		            	if (IsRefresh())
		            	{
		            		mItems.clear();
		            		nFrom = 0;
		            	}
		            	
		            	for(int i=nFrom; i<nTo; i++)
		            	{
		            		TTrainSignInItem pItem = new TTrainSignInItem();
		            		
		            		if (GetItem(i, pItem))
		            			mItems.add(pItem);
		            	}
		            	
		            	// The listener is not notified when arg1 equals 100, even though the cache
		            	// has already been updated.
		            	if (msg.arg1 != 100 && m_pListener1 != null )
		                	m_pListener1.OnUpdateDataFinish(msg.arg1);
                }
                break;
                default:
	            {
	                Log.e(TAG, "[ CMTrainSignInList handleMessage ] Unknown type: " + msg.what);
	            }
            }
        }
    };

    /**
     * Drops the event with an error log when the weakly referenced list has been collected.
     * Otherwise it queues a message for main-thread handling.
     */
    private static void callback(Object ref, int what, int arg1, int arg2) 
    {
        CMTrainSignInList pObj =  ((WeakReference<CMTrainSignInList>) ref).get();
        if (pObj == null ) 
        {
            Log.e(TAG, "CMTrainSignInList obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }
    
    private native void nativeConstructor(Object mCMTrainSignInList);
    private native void nativeDestructor();

    public native void Cancel();
    public native void SetRequestType(int nType);
    public native boolean IsRunning();
    public native boolean IsRefresh();
    public native boolean IsEnd();
    public native boolean RequestTrainApplyList(String id);
    public native boolean RequestMore();

    public native boolean Refresh(TTrainSignInItem pItem);
    public native boolean Update(TTrainSignInItem pItem);
    public native boolean RemoveSuccessItem(int id);
    
    private native int GetItemCount();
    private native boolean GetItem(int id, TTrainSignInItem pItemInfo);
    public native void nativeSetListener(Object m_pListener);
}
