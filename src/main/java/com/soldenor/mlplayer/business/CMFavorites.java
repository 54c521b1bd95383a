/*
 * Process-wide favorites object backed by native methods. GetInstance lazily creates one
 * CMFavorites whose constructor binds native state through a weak reference. SetListener records
 * the listener in the inherited field and forwards it to native code.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

public class CMFavorites extends CMContenthandler {
	private static final String TAG = "CMFavorites-Java";
	private static CMFavorites gCMFavorites = null;

    @SuppressWarnings("unused")
	private int mJniData = 0;
    
	protected CMFavorites() {
		super(0);
		nativeConstructor(new WeakReference<CMFavorites>(this));
	}
	
	protected CMFavorites(int nativeObj) {
		super(0);
	}
	
	public static CMFavorites GetInstance() {
		// Created on the first call and held in a static field, so later calls return the same
		// object and it stays reachable.
		if(gCMFavorites == null) gCMFavorites = new CMFavorites();
		return gCMFavorites;
	}

	@Override
	protected void finalize() throws Throwable {
    	nativeDestructor();
	}
    
    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
		m_pListener1 = pListener;
    	nativeSetListener(pListener);
	}

	public native void nativeSetListener(Object listener);
	private native void nativeConstructor(Object listener);
	private native void nativeDestructor();
	public native boolean LoadFromDB();
	public native int AddFavorite(TBrowserItem pContent);
	public native int IsAdded(String strId, String strNodeTypeId);
	public native boolean RemoveItem(int nIndex);
}
