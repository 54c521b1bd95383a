/*
 * Keeps a Java-side list of course search results that mirrors the native result list. Native
 * events enter through callback and are handled on the main looper. Type 1 reports progress, and
 * type 2 copies new native items into mItems before notifying the listener. Callers read results
 * through size and get rather than the private native GetItem and GetItemCount.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMSearchCourse {
	private static final String TAG = "CMSearchCourse-Java";

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (m_pListener1 != null) {
					m_pListener1.OnUpdateDataProgress(msg.arg1);
				}
				break;
			case 2:
				// Copies only items beyond those already held. For example, with 20 cached and 30
				// native items, indexes 20 to 29 are fetched. On a refresh the list is cleared and
				// indexes 0 to 29 are fetched instead.
				int startindex = mItems.size();
				int endindex = GetItemCount();
				if (IsRefresh()) {
					mItems.clear();
					startindex=0;
				}

				for (int i = startindex; i < endindex; i++) {
					CMcourseSeachitem item = new CMcourseSeachitem();
					// An item for which GetItem returns false is left out of mItems.
					if (GetItem(i, item)) {
						mItems.add(item);
					}
				}

				// A finish with code 100 still updates mItems but does not notify the listener.
				if (msg.arg1 != 100 && m_pListener1!=null ) {
					m_pListener1.OnUpdateDataFinish(msg.arg1);
				}

				break;

			default:
				Log.e(TAG,
						"[ CMSearchCourse handleMessage ] Unknown type: "
								+ msg.what);
				break;
			}
		}
	};

	protected int mNativeObj = 0;

	private int mJniData = 0;

	protected IMCommon.IMUpdateDataListener m_pListener1 = null;

	/**
	 * Changed only inside handleMessage, so only on the main thread.
	 */
	private ArrayList<CMcourseSeachitem> mItems = new ArrayList<CMcourseSeachitem>();

	public CMSearchCourse() {
		nativeConstructor(new WeakReference<CMSearchCourse>(this)); // 初始化对象
	}

	public native void Cancel();

	public native void GetCourseKey();

	private native boolean GetItem(int nIndex, CMcourseSeachitem item);

	private native int GetItemCount();

	public native boolean IsEnd();

	public native boolean IsRefresh();

	public native boolean IsRunning();

	public native boolean Refresh(CMcourseSeachitem search);

	public native boolean RequestMore();

	public native void SetRequestType(int nType);

	public native boolean Update(CMcourseSeachitem search);

	/**
	 * Does not register with native code.
	 */
	protected CMSearchCourse(int nativeObj) {
	}

	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	public int size() {
		return mItems.size();
	}

	/**
	 * Returns null and logs a warning when nIndex is out of range, instead of throwing.
	 */
	public CMcourseSeachitem get(int nIndex) {
		CMcourseSeachitem pRet = null;
		try {
			pRet = (CMcourseSeachitem) mItems.get(nIndex);
		} catch (IndexOutOfBoundsException e) {
			Log.w(TAG, "CMcourseSeachitem get error. " + nIndex + " of "
					+ size());
		}
		return pRet;
	}

	/**
	 * Stores the listener for Java dispatch and also hands it to native code.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener pUpdateDataListener) {
		 this.m_pListener1 = pUpdateDataListener;
		this.nativeSetListener(pUpdateDataListener);
	}

	private static void callback(Object obj_ref, int type, int arg1, int arg2) {
		// A collected target gives null here and the event is only logged.
		CMSearchCourse pObj = ((WeakReference<CMSearchCourse>) obj_ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMSearchCourse obj from callback is null");
		} else {
			Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
			pObj.mHandler.sendMessage(m);
		}
	}

	private native void nativeConstructor(Object obj_ref);

	private native void nativeDestructor();
	
	public native void nativeSetListener(Object pUpdateDataListener);

}
