/*
 * Loads one question's answers through native code and mirrors them as TAnswerItem rows in a Java
 * list. GetDetail and RequestMore start requests, and their results come back through the static
 * callback, which posts them to a main-looper Handler. On the finish event the Handler appends new
 * rows with GetItem before calling the update listener, so size and get see them only after that.
 * Request-finish and rating events go to the other two listeners, all three of which are fixed at
 * construction.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon.IMRatingListener;
import com.soldenor.mlplayer.business.IMCommon.IMSimpleResultListener;
import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMQuestionDetail
{
	private final static String TAG = "CMQuestionDetail-Java";

	/**
	 * Main-looper Handler: the row copy and every listener call happen on the main thread in
	 * posting order.
	 */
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
            {
                // The next native index is taken from the local row count: with 10 rows held and a
                // native count of 15, indices 10 to 14 are fetched. A refresh resets start to 0
                // and rebuilds the list.
                int start = mItems.size();
                int end = GetItemCount();
                
                if (IsRefresh())
                {                	
                	mItems.clear();
                	start = 0;
                }            	
                
                for (int i = start; i < end; i++)
                {
                	TAnswerItem item = new TAnswerItem();
                	// A row whose GetItem returns false is skipped, leaving the list shorter than
                	// the native count.
                	if (GetItem(i, item))
                		mItems.add(item);
                }                

                // Rows are copied even when arg1 is 100; only the listener call is left out then.
                if (msg.arg1 != 100 && m_pListener1 != null)
                {
                	m_pListener1.OnUpdateDataFinish(msg.arg1);
                }
            }
            	break;
            case 3://EVENT_REQUEST_FINISH:
                if (m_pListener2 != null)
                    m_pListener2.OnRequestFinish(msg.arg1);
                break;
            case 5://EVENT_RATING:
                if (m_pListener3 != null)
                    m_pListener3.OnRating(msg.arg1, msg.arg2);
                break;
            default:
                Log.e(TAG, "[ CMQuestionDetail handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    protected int mNativeObj = 0;
    private int mJniData = 0;
    protected IMUpdateDataListener m_pListener1 = null;
    protected IMSimpleResultListener m_pListener2 = null;
    protected IMRatingListener m_pListener3 = null;

    private ArrayList<TAnswerItem> mItems;

    public int size()
    {
    	return mItems.size();
    }

    /**
     * Returns null with a logged warning for any index outside 0 to size()-1, for example get(-1).
     */
    public TAnswerItem get(int nIndex)
    {
    	TAnswerItem pRet = null;
    	try
    	{
    		pRet = mItems.get(nIndex);
    	}
    	catch (IndexOutOfBoundsException e)
    	{
    		Log.w(TAG, "TAnswerItem get error. " + nIndex + " of " + size());
    	}
    	return pRet;
    }

    /**
     * Listeners are stored before nativeConstructor, so no event handled afterwards finds them
     * unset.
     */
    public CMQuestionDetail(IMUpdateDataListener pListener, IMSimpleResultListener pSimpleResultListener, IMRatingListener pRatingListener)
    {
    	mItems = new ArrayList<TAnswerItem>();
        m_pListener1 = pListener;
        m_pListener2 = pSimpleResultListener;
        m_pListener3 = pRatingListener;

        nativeConstructor(new WeakReference<CMQuestionDetail>(this));
    }

    /**
     * Creates only the empty list; no listener is stored and nativeConstructor is not called.
     */
    protected CMQuestionDetail(int nNativeObj)
    {
    	mItems = new ArrayList<TAnswerItem>();
    }

    @Override
    protected void finalize() throws Throwable
    {
        nativeDestructor();
    }

    // Called from native code; forwards the event to the main thread.
    private static void callback(Object ref, int type, int arg1, int arg2)
    {
        // If this object has been collected, the event is logged and dropped.
        CMQuestionDetail pObj = ((WeakReference<CMQuestionDetail>)ref).get();
        if (pObj == null)
        {
            Log.e(TAG, "CMQuestionDetail obj from callback is null");
            return;
        }

        Message msg = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(msg);
    }

    private native void nativeConstructor(Object weakRef);
    private native void nativeDestructor();
	public native int GetHasFlagAnswerItem(TAnswerItem item);
	public native void SetRequestType(int nRequestType);
	public native boolean GetDetail(String strQuestionid);
	public native boolean SetBestAnswer(String strQuestionid,String strAnswerid);
	public native boolean LikeAnswer(String strQuestionid,String strAnswerid);
	public native boolean HasAnswerFlag();
	public native boolean Refresh(TAnswerItem item);
	public native boolean RequestMore();
	public native boolean Update(TAnswerItem item);
	public native boolean IsEnd();
	public native boolean IsRefresh();
	public native boolean IsRunning();
	public native void Cancel();
    private native boolean GetItem(int nIndex, TAnswerItem item);
    private native int GetItemCount();
}
