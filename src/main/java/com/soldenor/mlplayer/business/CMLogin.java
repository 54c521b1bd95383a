/*
 * Runs login through a native component and reports the outcome to an IMLoginListener given at
 * construction. Native events come back through the static callback and are queued on a
 * main-looper Handler. Only message 4 is acted on, and its two integers reach OnLogin on the main
 * thread. Enterprise and image entries are not cached in Java, so callers read GetItemCount or
 * GetImagesItemCount and fetch each entry by index into an object they supply.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMLogin {
    private static final String TAG = "CMLogin-Java";

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Both arg1 and arg2 are passed to OnLogin. Any other message code is only logged.
            switch (msg.what) {
                case 4: // login result
                    if (m_pListener1!=null) {
                        m_pListener1.OnLogin(msg.arg1, msg.arg2);
                    }
                    break;
                default:
                    Log.e(TAG, "[ CMLogin handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    /**
     * The listener is stored before nativeConstructor runs, so it is already set if a result
     * arrives right after construction. There is no setter, so it cannot be replaced later.
     */
    public CMLogin(IMCommon.IMLoginListener pListener) {
        m_pListener1 = pListener;
        nativeConstructor(new WeakReference<CMLogin>(this));
    }
    protected CMLogin(int nativeObj) {}

    protected int mNativeObj = 0;
    private int mJniData = 0;
    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    protected IMCommon.IMLoginListener m_pListener1 = null;

    /**
     * A cleared weak reference means the object was collected, so the event is logged and
     * discarded rather than posted.
     */
    private static void callback(Object ref, int what, int arg1, int arg2){
        CMLogin pObj = (CMLogin)((WeakReference)ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMLogin obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }

    private native void nativeConstructor(Object weakRef);
    private native void nativeDestructor();
    public native void Cancel();
    public native boolean IsRunning();
    public native void SetRequestType(int nRequestType);
    public native boolean IsRefresh();
    public native boolean IsEnd();
    public native int GetItemCount();
    public native boolean GetItem(int nIndex, CMEnterpriseInfo pItem);
    public native boolean Refresh(CMEnterpriseInfo pFirstItem);
    public native boolean Update(CMEnterpriseInfo pFirstItem);
    public native void Login(String strUserName, String strPassword,String strAuth, String strURL,boolean bAuto);
    public native void LoadFromDbs();
    public native boolean GetImagesItem(int nIndex, TADImages pItem);
    public native int GetImagesItemCount();
    public native void SingleLogin(String strUserName, String strPassword,String strAuth, String strURL,String strIconFlag,String strColorFlag,String strICommonFlag,String strExtendFlag,boolean bAuto);
    public native void LoginOffline(String strUserName, String strPassword,String strURL,boolean bAuto);
    public native boolean GetEnterpriseInfo(CMEnterpriseInfo pInfo);
    public native boolean GetAutoLogin();
    public native String GetUserName();
    public native String GetPassWord();
    public native boolean RequestMore();
    public native void CancelLogin();
}
