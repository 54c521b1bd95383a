/*
 * Wraps a native question-and-answer list and mirrors its rows into a Java list for the UI.
 * Requests such as GetHot, Search or RequestMore are native calls. Results come back through the
 * static callback, which is called with the weak reference built in the public constructor and
 * posts each event to a main-looper Handler. On the finish event the Handler copies new rows into
 * mItems with GetItem before telling the listener, so size and get see those rows only after that
 * message is handled. Events arriving while a listener is null are dropped for that listener, but
 * the finish event still syncs the list.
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

public class CMQAList
{
	private static final String TAG = "CMQAList-Java";

	/**
	 * Bound to the main looper, so whatever thread callback runs on, the GetItem copy and every
	 * listener call run on the main thread, one message at a time.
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
                // Only rows past the native index already processed are copied. For example, with 20
                // processed and a native count of 30, indices 20 to 29 are fetched.
                int start = mSyncedCount;
                int end = GetItemCount();

                // A refresh rebuilds the whole list: the local copy is cleared and every native
                // row from 0 to end is fetched again, so a native count of 12 gives indices 0 to
                // 11.
                if (IsRefresh())
                {                	
                	mItems.clear();
                	start = 0;
                }

                for (int i = start; i < end; i++)
                {
                	TQAItem item = new TQAItem();
                	// A row whose GetItem returns false is left out, but mSyncedCount still moves
                	// to end, so that row is not asked for again.
                	if (GetItem(i, item))
                		mItems.add(item);
                }
                mSyncedCount = end;

                // When arg1 is 100 the rows are still copied, but the listener gets no finish
                // call.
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
                Log.e(TAG, "[ CMQAList handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    protected int mNativeObj = 0;
    private int mJniData = 0;
    protected IMUpdateDataListener m_pListener1 = null;
    protected IMSimpleResultListener m_pListener2 = null;
    protected IMRatingListener m_pListener3 = null;
    
    private ArrayList<TQAItem> mItems;
    /**
     * Native index up to which rows have been read; it can differ from mItems.size() when some
     * GetItem calls returned false, and it decides where the next sync starts.
     */
    private int mSyncedCount = 0;
    
    /**
     * Counts rows already copied, which can lag the native count until the next finish event is
     * handled.
     */
    public int size()
    {
    	return mItems.size();
    }
    
    /**
     * Returns null instead of throwing for an index outside 0 to size()-1, including negative
     * ones; with 5 rows, get(5) logs a warning and yields null.
     */
    public TQAItem get(int nIndex)
    {
    	TQAItem pRet = null;
    	try
    	{
    		pRet = mItems.get(nIndex);
    	}
    	catch (IndexOutOfBoundsException e)
    	{
    		Log.w(TAG, "TQAItem get error. " + nIndex + " of " + size());
    	}
    	return pRet;
    }

    public CMQAList()
    {
    	mItems = new ArrayList<TQAItem>();
        // Only a weak reference is handed over, so it does not keep this object alive; callback
        // checks whether the referent has been collected.
        nativeConstructor(new WeakReference<CMQAList>(this));
    }

    /**
     * Sets up only the empty list; nativeConstructor is not called here.
     */
    protected CMQAList(int nNativeObj)
    {
    	mItems = new ArrayList<TQAItem>();
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Runs when the garbage collector finalizes the object and pairs with the
        // nativeConstructor call.
        nativeDestructor();
    }

    /**
     * Stores the listeners for the Handler's dispatch and passes the same objects to
     * nativeSetListener; any of them may be null, which silently drops that kind of event.
     */
    public void SetListener(IMUpdateDataListener pListener, IMSimpleResultListener pSimpleResultListener, IMRatingListener pRatingListener)
    {
        m_pListener1 = pListener;
        m_pListener2 = pSimpleResultListener;
        m_pListener3 = pRatingListener;

        nativeSetListener(pListener, pSimpleResultListener, pRatingListener);
    }

    // Called from native code; forwards the event to the main thread.
    private static void callback(Object ref, int type, int arg1, int arg2)
    {
        // ref is expected to be the WeakReference to a CMQAList made in the public constructor; if
        // the referent is gone, the event is logged and dropped.
        CMQAList pObj = ((WeakReference<CMQAList>)ref).get();
        if (pObj == null)
        {
            Log.e(TAG, "CMQAList obj from callback is null");
            return;
        }

        // type becomes msg.what and arg1 and arg2 travel unchanged, so type picks the switch case
        // and the arguments reach the listener as given.
        Message msg = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(msg);
    }
    
    private native void nativeConstructor(Object aObjWeakRef);
    private native void nativeDestructor();
	
	public native void SetRequestType(int nRequestType);
	public native boolean GetMyQuestion();
	public native boolean GetMyAnswer();
	public native boolean GetMyAttention();
	public native boolean GetHot();
	public native boolean GetNew();
	public native boolean GetAllQAByCategoryId(String strId);
	public native boolean GetByCategory(String strId);
	public native boolean GetQuestionbyId(String strId);
	public native boolean Search(String strContent, String strId, String strCategory);
	public native boolean AnswerQuestion(String strQuids,int nType,String strId);
	public native boolean AttentionQuestion(String strQuid);
	public native boolean AnswerQuestion(String strQuids,int nType,String strContent,String strId);
	public native boolean AskQuestion(String strCategoryId,int nType,int nAmount,String strContent,String strId,String strTag);
	public native boolean NewQuestion(String strId,int nType,int nAmount,String strContent);
	public native boolean Refresh(TQAItem item);
	public native boolean RequestMore();
	public native boolean Update(TQAItem item);
	public native boolean IsEnd();
	public native boolean IsRefresh();
	public native boolean IsRunning();
	public native void Cancel();
    private native boolean GetItem(int nIndex, TQAItem item);
    private native int GetItemCount();
    public native void nativeSetListener(Object objUpdateListener, Object objResultListener, Object objRatingListener);
}
