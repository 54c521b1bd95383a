/*
 * Keeps a Java-side cache of survey list items copied from a native list. Native events enter
 * through the static callback, which queues them on a main-looper Handler. On event 2,
 * handleMessage copies newly reported items into mItems using the private GetItemCount and
 * GetItem, then notifies the listener. size and get read only that cache, so they show the native
 * list as of the last handled event 2.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMSurveyList 
{
    private static final String TAG = "CMSurveyList-Java";
    
    protected int              mNativeObj = 0;
    private   int              mJniData = 0;

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    
    /**
     * Written only inside handleMessage, on the main thread. It grows by appending and is cleared
     * only when IsRefresh reports true during event 2.
     */
    private ArrayList<TSurveyListItem> mItems = new ArrayList<TSurveyListItem>();

    public CMSurveyList(IMCommon.IMUpdateDataListener pListener)
    {
    	m_pListener1 = pListener;
        nativeConstructor(new WeakReference<CMSurveyList>(this));
    }

    protected CMSurveyList(int obj)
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
     * Any index outside 0 to size()-1, negatives included, is logged and yields null instead of
     * throwing.
     */
    public TSurveyListItem get(int nIndex)
    {
    	TSurveyListItem pRet = null;
        try {
        	pRet = mItems.get(nIndex);
        }
        catch(IndexOutOfBoundsException e) {
        	Log.w(TAG, "TSurveyListItem get error. " + nIndex + " of " + size());
        }

    	return pRet;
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
		            	// Appends from the cached size up to the native count: with 10 cached and
		            	// a count of 25, indices 10 to 24 are fetched. When IsRefresh is true the
		            	// cache is cleared first, so a count of 20 fetches 0 to 19. If the count
		            	// does not exceed the cached size and no refresh is reported, the cache is
		            	// left as it is.
		            	int nFrom = mItems.size();
		            	int nTo = GetItemCount();
		            	
		            	if (IsRefresh())
		            	{
		            		mItems.clear();
		            		nFrom = 0;
		            	}
		            	
		            	for(int i=nFrom; i<nTo; i++)
		            	{
		            		TSurveyListItem pItem = new TSurveyListItem();
		            		
		            		// An index whose GetItem returns false is not added, so the cache ends
		            		// up shorter than the native count.
		            		if (GetItem(i, pItem))
		            			mItems.add(pItem);
		            	}
		            	// When arg1 is 100 the cache is still updated, but the finish listener is
		            	// not called.
		            	if (msg.arg1 != 100 && m_pListener1 != null )
		                	m_pListener1.OnUpdateDataFinish(msg.arg1);
	                }
	                break;
                default:
	            {
	                Log.e(TAG, "[ CMSurveyList handleMessage ] Unknown type: " + msg.what);
	            }
            }
        }
    };

    /**
     * Static, so it needs no instance. It resolves ref back to the list and drops the event with a
     * log if the object was collected. Otherwise the event is queued for the main thread.
     */
    private static void callback(Object ref, int what, int arg1, int arg2) 
    {
        CMSurveyList pObj =  ((WeakReference<CMSurveyList>) ref).get();
        if (pObj == null ) 
        {
            Log.e(TAG, "CMSurveyList obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }
    
    private native void nativeConstructor(Object mCMSurveyList);
    private native void nativeDestructor();

    public native void Cancel();
    public native void SetRequestType(int nType);
    public native boolean IsRunning();
    public native boolean IsRefresh();
    public native boolean IsEnd();
	public native boolean GetList();
    public native boolean GetTrainSurveyList(String id);
    public native boolean RequestMore();

    public native boolean GetSurveyById(String id);
    public native boolean Refresh(TSurveyListItem pItem);
    public native boolean Update(TSurveyListItem pItem);
    public native boolean RemoveItem(int id);
    
    private native int GetItemCount();
    private native boolean GetItem(int id, TSurveyListItem pItemInfo);
}
