/*
 * Extends TBrowserItem with study and rating fields for a class. It calls super(0), which clears
 * the inherited listeners but skips the base nativeConstructor, and then passes its own
 * WeakReference to its own nativeConstructor. It has no handler or callback of its own. The
 * inherited handler reads the listener fields that SetListener writes.
 */
package com.soldenor.mlplayer.business;

import com.soldenor.mlplayer.business.IMCommon.IMRatingListener;
import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;

import java.lang.ref.WeakReference;

public class TClassItem extends TBrowserItem {
    private static final String TAG = "TClassItem-Java";
    /**
     * Separate from TBrowserItem's private mJniData, which this class cannot see.
     */
    private int mJniData;
    public TClassItem() {
        super(0);
        nativeConstructor(new WeakReference<TClassItem>(this));
    }

    @Override
    public void SetListener(IMUpdateDataListener pUpdateDataListener, IMRatingListener pRatingListener) {
        m_pListener1 = pUpdateDataListener;
        m_pListener2 = pRatingListener;
        nativeSetListener(pUpdateDataListener, pRatingListener);
    }
    
    /**
     * Replaces the base finalize, so only this class's nativeDestructor runs, matching the fact
     * that only this class's nativeConstructor ran.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
   
    @SuppressWarnings("unused")
    protected TClassItem(int nativeObj) {
        super(0);
    }

    private native void nativeConstructor(Object ref);

    @Override
    public native void nativeSetListener(Object UpdateObj, Object RatingObj);

    private native void nativeDestructor();

    public native String GetSpecialtopic();

    public native int GetStudyprogress();

    public native int GetStudyduration();

    public native String GetCredit();

    public native String GetExerciseID();

    public native String GetLaststudydate();

    public native String GetAvgstar();

    public native int GetCommonStar();

    public native int GetMyStar();

    public native String GetTotalStar();

    public native boolean SetSpecialtopic(String lpSpecialtopic);

    public native boolean SetStudyprogress(int value);

    public native boolean SetStudyduration(int value);

    public native boolean SetCredit(String lpCredit);

    public native boolean SetExerciseID(String lpExerciseID);

    public native boolean SetLaststudydate(String lpLaststudydate);

    public native boolean SetAvgstar(String lpAvgstar);

    public native boolean SetCommonStar(int value);

    public native boolean SetMyStar(int value);

    public native boolean SetTotalStar(java.lang.String lpTotalStar);

    /**
     * Redeclared with a TClassItem return type, which Java allows as a covariant override.
     */
    @Override
    public native TClassItem CopyFromTBrowserItem(TBrowserItem item );
}
