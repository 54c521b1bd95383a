/*
 * Java handle on a native ranking entry that can also send a like request. Its fields are read and
 * written through native accessors. The public constructor passes a WeakReference to
 * nativeConstructor. SetListener stores an IMSimpleResultListener and also gives it to
 * nativeSetListener. callback posts native events to a main-looper Handler, which turns type 3
 * into OnRequestFinish.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon.IMSimpleResultListener;

import java.lang.ref.WeakReference;

public class TChallengeRankItem {
   
    /**
     * Only type 3 is handled; any other type is logged. The listener is read at delivery, so a
     * listener cleared by SetListener(null) causes queued results to be dropped.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 3: // request finished
                if (m_pListener1 != null)
                    m_pListener1.OnRequestFinish(msg.arg1);
                break;
            default:
                Log.e(TAG, "[ " + "TChallengeRankItem" + " handleMessage ] "
                        + "Unknown type: " + msg.what);
                break;
            }
        }
    };
   
    protected int mNativeObj;
    private int mJniData;
    private static final String TAG = "TChallengeRankItem-Java";
    protected IMSimpleResultListener m_pListener1;
   
    public TChallengeRankItem() {
        mNativeObj = 0;
        m_pListener1 = null;
        nativeConstructor(new WeakReference<TChallengeRankItem>(this));
    }
   
    /**
     * Skips nativeConstructor and ignores its argument, leaving mNativeObj at 0 and no listener
     * set.
     */
    protected TChallengeRankItem(int nativeObj) {
        mNativeObj = 0;
        m_pListener1 = null;
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }
   
    /**
     * The Java field drives the handler's dispatch, and the native call receives the same object.
     */
    public void SetListener(IMSimpleResultListener iSimpleResultListener) {
        m_pListener1 = iSimpleResultListener;
        nativeSetListener(iSimpleResultListener);
    }

    @SuppressWarnings("unused")
    private static void callback(Object ref, int type, int e1, int e2) {
        @SuppressWarnings("unchecked")
        TChallengeRankItem pObj = ((WeakReference<TChallengeRankItem>) ref).get();
        if (pObj == null) {
            Log.e(TAG, "TChallengeRankItem obj from callback is null");
            return;
        }
        // For example, type 3 with e1 0 becomes OnRequestFinish(0), which equals TResult.ESuccess;
        // e2 is carried in arg2 but not used.
        java.lang.Object pMessage = pObj.mHandler.obtainMessage(type, e1, e2, null);
        pObj.mHandler.sendMessage((Message) pMessage);
    }

    private native void nativeConstructor(Object ref);

    public native void nativeSetListener(Object iSimpleResultListener);

    private native void nativeDestructor();

    public native java.lang.String GetID();

    public native java.lang.String GetName();

    public native java.lang.String GetDepartment();

    public native boolean GetIsLiked();

    public native int GetIntegral();

    public native int GetPv();

    public native int GetRank();

    public native boolean SetID(java.lang.String lpID);

    public native boolean SetName(java.lang.String lpName);

    public native boolean SetIsLiked(boolean bIsLiked);

    public native boolean SetIntegral(int value);

    public native boolean SetDepartment(java.lang.String lpDepartment);

    public native boolean SetPv(int value);

    public native boolean SetRank(int value);

    public native boolean LikeRank(java.lang.String lpID);

    public native boolean Cancel();
    
    public native TChallengeRankItem CopyFromTChallengeRankItem(TChallengeRankItem item);
}
