/*
 * Wraps a native question set that is fetched in pages, copied into a Java list of TQuestion rows,
 * and stepped through with native methods such as Next, Prev and SetCurIndex. Events from the
 * static callback go to a main-looper Handler. The finish event appends new rows via GetItem
 * before calling the update listener, and request-finish events go to the result listener.
 * Listeners stay null until SetListener is called, and events before that only sync rows.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon.IMSimpleResultListener;
import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMQuestionhandler
{
    private final static String TAG = "CMQuestionhandler-Java";

	/**
	 * Main-looper Handler, so rows are copied and listeners are called on the main thread.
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
                // Start comes from the local row count: with 8 rows held and a native count of 20,
                // indices 8 to 19 are fetched. On refresh the list is cleared and fetched again
                // from 0.
                int start = mItems.size();
                int end = GetItemCount();
                
                if (IsRefresh())
                {                	
                	mItems.clear();
                	start = 0;
                }            	
                
                for (int i = start; i < end; i++)
                {
                	TQuestion item = new TQuestion();
                	// GetItem fills the new TQuestion in place; on false the row is skipped.
                	if (GetItem(i, item))
                		mItems.add(item);
                }
                

                // With arg1 at 100 the rows are still copied, but no finish call is made.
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
            default:
                Log.e(TAG, "[ CMQuestionhandler handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    protected int mNativeObj = 0;
    private int mJniData = 0;
    protected IMUpdateDataListener m_pListener1 = null;
    protected IMSimpleResultListener m_pListener2 = null;

	private ArrayList<TQuestion> mItems;
	
    public int size()
    {
    	return mItems.size();
    }

    /**
     * An out-of-range index logs a warning and yields null rather than an exception.
     */
    public TQuestion get(int nIndex)
    {
    	TQuestion pRet = null;
    	try
        {
            pRet = mItems.get(nIndex);
        }
        catch (IndexOutOfBoundsException e)
    	{
    		Log.w(TAG, "TQuestion get error. " + nIndex + " of " + size());
    	}
    	return pRet;
    }
    
    public CMQuestionhandler()
    {
    	mItems = new ArrayList<TQuestion>();
        nativeConstructor(new WeakReference<CMQuestionhandler>(this));
    }

    protected CMQuestionhandler(int nNativeObj)
    {
    	mItems = new ArrayList<TQuestion>();
    }

    @Override
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }

    /**
     * Both listeners are kept for the Handler's dispatch and also handed to nativeSetListener;
     * either may be null, which drops that kind of event.
     */
    public void SetListener(IMUpdateDataListener pListener, IMSimpleResultListener pSimpleResultListener)
    {
        m_pListener1 = pListener;
        m_pListener2 = pSimpleResultListener;
        nativeSetListener(pListener, pSimpleResultListener);
    }
    
    // Called from native code; forwards the event to the main thread.
    private static void callback(Object ref, int type, int arg1, int arg2)
    {
        // A collected instance means the event is logged and dropped.
        CMQuestionhandler pObj = ((WeakReference<CMQuestionhandler>)ref).get();
        if (pObj == null)
        {
            Log.e(TAG, "CMQuestionhandler obj from callback is null");
            return;
        }

        Message msg = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(msg);
    }
    
    private native void nativeConstructor(Object weakRef);
    private native void nativeDestructor();
	public native boolean Update(TQuestion question);
	public native boolean GetQuestionItem(int nQuestionIndex,TQuestionItem qquestionItem);
	public native boolean GetItemOption(int nOptionIndex,TOption option);
	public native void setRight();
	public native int  GetRightCount(String strQuestionid);
	public native boolean IsQuestionComplete(int nQueIndex);
	public native boolean GetCurItem(TQuestionItem curItem);
	public native void SetExerciseAnswer(boolean isExersice);
	public native void SetAnswer(int nCurrentOption,boolean isCurrent);
	public native void SetAnswer(String strIsOption);
	public native void SetIsChecked(boolean isIsChecked);
	public native boolean Next();
	public native boolean Prev();
	public native void SetCurIndex(int nIndex);
	public native int GetCurIndex();
	public native boolean SaveStatus();
	private native boolean GetItem(int nQueIndex, TQuestion question);
	/**
	 * Native row count, which can exceed size() until the finish event has been handled.
	 */
	public native int GetItemCount();
	public native int GetItemOptionCount();
	public native int GetDoneCount();
	public native boolean Refresh(TQuestion question);
	public native boolean RequestMore();
	public native boolean IsEnd();
	public native boolean IsRefresh();
	public native boolean IsRunning();
	public native void Cancel();
	public native void SetRequestType(int nRequestType);
	public native boolean isFirst();
	public native boolean isLast();
	public native boolean isExciseCommit();
	public native void nativeSetListener(Object objUpdateListener, Object objResultListener);
}
