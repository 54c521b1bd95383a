/*
 * Sends feedback through native code and reports the outcome. The listener is fixed at
 * construction, and the static callback wraps each event in a Message for a main-looper Handler.
 * Only type 3 events reach OnRequestFinish, with arg1 as the result.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMFeedback {
	private static final String TAG = "CMFeedback-Java"; 
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what) {
        	case 3:
        		if(m_pListener1 != null) {
        			m_pListener1.OnRequestFinish((int)msg.arg1);
        		}
        		break;
        		
        	// Any type other than 3 is only logged, so progress-style events never reach the
        	// listener.
        	default:
        		Log.e(TAG, "[ CMFeedback handleMessage ] Unknown type: " + msg.what);
        		break;
        	}
        }
    };
    
    @SuppressWarnings("unused")
	protected int mNativeObj = 0;
    @SuppressWarnings("unused")
	private int mJniData = 0;
    protected IMCommon.IMSimpleResultListener m_pListener1 = null;
    
    /**
     * The listener is stored before nativeConstructor runs, so it is in place for any event after
     * construction. There is no setter to change it later.
     */
    public CMFeedback(IMCommon.IMSimpleResultListener pListener) {
		m_pListener1 = pListener;
		nativeConstructor(new WeakReference<CMFeedback>(this));
	}
    
    protected CMFeedback(int nativeObj) {
    }
    
    @Override
	protected void finalize() throws Throwable {
    	nativeDestructor();
	}

	private native void nativeConstructor(Object listener);
    private native void nativeDestructor();
    public native void CommitFeedback(String strContent, String strContact);
    
    private static void callback(Object obj, int type, int arg1, int arg2) {
    	@SuppressWarnings("unchecked")
		CMFeedback pObj = ((WeakReference<CMFeedback>)obj).get();
    	if(pObj == null) {
    		Log.e(TAG, "CMFeedback obj from callback is null");
    	} else {
    		Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
    		pObj.mHandler.sendMessage(m);
    	}
    }
}
