/*
 * Sends an account string to native code through Commit and relays a single completion event to
 * the listener on the main thread. getPMsg reads a string back from the native object. The native
 * side reports through the static callback, which posts to the main-looper Handler; only type 3 is
 * delivered, with its code in arg1.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMRetrievePass {
	private static final String TAG = "CMRetrievePass-Java";

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				if (m_pListener1 != null) {
					m_pListener1.OnRequestFinish(msg.arg1);
				}
				break;
			default:
				Log.e(TAG,
						"[ CMRetrievePass handleMessage ] Unknown type: "
								+ msg.what);
				break;
			}
		}
	};

	protected int mNativeObj = 0;

	private int mJniData = 0;
	protected IMCommon.IMSimpleResultListener m_pListener1 = null;

	public CMRetrievePass(IMCommon.IMSimpleResultListener pListener) {
		m_pListener1 = pListener;
		// Registers a weak reference, so the native side can reach this object without keeping it
		// alive.
		nativeConstructor(new WeakReference<CMRetrievePass>(this)); // 初始化对象
	}

	public native void Commit(String account);

	public native String getPMsg();

	/**
	 * Leaves the object unregistered with native code; nativeConstructor is not called.
	 */
	protected CMRetrievePass(int nativeObg) {
	}

	private static void callback(Object obj_ref, int type, int arg1, int arg2) {
		CMRetrievePass pObj = ((WeakReference<CMRetrievePass>) obj_ref).get();
		// If the object was collected before the event arrived, get() yields null and the event is
		// only logged.
		if (pObj == null) {
			Log.e(TAG, "CMRetrievePass obj from callback is null");
		} else {
			Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
			pObj.mHandler.sendMessage(m);
		}
	}

	private native void nativeDestructor();

	private native void nativeConstructor(Object obj_ref);

	protected void finalize() throws Throwable {
		nativeDestructor();
	}
}
