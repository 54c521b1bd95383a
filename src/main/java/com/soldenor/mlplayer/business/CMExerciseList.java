/*
 * Java side of an exercise list backed by native methods. nativeConstructor receives a weak
 * reference to this object, and the static callback wraps each event in a Message for a
 * main-looper Handler. That Handler reports type 1 as progress and, on type 2, pulls newly
 * available items from native storage into mItems before notifying the listener. Callers read the
 * merged items through size() and get(). SetListener must run first for any listener call to
 * happen.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMExerciseList {
	private static final String TAG = "CMExerciseList-Java"; 
	/**
	 * Running on the main looper keeps mItems changes and listener calls on the main thread, even
	 * when callback runs elsewhere.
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
        		// Appends only what is new: with 4 items held and a native count of 9, indices
        		// 4..8 are fetched. A refresh clears the list and fetches 0..8 instead. Items
        		// GetItem fails on are skipped.
        		int i1 = mItems.size();
        		int i2 = GetItemCount();
        		if(IsRefresh()) {
        			mItems.clear();
        			i1 = 0;
        		}
        		for(int i = i1; i < i2; i++) {
		        	TExerciseListItem pItem = new TExerciseListItem();
		        	if(GetItem(i, pItem)) {
		        		mItems.add(pItem);
		        	}
	        	}
	        	
        		// result code 100 gets no finish notification
        		if(msg.arg1 != 100) {
	        		// The list was merged before this check, so a 100 result still updates the
	        		// data seen by size() and get().
	        		if(m_pListener1 != null) {
	        			m_pListener1.OnUpdateDataFinish((int)msg.arg1);
	        		}
        		}
        		break;
        		
        	default:
        		Log.e(TAG, "[ CMExerciseList handleMessage ] Unknown type: " + msg.what);
        		break;
        	}
        }
    };
    
    @SuppressWarnings("unused")
	protected int mNativeObj = 0;
    @SuppressWarnings("unused")
	private int mJniData = 0;
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    private ArrayList<TExerciseListItem> mItems = new ArrayList<TExerciseListItem>();
    
    public CMExerciseList() {
        nativeConstructor(new WeakReference<CMExerciseList>(this));
    }
    
    protected CMExerciseList(int nativeObj) {
    }
    
    @Override
	protected void finalize() throws Throwable {
    	nativeDestructor();
	}

	public int size() {
    	return mItems.size();
    }
    
    /**
     * An index below 0 or at least size() is logged with the current size and yields null rather
     * than an exception.
     */
    public TExerciseListItem get(int nIndex) {
    	TExerciseListItem pRet = null;
    	try {
    		pRet = mItems.get(nIndex);
    	} catch (java.lang.IndexOutOfBoundsException e) {
    		Log.w(TAG, "TExerciseListItem get error. " + nIndex + " of " + size());
    	}
    	return pRet;
    }
    
    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
		m_pListener1 = pListener;
    	nativeSetListener(pListener);
	}
    
    public native void nativeSetListener(Object listen);
    private native void nativeConstructor(Object listen);
    private native void nativeDestructor();
    public native boolean IsRunning();
    public native void SetRequestType(int nItemID);
    public native boolean RequestMore();
    public native boolean Refresh(TExerciseListItem pItem);
    public native boolean Update(TExerciseListItem pPattern);
    public native boolean GetList();
    public native boolean GetExerciseById(String strExerciseId);
    public native boolean IsRefresh();
    public native boolean IsEnd();
    public native void Cancel();
    public native boolean LoadFromDB();
    private native boolean GetItem(int nIndex, TExerciseListItem pItem);
    private native int GetItemCount();
    public native boolean GetTrainList(String CateId);
    
    /**
     * A collected list leaves the weak reference empty, so the event is logged and dropped.
     */
    private static void callback(Object obj, int type, int arg1, int arg2) {
    	@SuppressWarnings("unchecked")
		CMExerciseList pObj = ((WeakReference<CMExerciseList>)obj).get();
    	if(pObj == null) {
    		Log.e(TAG, "CMExerciseList obj from callback is null");
    	} else {
    		Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
    		pObj.mHandler.sendMessage(m);
    	}
    }
}
