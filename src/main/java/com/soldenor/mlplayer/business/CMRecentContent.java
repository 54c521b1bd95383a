/*
 * Content list built on CMContenthandler that reuses the parent's listener field and adds its own
 * native constructor, destructor and Update.
 */
package com.soldenor.mlplayer.business;

import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;

import java.lang.ref.WeakReference;

public class CMRecentContent extends CMContenthandler
{
	private static final String TAG = "CMRecentContent-Java";

    private int mJniData = 0;

    public CMRecentContent(IMUpdateDataListener pListener)
    {
    	// Uses the parent's int constructor, then sets the inherited listener and registers this
    	// object's weak reference through its own nativeConstructor.
    	super(0);
        m_pListener1 = pListener;

        nativeConstructor(new WeakReference<CMRecentContent>(this));
    }

    protected CMRecentContent(int nNativeObj)
    {
    	super(0);
    }

    @Override
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }
    
    private native void nativeConstructor(Object weakRef);
    private native void nativeDestructor();
	public native boolean Update();
}
