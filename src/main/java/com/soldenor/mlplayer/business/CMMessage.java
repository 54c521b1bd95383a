/*
 * Uploads a picture through native code and exposes a url and a thumbnail url as native string
 * properties. Completion comes back through the static callback and is queued on a main-looper
 * Handler. Only message 3 is acted on, calling OnRequestFinish with arg1 on the main thread. The
 * listener is set with SetListener, which also forwards it to native code.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMMessage {
    private static final String TAG = "CMMessage-Java";

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The listener is read when the message is handled, so it may be set after a
                // request starts but before its result is delivered.
                case 3: // request finished
                    if (m_pListener1 != null) {
                        m_pListener1.OnRequestFinish(msg.arg1);
                    }
                    break;
                default:
                    Log.e(TAG, "[ CMMessage handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    public CMMessage() {
        nativeConstructor(new WeakReference<CMMessage>(this));
    }
    /**
     * Builds an object without calling nativeConstructor, so no weak reference is handed over for
     * callbacks.
     */
    protected CMMessage(int nativeObj){

    }

    protected int mNativeObj = 0;
    private int mJniData = 0;

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    protected IMCommon.IMSimpleResultListener m_pListener1 = null;
    public void SetListener(IMCommon.IMSimpleResultListener pListener) {
        m_pListener1 = pListener;
        nativeSetListener(pListener);
    }

    /**
     * Looks up the owner through the weak reference and drops the event if it has been collected.
     * Otherwise it posts the event for mHandler.
     */
    private static void callback(Object ref, int what, int arg1, int arg2){
        CMMessage pObj = (CMMessage)((WeakReference)ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMMessage obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }

    private native void nativeConstructor(Object weakRef);
    private native void nativeDestructor();
    public native void nativeSetListener(Object simpleListener);
    public native boolean UploadPic(String filePath);
    public native String GetThumbUrl();
    public native boolean SetThumbUrl(String strThumbURL);
    public native String GetUrl();
    public native boolean SetUrl(String strURL);
}
