/*
 * Singleton upload object whose items are CMFileInfo records held on the native side. Callers add,
 * change, read and delete them by index through native calls, and other native calls start, stop,
 * cancel and page its requests. Completion arrives as type 3 events that the static callback posts
 * to a main-looper Handler, which calls OnRequestFinish on the listener from SetListener. Unlike
 * the list classes, it keeps no Java copy of the items.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMFileUpload {
	private static final String TAG = "CMFileUpload-Java";
	private static CMFileUpload gCMFileUpload = null;
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				if (m_pListener1 != null) {
					m_pListener1.OnRequestFinish((int) msg.arg1);
				}
				break;

			default:
				Log.e(TAG, "[ CMFileUpload handleMessage ] Unknown type: "
						+ msg.what);
				break;
			}
		}
	};

	@SuppressWarnings("unused")
	protected int mNativeObj = 0;
	@SuppressWarnings("unused")
	private int mJniData = 0;
	protected IMCommon.IMSimpleResultListener m_pListener1 = null;

	protected CMFileUpload() {
		nativeConstructor(new WeakReference<CMFileUpload>(this));
	}

	protected CMFileUpload(int nativeObj) {
	}

	public static CMFileUpload GetInstance() {
		// Lazily creates the instance and keeps it in a static field, so every caller of this
		// method shares one object and one listener.
		if (gCMFileUpload == null)
			gCMFileUpload = new CMFileUpload();
		return gCMFileUpload;
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	/**
	 * Replaces the listener for every user of the shared instance, since it is stored on the
	 * singleton.
	 */
	public void SetListener(IMCommon.IMSimpleResultListener pListener) {
		m_pListener1 = pListener;
		nativeSetListener(pListener);
	}

	public native void nativeSetListener(Object listener);

	public native int Append(CMFileInfo pInfo);

	public native boolean IsRefresh();

	public native boolean IsRunning();

	public native boolean Refresh(CMFileInfo pInfo);

	public native boolean SetMsgCode(String strCode);

	public native String GetMsgCode();

	public native boolean Setrl(String strUrl);

	public native boolean Sethumb_url(String strUrl);

	public native String Gethumb_url();

	public native boolean Start(int nId);

	public native void Stop();

	public native void SetRequestType(int nId);

	public native boolean RequestMore();

	public native void Cancel();

	public native boolean Update(CMFileInfo pInfo);

	/**
	 * Fills the caller-supplied pInfo rather than returning an object.
	 */
	public native boolean GetItem(int nIndex, CMFileInfo pInfo);

	public native int GetItemCount();

	public native void Delete(int nIndex);

	public native String Getrl();

	public native boolean IsEnd();

	private native void nativeConstructor(Object listener);

	private native void nativeDestructor();

	private static void callback(Object obj, int type, int arg1, int arg2) {
		@SuppressWarnings("unchecked")
		CMFileUpload pObj = ((WeakReference<CMFileUpload>) obj).get();
		if (pObj == null) {
			Log.e(TAG, "CMFileUpload obj from callback is null");
		} else {
			Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
			pObj.mHandler.sendMessage(m);
		}
	}
}
