/*
 * Sends a title, content, URL, two flags and a picture path to native code through ShareToYX, and
 * reports the result on the main thread. The native side raises events through the static
 * callback, which posts them to a main-looper Handler. Only type 3 reaches the listener, with its
 * code in arg1.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMShareYX {
	private static final String TAG = "CMShareYX-Java";
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				if (m_pListener1 != null) {
					m_pListener1.OnRequestFinish(msg.arg1);
				}
				break;
			// Other event types are logged and dropped.
			default:
				Log.e(TAG, "[ CMShareYX handleMessage ] Unknown type: "
						+ msg.what);
				break;
			}
		}
	};

	protected int mNativeObj = 0;
	private int mJniData = 0;

	protected IMCommon.IMSimpleResultListener m_pListener1 = null;

	public CMShareYX(IMCommon.IMSimpleResultListener pListener) {
		m_pListener1 = pListener;
		// A weak reference lets the object be collected; finalize then calls nativeDestructor.
		nativeConstructor(new WeakReference<CMShareYX>(this));
	}

	public native boolean ShareToYX(String sTitle, String sContent, String sUrl,
			boolean bIsShareTimeline, boolean bIsSummary, String sElsePicPath);

	/**
	 * Registers nothing with native code.
	 */
	protected CMShareYX(int nativeObj) {
	}

	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private static void callback(Object obj_ref, int type, int arg1, int arg2) {
		// A collected target makes get() return null, and the event is only logged.
		CMShareYX pObj = ((WeakReference<CMShareYX>) obj_ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMShareYX obj from callback is null");
		} else {
			Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
			pObj.mHandler.sendMessage(m);
		}
	}

	private native void nativeConstructor(Object obj_ref);

	private native void nativeDestructor();
}
