/*
 * Sends an old and new password to native code through Commit and reports the outcome on the main
 * thread. Native events arrive through the static callback and are posted to the Handler. Only
 * type 3 reaches the listener, with its result code in arg1.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMResetPassword {
	private static final String TAG = "CMResetPassword-Java";

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				if (m_pListener1 != null) {
					m_pListener1.OnRequestFinish(msg.arg1);
				}
				break;
			// Any other event type is logged and ignored.
			default:
				Log.e(TAG,
						"[ CMResetPassword handleMessage ] Unknown type: "
								+ msg.what);
				break;
			}
		}
	};
	protected int mNativeObj = 0;

	private int mJniData = 0;

	protected IMCommon.IMSimpleResultListener m_pListener1 = null;

	public CMResetPassword(IMCommon.IMSimpleResultListener pListener) {
		m_pListener1 = pListener;
		// A weak reference lets this object be collected even while native code holds the
		// reference; finalize then frees the native part.
		nativeConstructor(new WeakReference<CMResetPassword>(this)); // 初始化对象
	}

	public native void Commit(String oldPassword, String newPassword);

	/**
	 * Skips nativeConstructor, so nothing is registered for callbacks.
	 */
	protected CMResetPassword(int nativeObj) {
	}

	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private static void callback(Object obj_ref, int type, int arg1, int arg2) {
		// A collected target makes get() return null, so a late event is logged and discarded
		// instead of posted.
		CMResetPassword pObj = ((WeakReference<CMResetPassword>) obj_ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMResetPassword obj from callback is null");
		} else {
			Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
			pObj.mHandler.sendMessage(m);
		}
	}

	private native void nativeDestructor();

	private native void nativeConstructor(Object obj_ref);
}
