/*
 * Thin wrapper over native methods, with no listener, Handler or callback. The public constructor
 * creates native state and finalize releases it, while the int constructor skips creation.
 */
package com.soldenor.mlplayer.business;

public class CMGeneral {
	@SuppressWarnings("unused")
	protected int mNativeObj = 0;
	
	public CMGeneral() {
		nativeConstructor();
	}

	protected CMGeneral(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
    	nativeDestructor();
	}

	public native boolean ResetPasswordEnabled();
	public native boolean IsSidExist();
	public native boolean IsOffline();
	public native void setOffline(boolean bOffline);
	public native boolean ClearCache();
	public native String FormatUrlBySID(String strOriginal);
	private native void nativeConstructor();
    private native void nativeDestructor();
}
