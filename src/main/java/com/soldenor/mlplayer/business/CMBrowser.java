/*
 * Wraps a native browser that loads content through several request calls, such as by tag class,
 * by id or by order. The public constructor stores the listener in the inherited m_pListener1 and
 * then creates the native object with a weak reference to this object.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

public class CMBrowser extends CMContenthandler {
    private static final String TAG = "CMBrowser-Java";

    private int mJniData = 0;

    public CMBrowser(IMCommon.IMUpdateDataListener pListener) {
        super(0);
        m_pListener1 = pListener;
        nativeConstructor(new WeakReference<CMBrowser>(this));
    }

    /**
     * Unlike the public constructor, it creates no native object and sets no listener; the
     * argument is ignored.
     */
    protected CMBrowser(int nativeObj) {
        super(0);
    }

    /**
     * Native state is freed only when this object is finalized.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor(Object listener);
    private native void nativeDestructor();
    public native boolean Request(String sLeft, String sRight);
    public native boolean RequestCoursewareById(String sID);
    public native boolean RequestNewsById(String sID);
    public native boolean RequestRecommand(String sLeft, String sRight);
    public native boolean RequestTrain(String sLeft, String sRight);
    public native boolean RequestMarkClass(String sMarkClass);
    public native boolean RequestPisitionCourse();
    public native boolean RequestByOrder(String nOrder, String sName, String sValue);
}
