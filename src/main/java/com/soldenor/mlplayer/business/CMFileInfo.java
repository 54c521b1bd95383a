/*
 * Java handle to a native file record, with native calls for image uploads, question and answer
 * posts, group and head photos, and room creation. Results return as type 3 events: the static
 * callback posts them to a main-looper Handler, which calls OnRequestFinish on the listener set
 * through SetListener. The public constructor binds the native side through a weak reference, and
 * finalize releases it.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMFileInfo {
	private static final String TAG = "CMFileInfo-Java"; 
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what) {
        	case 3:
        		if(m_pListener1 != null) {
        			m_pListener1.OnRequestFinish((int)msg.arg1);
        		}
        		break;
        		
        	default:
        		Log.e(TAG, "[ CMFileInfo handleMessage ] Unknown type: " + msg.what);
        		break;
        	}
        }
    };
    
    @SuppressWarnings("unused")
	protected int mNativeObj = 0;
    @SuppressWarnings("unused")
	private int mJniData = 0;
    protected IMCommon.IMSimpleResultListener m_pListener1 = null;
    
    public CMFileInfo() {
		nativeConstructor(new WeakReference<CMFileInfo>(this));
	}
    
    protected CMFileInfo(int nativeObj) {
    }
    
    @Override
	protected void finalize() throws Throwable {
    	nativeDestructor();
	}

    /**
     * The listener is kept for the Java Handler and also passed to native code. Until this is
     * called, type 3 events reach no one.
     */
    public void SetListener(IMCommon.IMSimpleResultListener pListener) {
		m_pListener1 = pListener;
    	nativeSetListener(pListener);
	}
    
    public native void nativeSetListener(Object listener);
	public native CMFileInfo CopyFromCMFileInfo(CMFileInfo pInfo);
	public native boolean UploadImage(String strPath, int type);
	public native boolean AskQuestion(String strToUserId, int nType, int nSubType, String strFile1, String strFile2, String strEx);
	public native boolean AnswerQuestion(String strToUserId, int nType, String strFile1, String strFile2);
	public native boolean UpLoadGroupHeader(String strGroupId, String strPath);
	public native boolean UpheadPhoto(String strPath);
	public native boolean UpLoadMessageWithPicture(String strPath);
	/**
	 * Overload of the one-argument form that also passes a course id.
	 */
	public native boolean UpLoadMessageWithPicture(String strPath, String strCourseId);
	public native void CreateNewRoom(String strName, String strDescription, String strThumb_url, int nResId);
    private native void nativeConstructor(Object listener);
    private native void nativeDestructor();
    
    /**
     * Once the CMFileInfo has been collected, the weak reference yields null and the event is only
     * logged.
     */
    private static void callback(Object obj, int type, int arg1, int arg2) {
    	@SuppressWarnings("unchecked")
		CMFileInfo pObj = ((WeakReference<CMFileInfo>)obj).get();
    	if(pObj == null) {
    		Log.e(TAG, "CMFileInfo obj from callback is null");
    	} else {
    		Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
    		pObj.mHandler.sendMessage(m);
    	}
    }
}
