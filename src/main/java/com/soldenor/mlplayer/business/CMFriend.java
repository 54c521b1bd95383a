/*
 * Friend data fetched by native code and read by index at two levels: teams through GetTeamCount
 * and GetTeam, and the friends of one team through GetFriendCount and GetFriend. The static
 * callback posts events to a main-looper Handler. Types 1 and 2 go to the update listener and type
 * 3 to the simple-result listener, both fixed at construction.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMFriend {
	private static final String TAG = "CMFriend-Java";
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (m_pListener1 != null) {
					m_pListener1.OnUpdateDataProgress((int) msg.arg1);
				}
				break;

			// Unlike the exam and exercise lists, completion only forwards the result. No items
			// are copied to Java, so readers query native code directly.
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
				Log.e(TAG, "[ CMFriend handleMessage ] Unknown type: " + msg.what);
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
	 * Either listener may be null: the Handler checks each before calling it, so events of that
	 * kind are simply skipped.
	 */
	public CMFriend(IMCommon.IMUpdateDataListener pListener1, IMCommon.IMSimpleResultListener pListener2) {
		m_pListener1 = pListener1;
		m_pListener2 = pListener2;
		nativeConstructor(new WeakReference<CMFriend>(this));
	}

	protected CMFriend(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
    	nativeDestructor();
	}

	private native void nativeConstructor(Object listener);
    private native void nativeDestructor();
    
	public native boolean Request();
	public native boolean Delete(String strGroupOrUserID);
	public native int GetTeamCount();
	public native boolean GetTeam(int nIndex, TTeamItem item);
	public native boolean GetFriend(int nGroupIndex, int nIndex, TFriendItem item);
	public native int GetFriendCount(int nGroupIndex);
	
	private static void callback(Object obj, int type, int arg1, int arg2) {
		@SuppressWarnings("unchecked")
		CMFriend pObj = ((WeakReference<CMFriend>) obj).get();
		if (pObj == null) {
			Log.e(TAG, "CMFriend obj from callback is null");
		} else {
			Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
			pObj.mHandler.sendMessage(m);
		}
	}
}
