/*
 * Java side of an exam list whose work runs in native methods. The public constructor gives native
 * code a weak reference to this object, and the static callback turns (type, arg1, arg2) events
 * into Messages for a main-looper Handler. That Handler forwards progress (type 1) to the
 * listener. On completion (type 2) it copies items from native storage into mItems, which size()
 * and get() read. Listener calls are skipped until SetListener stores one, and finalize releases
 * the native side.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMExamList {
	private static final String TAG = "CMExamList-Java"; 
	/**
	 * Bound to the main looper, so listener calls and every change to mItems happen on the main
	 * thread, whichever thread calls callback.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what) {
        	case 1:
        		if(m_pListener1 != null) {
        			m_pListener1.OnUpdateDataProgress((int)msg.arg1);
        		}
        		break;
        		
        	case 2:
        		// Without refresh, only indices from the current size up to the native count are
        		// fetched: with 10 held and a count of 15, it fetches 10..14. With refresh, the
        		// list is rebuilt from 0. Items that GetItem rejects are left out.
        		int i1 = mItems.size();
        		int i2 = GetItemCount();
        		if(IsRefresh()) {
        			mItems.clear();
        			i1 = 0;
        		}
        		for(int i = i1; i < i2; i++) {
		        	TExamListItem pItem = new TExamListItem();
		        	if(GetItem(i, pItem)) {
		        		mItems.add(pItem);
		        	}
	        	}
	        	
        		// result code 100 gets no finish notification
        		if(msg.arg1 != 100) {
	        		// The merge above has already run, so even a 100 result changes what size()
	        		// and get() return.
	        		if(m_pListener1 != null) {
	        			m_pListener1.OnUpdateDataFinish((int)msg.arg1);
	        		}
        		}
        		break;
        		
        	default:
        		Log.e(TAG, "[ CMExamList handleMessage ] Unknown type: " + msg.what);
        		break;
        	}
        }
    };
    
    @SuppressWarnings("unused")
	protected int mNativeObj = 0;
    @SuppressWarnings("unused")
	private int mJniData = 0;
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    private ArrayList<TExamListItem> mItems = new ArrayList<TExamListItem>();
    
    public CMExamList() {
        nativeConstructor(new WeakReference<CMExamList>(this));
    }
    
    protected CMExamList(int nativeObj) {
    }
    
    @Override
	protected void finalize() throws Throwable {
    	nativeDestructor();
	}

	public int size() {
    	return mItems.size();
    }
    
    /**
     * Returns null instead of throwing for an index outside 0..size()-1; for example, get(5) on
     * three items logs "5 of 3" and yields null.
     */
    public TExamListItem get(int nIndex) {
    	TExamListItem pRet = null;
    	try {
    		pRet = mItems.get(nIndex);
    	} catch (java.lang.IndexOutOfBoundsException e) {
    		Log.w(TAG, "TExamListItem get error. " + nIndex + " of " + size());
    	}
    	return pRet;
    }
    
    /**
     * The listener is kept for the Java Handler and also passed to native code.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
		m_pListener1 = pListener;
    	nativeSetListener(pListener);
	}
    
    public native void nativeSetListener(Object listener);
    private native void nativeConstructor(Object listener);
    private native void nativeDestructor();
    public native boolean IsRunning();
    public native void SetRequestType(int type);
    public native boolean RequestMore();
    public native boolean Refresh(TExamListItem pPattern);
    public native boolean Update(TExamListItem pPattern);
    public native boolean GetList();
    public native boolean GetTrainList(String CateId);
    public native boolean UpdateItem(TExamListItem pPattern);
	public native boolean GetExamById(String strExamId,boolean isAll);
    public native boolean IsRefresh();
	public native boolean IsEnd();
    public native void Cancel();
    private native boolean GetItem(int nIndex, TExamListItem pItem);
    private native int GetItemCount();
    
    /**
     * Expects obj to be the kind of WeakReference handed to nativeConstructor. Once the list has
     * been collected, the event is only logged.
     */
    private static void callback(Object obj, int type, int arg1, int arg2) {
    	@SuppressWarnings("unchecked")
		CMExamList pObj = ((WeakReference<CMExamList>)obj).get();
    	if(pObj == null) {
    		Log.e(TAG, "CMExamList obj from callback is null");
    	} else {
    		Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
    		pObj.mHandler.sendMessage(m);
    	}
    }
}
