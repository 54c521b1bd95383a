/*
 * Bridges a native object to an IMUpdateDataListener. A WeakReference to this object is passed to
 * nativeConstructor, and callback turns native events into Messages. A main-looper Handler turns
 * type 1 into OnUpdateDataProgress and type 2 into OnUpdateDataFinish. GetWetool and the three
 * string getters are native.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;

import java.lang.ref.WeakReference;

public class CMWetools {
    private final Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: // update progress
                if (m_pListener1 != null)
                    m_pListener1.OnUpdateDataProgress(msg.arg1);
                break;
            case 2: // update finished
                if (m_pListener1 != null)
                    m_pListener1.OnUpdateDataFinish(msg.arg1);
                break;
            default:
                Log.e(TAG, "[ " + "CMWetools" + " handleMessage ] "
                        + "Unknown type: " + msg.what);
                break;
            }
        }
    };
   
    protected int mNativeObj;
    private int mJniData;
    private static final String TAG = "CMWetools-Java";
    protected IMUpdateDataListener m_pListener1;
   
    protected CMWetools(int nativeObj) {
        mNativeObj = 0;
        m_pListener1 = null;
    }
   
    /**
     * The listener is stored before nativeConstructor runs, so it is in place before the native
     * side holds the reference.
     */
    public CMWetools(IMUpdateDataListener pUpdateDataListener) {
        mNativeObj = 0;
        m_pListener1 = null;
        m_pListener1 = pUpdateDataListener;
        nativeConstructor(new WeakReference<CMWetools>(this));
    }
   
    /**
     * Runs only when the garbage collector reclaims this object, so the native side is released at
     * no fixed time.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    @SuppressWarnings("unused")
    private static void callback(Object ref, int type, int e1, int e2) {
        @SuppressWarnings("unchecked")
        CMWetools pObj = ((WeakReference<CMWetools>) ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMWetools obj from callback is null");
            return;
        }
        // For example, type 1 with e1 40 arrives as what 1 and arg1 40, and reaches
        // OnUpdateDataProgress(40). e2 is carried in arg2 but not used by either handled type.
        java.lang.Object pMessage = pObj.mHandler.obtainMessage(type, e1, e2, null);
        pObj.mHandler.sendMessage((Message) pMessage);
    }

    private native void nativeConstructor(Object ref);

    private native void nativeDestructor();

    public native void GetWetool();
   
    public native java.lang.String GetWesize();

    public native java.lang.String GetWeUrl();

    public native java.lang.String GetWeversion();
}
