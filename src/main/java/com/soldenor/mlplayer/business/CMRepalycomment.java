/*
 * Wraps a native reply-comment component. The constructor registers a weak reference to this
 * object with native code. Native events come back through the static callback and are posted to a
 * main-looper Handler, which dispatches them to one of two listeners. Types 1 and 2 go to the
 * update-data listener as progress and finish, type 3 goes to the simple-result listener, and arg1
 * is passed along each time. Items already fetched are read by index through GetItemCount and
 * GetItem.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMRepalycomment {
	private static final String TAG = "CMRepalycomment-Java";

	/**
	 * Bound to the main looper, so listener methods always run on the UI thread, whatever thread
	 * raised the native event.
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
			// Event types other than 1, 2 and 3 reach no listener and are only logged.
			default:
				Log.e(TAG,
						"[ CMRepalycomment handleMessage ] Unknown type: "
								+ msg.what);
				break;
			}
		}
	};

	protected int mNativeObj = 0;
	private int mJniData = 0;

	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	protected IMCommon.IMSimpleResultListener m_pListener2 = null;

	public CMRepalycomment(IMCommon.IMUpdateDataListener pUpdateDataListener,
			IMCommon.IMSimpleResultListener pSimpleResultListener) {
		m_pListener1 = pUpdateDataListener;
		m_pListener2 = pSimpleResultListener;
		// Only a weak reference is handed over, so the native side does not keep this object
		// alive; finalize then calls nativeDestructor.
		nativeConstructor(new WeakReference<CMRepalycomment>(this)); // 初始化对象
	}

	public native void Cancel();

	public native boolean GetItem(int nIndex, TRepalymentItem item);

	public native int GetItemCount();

	public native boolean IsEnd();

	public native boolean ReplyComment(String sSubject,
			String sReply, String userId, String sUserName, String sUserHeadImg);

	public native boolean RequestMore();

	public native boolean RequestRepalyCommentList(String courseid, String key);

	/**
	 * Does nothing, so no callback target is registered with native code for an object built this
	 * way.
	 */
	protected CMRepalycomment(int nativeObj) {
	}

	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private static void callback(Object obj_ref, int type, int arg1, int arg2) {
		// The cast requires obj_ref to be a WeakReference to this class; if the object was already
		// collected, get() returns null and the event is dropped.
		CMRepalycomment pObj = ((WeakReference<CMRepalycomment>) obj_ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMRepalycomment obj from callback is null");
		} else {
			Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
			pObj.mHandler.sendMessage(m);
		}
	}

	private native void nativeConstructor(Object obj_ref);

	private native void nativeDestructor();
}
