/*
 * Process-wide access to hot search keys held in native code, kept in three separate lists:
 * course, news and Q&A. Each list is read with its own count and item-by-index pair. GetHotKey
 * starts a request in native code. Progress and finish events come back through the static
 * callback, are posted to a main-looper Handler, and go to the listener set through SetListener.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMSearchHotKey {
	private static final String TAG = "CMSearchHotKey-Java";

	/**
	 * Set on the first GetInstance call and never cleared here. This keeps the instance reachable,
	 * so the weak reference given to native code stays valid.
	 */
	private static CMSearchHotKey gCMSearchHotKey = null;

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
			default:
				Log.e(TAG,
						"[ CMSearchHotKey handleMessage ] Unknown type: "
								+ msg.what);
				break;
			}
		}
	};

	protected int mNativeObj = 0;
	private int mJniData = 0;

	protected IMCommon.IMUpdateDataListener m_pListener1 = null;

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static CMSearchHotKey GetInstance() {
		if (gCMSearchHotKey == null) {
			gCMSearchHotKey = new CMSearchHotKey();
		}
		return gCMSearchHotKey;
	}

	protected CMSearchHotKey() {
		nativeConstructor(new WeakReference<CMSearchHotKey>(this)); // 初始化对象
	}

	public native String GetCourseHotKeyItem(int nIndex);

	public native int GetCourseHotKeyItemCount();

	public native boolean GetHotKey();

	public native String GetNewsHotKeyItem(int nIndex);

	public native int GetNewsHotKeyItemCount();

	public native String GetQaHotKeyItem(int nIndex);

	public native int GetQaHotKeyItemCount();

	/**
	 * The listener is stored for Java dispatch and also passed to native code.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener pListener) {
		m_pListener1 = pListener;
		nativeSetListener(pListener);
	}

	/**
	 * Does not call nativeConstructor, so nothing is registered with native code.
	 */
	protected CMSearchHotKey(int nativeObj) {
	}

	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private static void callback(Object obj_ref, int type, int arg1, int arg2) {
		// A null from get() means the target was collected; the event is then only logged.
		CMSearchHotKey pObj = ((WeakReference<CMSearchHotKey>) obj_ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMSearchHotKey obj from callback is null");
		} else {
			Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
			pObj.mHandler.sendMessage(m);
		}
	}

	private native void nativeConstructor(Object obj_ref);

	private native void nativeDestructor();

	public native void nativeSetListener(Object pListener);
}
