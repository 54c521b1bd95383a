/*
 * Handles comments on a resource: listing them, fetching a summary, liking and sending, each
 * started through a native method. Native code reports through the static callback, which posts to
 * a main-looper Handler. The Handler updates a Java list of TCommentItem and calls one of three
 * listeners that setListener stores together. Message 2 appends new comments, 3 reports a request
 * result, and 5 rebuilds the whole list and passes two values to the rating listener. size and get
 * read the Java list only.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMComment {

	public CMComment() {
		// The WeakReference lets this object be collected even while native code keeps the
		// reference; callback checks for that.
		nativeConstructor(new WeakReference<CMComment>(this));
	}

	protected CMComment(int mInstance) {
	}
	
	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}
	
    // 取消请求
    public native void Cancel();

    // 是否在运行
    public native boolean IsRunning();

    // 评论点赞
    // strCommentID：评论ID
    // strUserID：用户ID
    // strResourceID：资源ID
    // strResoureType：资源类型
    public native boolean CommentLike(String strCommentID, String strUserID, String strResourceID, String strResoureType); 
    
    // 请求评论
    // strUserID：用户ID
    // strResourceID：课程ID
    // strResoureType：课程类型
    public native boolean RequestCommentList(String strUserID, String strResourceID, String strResoureType);
    
    // 请求评论概况
    // strUserID：用户ID
    // strResourceID：课程ID
    // strResoureType：课程类型
    public native boolean RequestBriefComment(String strUserID, String strResourceID, String strResoureType);
    
    // 发送评论
    // strReplyContent：评论内容
    // strResoureType：资源类型
    // strResourceID：资源ID
    // strParentCommentID：父评论ID
    // bAnonymous：匿名
    public native boolean SendComment(String strReplyContent, String strResoureType, String strResourceID, String strParentCommentID, boolean bAnonymous);
    
    // 注册通知
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;
    protected IMCommon.IMRatingListener m_pListener3 = null;
    
    
    /**
     * Called by setListener with the same three listeners it stores in the Java fields.
     */
    public native void nativesetListener(Object updatedataListener, Object simpleresultListener, Object ratingListener);

    // 刷新项
    public native boolean Refresh(TCommentItem item);
    
    // 是否刷新
    public native boolean IsRefresh();
    
    // 是否请求到了最后
    public native boolean IsEnd();
    
    // 下一页
    public native boolean RequestMore();
    
    // 更新项
    public native boolean Update(TCommentItem item);

    
    // 获取项数
    public int size() {
    	return mItems.size();
    }
    // 获取数据
    public TCommentItem get(int nIndex) {
    	// Unlike the other list classes here, an out-of-range index throws
    	// IndexOutOfBoundsException.
    	return mItems.get(nIndex);
    }
    
    
    // 设置结果通知回调
    public void setListener(IMCommon.IMUpdateDataListener updatedataListener, IMCommon.IMSimpleResultListener simpleresultListener, IMCommon.IMRatingListener ratingListener) {
    	m_pListener1 = updatedataListener;
    	m_pListener2 = simpleresultListener;
    	m_pListener3 = ratingListener;
		nativesetListener(updatedataListener, simpleresultListener, ratingListener);   
    }
    
    // 设置请求类型
    public native void SetRequestType(int nRequestType);
    
 // 执行HANDLE消息
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: { // 更新数据进度
            	if(m_pListener1 != null) {
            		m_pListener1.OnUpdateDataProgress(msg.arg1);
            	}
            	break;
            }
            case 2: { // 更新数据完成
            	// Copies indexes from the Java list size up to GetItemCount(): with 15 held and 25
            	// native, indexes 15 to 24 are copied; a refresh clears the list and copies 0 to
            	// 24.
            	int from = mItems.size();
        		int to = GetItemCount();
        		// 刷新状态
        		if(IsRefresh()) {
        			mItems.clear();
        			from = 0;
        		}
        		
    			for(int i = from; i < to; i++) {
    				TCommentItem item = new TCommentItem();
    				if(GetItem(i, item)) {
    					mItems.add(item);
    				}
    			}
    			
            	// No finish notification is sent when arg1 is 100; the copy above still happens.
            	if(msg.arg1 != 100) {
	            	if(m_pListener1 != null) {
	            		m_pListener1.OnUpdateDataFinish(msg.arg1);
	            	}
	            	
	            	
            	}
            	break;
            }
            case 3: { // 请求完成
            	if(m_pListener2 != null) {
            		m_pListener2.OnRequestFinish(msg.arg1);
            	}

            	break;
            }
            case 5: { // 评论概况完成
            	// The list is rebuilt from index 0 up to GetItemCount() whatever IsRefresh says:
            	// with 4 native items, indexes 0 to 3 are requested.
            	int to = GetItemCount();
            	mItems.clear();

            	int from = 0;
    			for(int i = from; i < to; i++) {
    				TCommentItem item = new TCommentItem();
    				if(GetItem(i, item)) {
    					mItems.add(item);
    				}
    			}
    			
            	// arg1 and arg2 go to OnRating unchanged.
            	if(m_pListener3 != null) {
            		m_pListener3.OnRating(msg.arg1,msg.arg2);
            	}
            	break;
            }
            default:
                Log.e(TAG, "[ CMComment handleMessage ] Unknown type: " + msg.what);
            }
        }
    };
    
	private static void callback(Object comment_ref, int type, int arg1, int arg2) {
		CMComment pObj = (CMComment) ((WeakReference<?>) comment_ref).get();
		// If the object was collected, the call ends after logging and the event is lost.
		if (pObj == null) {
			Log.e(TAG, "CMComment obj from callback is null");
			return;
		}

        Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
	}

    // 获取内部数据
    private native boolean GetItem(int index, TCommentItem item);
    // 获取项数
    private native int GetItemCount();
    
    protected int mNativeObj = 0;
    
 // 存放数据
    private int mJniData = 0;
    /**
     * Changed only by the Handler's messages 2 and 5.
     */
    private ArrayList<TCommentItem> mItems = new ArrayList<TCommentItem>();
    
    private static final String TAG = "CMComment-Java";
    private native void nativeConstructor(Object A);
    private native void nativeDestructor();
}
