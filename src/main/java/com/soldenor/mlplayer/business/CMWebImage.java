/*
 * Bridges a native image fetcher to an IMGetImageListener. The public constructor sets the
 * listener and passes a WeakReference to this object to nativeConstructor. callback posts each
 * event to a main-looper Handler, which turns type 6 into OnFinish with the two ints as result and
 * index. GetFromUrl, Cancel and GetFilePath are native.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon.IMGetImageListener;

import java.lang.ref.WeakReference;

public class CMWebImage {
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6: // image download finished
				if (m_pListener1 != null)
					m_pListener1.OnFinish(msg.arg1, msg.arg2);
				break;
			default:
				Log.e(TAG, "[ " + "CMWebImage" + " handleMessage ] "
						+ "Unknown type: " + msg.what);
				break;
			}
		}
	};

	protected int mNativeObj;
	private int mJniData;
	private static final String TAG = "CMWebImage-Java";
	protected IMGetImageListener m_pListener1;

	protected CMWebImage(int nativeObj) {
		mNativeObj = 0;
		m_pListener1 = null;
	}

	public CMWebImage(IMGetImageListener pListener) {
		mNativeObj = 0;
		m_pListener1 = null;
		m_pListener1 = pListener;
		nativeConstructor(new WeakReference<CMWebImage>(this));
	}

	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	@SuppressWarnings("unused")
	private static void callback(Object ref, int type, int e1, int e2) {
		@SuppressWarnings("unchecked")
		CMWebImage pObj = ((WeakReference<CMWebImage>) ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMWebImage obj from callback is null");
			return;
		}
		// e1 goes to arg1 and becomes OnFinish's dwResult; e2 goes to arg2 and becomes dwIndex.
		java.lang.Object pMessage = pObj.mHandler.obtainMessage(type, e1, e2,
				null);
		pObj.mHandler.sendMessage((Message) pMessage);
	}
	
	public native boolean GetFromUrl(int dwIndex, java.lang.String lpUrl);
	public native void Cancel();
	public native java.lang.String GetFilePath(java.lang.String lpUrl);


	private native void nativeConstructor(Object ref);

	private native void nativeDestructor();
}
