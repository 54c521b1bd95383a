/*
 * Provides one shared, lazily created wrapper around a native list of undone items, with a
 * Java-side cache filled from native events. GetInstance builds the object on first use, and
 * SetListener installs the update listener on both the Java and native sides. Native events reach
 * the static callback and are queued on a main-looper Handler. There, event 2 syncs mItems from
 * GetItemCount and GetItem and then reports to the listener; size and get read the cache.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMUnDone 
{
    private static final String TAG = "CMUnDone-Java";
    
    protected int              mNativeObj = 0;
    private   int              mJniData = 0;
    
    /**
     * Holds the single instance. While this field refers to the object, it stays reachable and
     * finalize cannot run.
     */
    private static CMUnDone gCMUnDone = null;
    
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    
    private ArrayList<TUnDoneItem> mItems = new ArrayList<TUnDoneItem>();
    
    /**
     * The first call constructs the instance and runs nativeConstructor. Later calls return the
     * same object, with any listener set earlier.
     */
    public static CMUnDone GetInstance()
    {
    	if (gCMUnDone == null) 
    	{
    		gCMUnDone = new CMUnDone();
    	}
    	return gCMUnDone;
    }
    
    /**
     * Protected, so code outside the package that is not a subclass has to go through GetInstance.
     */
    protected CMUnDone()
    {
    	m_pListener1 = null;
        nativeConstructor(new WeakReference<CMUnDone>(this));
    }

    protected CMUnDone(int obj)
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
     * A bad index, including a negative one, is logged and returns null.
     */
    public TUnDoneItem get(int nIndex)
    {
    	TUnDoneItem pRet = null;
        try {
        	pRet = mItems.get(nIndex);
        }
        catch(IndexOutOfBoundsException e) {
        	Log.w(TAG, "TUnDoneItem get error. " + nIndex + " of " + size());
        }

    	return pRet;
    }
    
    
    /**
     * While no listener is set, progress and finish events are ignored, but event 2 still updates
     * the cache.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener)
    {
    	m_pListener1 = pListener;
    	nativeSetListener(pListener);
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
	            	// With 7 cached items and a native count of 10, indices 7 to 9 are fetched. On
	            	// refresh the cache is cleared and fetching restarts at 0. Items for which
	            	// GetItem returns false are skipped.
	            	int nFrom = mItems.size();
	            	int nTo = GetItemCount();
	            	
	            	if (IsRefresh())
	            	{
	            		mItems.clear();
	            		nFrom = 0;
	            	}
	            	
	            	for(int i=nFrom; i<nTo; i++)
	            	{
	            		TUnDoneItem pItem = new TUnDoneItem();
	            		
	            		if (GetItem(i, pItem))
	            			mItems.add(pItem);
	            	}
	            	
	            	// An arg1 of 100 suppresses only the listener call; the cache update above has
	            	// already happened.
	            	if (msg.arg1 != 100 && m_pListener1 != null )
	                	m_pListener1.OnUpdateDataFinish(msg.arg1);
	            }
	            break;
                default:
	            {
	                Log.e(TAG, "[ CMUnDone handleMessage ] Unknown type: " + msg.what);
	            }
            }
        }
    };

    /**
     * ref must be a WeakReference to a CMUnDone. If it no longer resolves, the event is logged and
     * dropped; otherwise it is queued for the main thread.
     */
    private static void callback(Object ref, int what, int arg1, int arg2) 
    {
        CMUnDone pObj =  ((WeakReference<CMUnDone>) ref).get();
        if (pObj == null ) 
        {
            Log.e(TAG, "CMUnDone obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }
    
    private native void nativeConstructor(Object mCMUnDone);
    private native void nativeDestructor();

    public native void 	SetRequestType(int nType);
    public native boolean IsRunning();
    public native boolean IsRefresh();
    public native boolean IsEnd();
    public native void Cancel();
	
	public native boolean GetUnDone();
	public native boolean RequestMore();
	
    public native boolean Refresh(TUnDoneItem pItem);
    public native boolean Update(TUnDoneItem pItem);
	
    private native int GetItemCount();
    private native boolean GetItem(int id, TUnDoneItem pItemInfo);
    public native void nativeSetListener(Object pListener);	
}
