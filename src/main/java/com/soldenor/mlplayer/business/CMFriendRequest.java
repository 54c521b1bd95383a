/*
 * Paged list of friend requests held in native code. Request starts a fetch, RequestMore continues
 * it, and GetItem and GetItemCount read results by index. DoRequest sends a user id, a type string
 * and an approval flag. Events pass through the static callback to a main-looper Handler: types 1
 * and 2 go to the update listener and type 3 to the simple-result listener.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMFriendRequest {
	private static final String TAG = "CMFriendRequest-Java";
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (m_pListener1 != null) {
					m_pListener1.OnUpdateDataProgress((int) msg.arg1);
				}
				break;

			// Completion only forwards arg1; items stay in native storage and are read through
			// GetItem.
			case 2:
				if (m_pListener1 != null) {
					m_pListener1.OnUpdateDataFinish((int) msg.arg1);
				}
				break;

			case 3:
				if (m_pListener2 != null) {
					m_pListener2.OnRequestFinish((int) msg.arg1);
				}
				break;

			default:
				Log.e(TAG, "[ CMFriendRequest handleMessage ] Unknown type: " + msg.what);
				break;
			}
		}
	};

	@SuppressWarnings("unused")
	protected int mNativeObj = 0;
	@SuppressWarnings("unused")
	private int mJniData = 0;
	private IMCommon.IMUpdateDataListener m_pListener1 = null;
	private IMCommon.IMSimpleResultListener m_pListener2 = null;
    
    /**
     * Listeners are stored before nativeConstructor, so they are set for any event after
     * construction. Neither can be replaced later.
     */
    public CMFriendRequest(IMCommon.IMUpdateDataListener pListener1, IMCommon.IMSimpleResultListener pListener2) {
		m_pListener1 = pListener1;
		m_pListener2 = pListener2;
		nativeConstructor(new WeakReference<CMFriendRequest>(this));
	}

	protected CMFriendRequest(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
    	nativeDestructor();
	}

	private native void nativeConstructor(Object listener);
    private native void nativeDestructor();
	
	public native boolean Request();
	public native boolean RequestMore();
	public native boolean IsEnd();
	public native boolean IsRunning();
	public native void SetPaging(boolean paging);
	public native boolean DoRequest(String strUserid, String strType, boolean bApproval);
	public native boolean GetItem(int nItem, TFriendRequestItem item);
	public native int GetItemCount();
	public native void Cancel();
	
	/**
	 * Expects the kind of weak reference given to nativeConstructor. Events that arrive after the
	 * object is collected are logged and dropped.
	 */
	private static void callback(Object obj, int type, int arg1, int arg2) {
		@SuppressWarnings("unchecked")
		CMFriendRequest pObj = ((WeakReference<CMFriendRequest>) obj).get();
		if (pObj == null) {
			Log.e(TAG, "CMFriendRequest obj from callback is null");
		} else {
			Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
			pObj.mHandler.sendMessage(m);
		}
	}
}
