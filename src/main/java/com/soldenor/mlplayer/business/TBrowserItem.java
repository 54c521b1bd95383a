/*
 * Java handle on a native browsable item that has many fields and native request methods such as
 * Update, Rating and SendComment. The public constructor passes a WeakReference to
 * nativeConstructor without any listener. SetListener later stores an update listener and a rating
 * listener, and also hands both to nativeSetListener. callback turns each native event into a
 * Message for mHandler. On the main thread, that Handler sends types 1 and 2 to the update
 * listener and type 5 to the rating listener. TClassItem builds on this class through the int
 * constructor and reuses the handler and listener fields.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon.IMRatingListener;
import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;

import java.lang.ref.WeakReference;

public class TBrowserItem {
    /**
     * The listeners are read when each message is delivered, so SetListener also affects events
     * already queued. If the matching listener is null, the event is dropped.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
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
                case 5: // rating finished
                    if (m_pListener2 != null)
                        m_pListener2.OnRating(msg.arg1, msg.arg2);
                    break;
                default:
                    Log.e(TAG, "[ " + "TBrowserItem" + " handleMessage ] "
                            + "Unknown type: " + msg.what);
                    break;
            }
        }
    };
   
    protected int mNativeObj;
    private int mJniData;
    private static final String TAG = "TBrowserItem-Java";
    /**
     * Target of message types 1 and 2; it stays null in this class until SetListener is called.
     */
    protected IMUpdateDataListener m_pListener1;
    /**
     * Target of message type 5; arg1 and arg2 become OnRating's two ints.
     */
    protected IMRatingListener m_pListener2;
   
    public TBrowserItem() {
        mNativeObj = 0;
        m_pListener1 = null;
        m_pListener2 = null;
        nativeConstructor(new WeakReference<TBrowserItem>(this));
    }
   
    /**
     * Used by subclasses such as TClassItem through super(0). It clears both listeners but skips
     * nativeConstructor, leaving native setup to the subclass's own nativeConstructor.
     */
    protected TBrowserItem(int nativeObj) {
        mNativeObj = 0;
        m_pListener1 = null;
        m_pListener2 = null;
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }
   
    /**
     * Stores the listeners for the handler first, then passes the same objects to
     * nativeSetListener. Passing null clears a Java listener, so events of its types are then
     * dropped.
     */
    public void SetListener(IMUpdateDataListener pUpdateDataListener, IMRatingListener pRatingListener) {
        m_pListener1 = pUpdateDataListener;
        m_pListener2 = pRatingListener;
        nativeSetListener(pUpdateDataListener, pRatingListener);
    }

    @SuppressWarnings("unused")
    private static void callback(Object ref, int type, int e1, int e2) {
        @SuppressWarnings("unchecked")
        TBrowserItem pObj = ((WeakReference<TBrowserItem>) ref).get();
        if (pObj == null) {
            Log.e(TAG, "TBrowserItem obj from callback is null");
            return;
        }
        // For example, type 5 with e1 0 and e2 3 becomes OnRating(0, 3) on the main thread.
        java.lang.Object pMessage = pObj.mHandler.obtainMessage(type, e1, e2, null);
        pObj.mHandler.sendMessage((Message) pMessage);
    }
   
    private native void nativeConstructor(Object ref);

    private native void nativeDestructor();

    /**
     * Public and redeclared as native in TClassItem, so for TClassItem objects SetListener reaches
     * the subclass's native method.
     */
    public native void nativeSetListener(Object UpdateObj, Object RatingObj);

    public native java.lang.String GetID();

    public native java.lang.String GetTitle();

    public native java.lang.String GetBrief();

    public native java.lang.String GetImage();

    public native java.lang.String GetMarkTitle();

    public native java.lang.String GetMarkPicUrl();

    public native java.lang.String GetDescription();

    public native java.lang.String GetPubdate();

    public native java.lang.String GetTag();

    public native java.lang.String GetType();

    public native java.lang.String GetFlag();

    public native java.lang.String GetLargeimage();

    public native String GetApplyID();

    public native String GetFavoritedate();

    public native boolean GetEnabledownload();

    public native boolean GetEnablecomment();

    public native boolean GetEnablerating();

    public native boolean GetIsHeadItem();

    public native boolean GetMyCompany();

    public native boolean GetIsRated();

    public native java.lang.String GetMarkID();

    public native java.lang.String GetThumbs();
   
    public native java.lang.String GetUrl();

    public native int GetPV();

    public native int GetVC();

    public native int GetCommentcount();

    public native int GetCoursewarecount();

    public native int GetClickNumber();

    public native int GetModel();

    public native boolean SetID(java.lang.String lpID);

    public native boolean SetTitle(java.lang.String lpTitle);

    public native boolean SetBrief(java.lang.String lpBrief);

    public native boolean SetImage(java.lang.String lpImage);

    public native boolean SetMarkTitle(java.lang.String lpMarkTitle);

    public native boolean SetMarkPicUrl(java.lang.String lpMarkPicUrl);

    public native boolean SetDescription(java.lang.String lpDescription);

    public native boolean SetPubdate(java.lang.String lpPubdate);

    public native boolean SetTag(java.lang.String lpTag);

    public native boolean SetType(java.lang.String lpType);

    public native boolean SetFlag(java.lang.String lpFlag);

    public native boolean SetLargeimage(java.lang.String lpLargeimage);

    public native boolean SetApplyID(java.lang.String lpApplyID);

    public native boolean SetFavoritedate(java.lang.String lpFavoritedate);

    public native boolean SetEnabledownload(boolean bEnable);

    public native boolean SetEnablecomment(boolean bEnable);

    public native boolean SetEnablerating(boolean bEnable);

    public native boolean SetIsHeadItem(boolean bIsHeadItem);

    public native boolean SetMyCompany(boolean bMyCompany);

    public native boolean SetIsRated(boolean bIsRated);

    public native boolean SetMarkID(java.lang.String lpMarkID);

    public native boolean SetThumbs(java.lang.String lpThumbs);

    public native boolean SetUrl(java.lang.String lpUrl);

    public native boolean SetPV(int value);

    public native boolean SetVC(int value);

    public native boolean SetCommentcount(int value);

    public native boolean SetCoursewarecount(int value);

    public native boolean SetClickNumber(int value);

    public native boolean SetModel(int value);
    
    /**
     * A native copy that returns a TBrowserItem; TClassItem redeclares it with a TClassItem return
     * type.
     */
    public native TBrowserItem CopyFromTBrowserItem(TBrowserItem item );

    public native boolean Update();

    public native boolean Refresh();

    public native boolean SendComment(java.lang.String lpComment, boolean bAnonymous);

    public native boolean Rating();
    
    public native boolean RatingCourseinfo();
}
