package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TMyTrainItem {
	private static final String TAG = "TMyTrainItem-Java";
	protected int mNativeObj = 0;
	private int mJniData = 0;
	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	protected IMCommon.IMSimpleResultListener m_pListener2 = null;
	/**
	 * Runs on the main looper: what 1 calls OnUpdateDataProgress(arg1), 2 calls
	 * OnUpdateDataFinish(arg1) and 3 calls OnRequestFinish(arg1). arg2 is unused and unknown codes
	 * are only logged. A null listener turns its codes into no-ops.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message message) {
			switch (message.what) {
			default:
				Log.e("TMyTrainItem-Java", "[ TMyTrainItem handleMessage ] Unknown type: " + message.what);
				break;
			case 1:
				if (m_pListener1 != null)
					m_pListener1.OnUpdateDataProgress(message.arg1);
				break;
			case 2:
				if (m_pListener1 != null)
					m_pListener1.OnUpdateDataFinish(message.arg1);
				break;
			case 3:
				if (m_pListener2 != null)
					m_pListener2.OnRequestFinish(message.arg1);
				break;
			}
		}
	};

	public TMyTrainItem() {
		nativeConstructor(new WeakReference<TMyTrainItem>(this));
	}

	protected TMyTrainItem(int nativeObj) {
	}

	/**
	 * Private, with no Java caller; if the referent has been collected it logs and drops the
	 * event. For example, callback(ref, 1, 40, 0) later calls
	 * m_pListener1.OnUpdateDataProgress(40) on the main thread.
	 */
	private static void callback(Object objWeak, int msg, int ext1, int ext2) {
		TMyTrainItem obj = ((WeakReference<TMyTrainItem>) objWeak).get();
		if (obj == null) {
			Log.e("TMyTrainItem-Java", "TMyTrainItem obj from callback is null");
			return;
		}
		Message m = obj.mHandler.obtainMessage(msg, ext1, ext2, null);
		obj.mHandler.sendMessage(m);
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor(Object weakThis);

	private native void nativeDestructor();

	public native void Cancel();

	public native TMyTrainItem CopyFromTMyTrainItem(TMyTrainItem source);

	public native String GetAddress();

	public native String GetDesc();

	public native String GetID();

	public native String GetIcon();

	public native String GetMode();

	public native String GetRemark();

	public native String GetRoomID();

	public native String GetRoomJID();

	public native String GetRoomPwd();

	public native String GetTabList();

	public native String GetTitle();

	public native String GetTrainNumber();

	public native String GetTrainTime();

	public native int GetUserCount();

	public native boolean Refresh();

	public native boolean RequestInfo();

	public native boolean SetAddress(String address);

	public native boolean SetDesc(String desc);

	public native boolean SetID(String id);

	public native boolean SetIcon(String icon);

	public native boolean SetMode(String mode);

	public native boolean SetRemark(String remark);

	public native boolean SetRoomID(String roomId);

	public native boolean SetRoomJID(String roomJid);

	public native boolean SetRoomPwd(String roomPwd);

	public native boolean SetTabList(String tabList);

	public native boolean SetTitle(String title);

	public native boolean SetTrainNumber(String trainNumber);

	public native boolean SetTrainTime(String trainTime);

	public native boolean SetUserCount(int userCount);

	/**
	 * The handler reads these fields rather than the native copies, so a replaced listener takes
	 * effect for messages handled after this returns; the same objects are then passed to native
	 * code.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener pDataListener, IMCommon.IMSimpleResultListener pResultListener) {
		m_pListener1 = pDataListener;
		m_pListener2 = pResultListener;
		this.nativeSetListener(pDataListener, pResultListener);
	}

	public native boolean Update();

	public native void nativeSetListener(Object pDataListener, Object pResultListener);
}
