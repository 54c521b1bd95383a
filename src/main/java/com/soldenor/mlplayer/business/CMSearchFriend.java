/*
 * Native-backed friend search that can also send a friend request by XMPP jid. Search and
 * RequestMore start work in native code. Results are read back by index with GetItemCount and
 * GetItem. Native events enter through the static callback and are posted to a main-looper
 * Handler: types 1 and 2 go to the update listener as progress and finish, and type 3, the result
 * of a simple request, goes to the second listener.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMSearchFriend {
	private static final String TAG = "CMSearchFriend-Java";
	/**
	 * Runs on the main looper, so both listeners are called on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (m_pListener1 != null) {
					m_pListener1.OnUpdateDataProgress(msg.arg1);
				}
				break;
			case 2:
				if (m_pListener1 != null) {
					m_pListener1.OnUpdateDataFinish(msg.arg1);
				}
				break;
			case 3:
				if (m_pListener2 != null) {
					m_pListener2.OnRequestFinish(msg.arg1);
				}
				break;
			// Unrecognised event types are logged and otherwise ignored.
			default:
				Log.e(TAG, "[ CMSearchFriend handleMessage ] Unknown type: "
						+ msg.what);
				break;
			}
		}
	};

	protected int mNativeObj = 0;
	private int mJniData = 0;

	private IMCommon.IMUpdateDataListener m_pListener1 = null;
	private IMCommon.IMSimpleResultListener m_pListener2 = null;

	public CMSearchFriend(IMCommon.IMUpdateDataListener pListener,
			IMCommon.IMSimpleResultListener simpleResultListener) {
		m_pListener1 = pListener;
		m_pListener2 = simpleResultListener;
		// Native code receives only a weak reference, so this object can still be collected;
		// finalize then calls nativeDestructor.
		nativeConstructor(new WeakReference<CMSearchFriend>(this)); // 初始化对象
	}

	public native boolean AddFriend(String sXMPPJid);

	public native void Cancel();

	public native boolean GetItem(int nIndex, TSearchFriendItem item);

	public native int GetItemCount();

	public native boolean IsEnd();

	public native boolean IsRunning();

	public native boolean RequestMore();

	public native boolean Search(String key);

	public native void SetPaging(boolean pagingEnabled);

	/**
	 * Skips nativeConstructor and registers no callback target.
	 */
	protected CMSearchFriend(int nativeObj) {
	}

	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private static void callback(Object obj_ref, int type, int arg1, int arg2) {
		// When the object has been collected, get() returns null and the event is dropped with an
		// error log.
		CMSearchFriend pObj = ((WeakReference<CMSearchFriend>) obj_ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMSearchFriend obj from callback is null");
		} else {
			Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
			pObj.mHandler.sendMessage(m);
		}
	}

	private native void nativeConstructor(Object obj_ref);

	private native void nativeDestructor();
}
