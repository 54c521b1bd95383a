package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

public class TCoursewareItem extends TBrowserItem {
	private static final String TAG = "TCoursewareItem-Java";
	private int mJniData = 0;

	public TCoursewareItem() {
		// Passes 0 to the TBrowserItem constructor and leaves the creation of this object's native
		// state to the nativeConstructor call that follows.
		super(0);
		nativeConstructor(new WeakReference<TCoursewareItem>(this));
	}

	protected TCoursewareItem(int nativeObj) {
		super(0);
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor(Object weakThis);

	private native void nativeDestructor();

	@Override
	public native TCoursewareItem CopyFromTBrowserItem(TBrowserItem source);

	public native int GetCheckStatus();

	public native boolean GetDecompressed();

	public native String GetDownloadUrl();

	public native String GetEntryFilePath();

	public native boolean GetIsLearned();

	public native String GetLocalFilePath();

	public native String GetOrientation();

	public native String GetSetID();

	public native boolean SetCheckStatus(int checkStatus);

	public native boolean SetDecompressed(boolean decompressed);

	public native boolean SetDownloadUrl(String downloadUrl);

	public native boolean SetEntryFilePath(String entryFilePath);

	public native boolean SetIsLearned(boolean isLearned);

	public native boolean SetLocalFilePath(String localFilePath);

	public native boolean SetOrientation(String orientation);

	public native boolean SetSetID(String setId);

	@Override
	public void SetListener(IMCommon.IMUpdateDataListener pDataListener, IMCommon.IMRatingListener pRatingListener) {
		m_pListener1 = pDataListener;
		m_pListener2 = pRatingListener;
		this.nativeSetListener(pDataListener, pRatingListener);
	}

	@Override
	public native void nativeSetListener(Object pDataListener, Object pRatingListener);
}
