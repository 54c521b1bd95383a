/*
 * Fetches the list of challenges into a Java list of TChallengeListItem objects. The update
 * listener is fixed at construction and has no setter. GetList and RequestMore start native
 * requests that report back through the static callback, which posts to a main-looper Handler. The
 * Handler forwards progress for message 1; for message 2 it copies new items from native storage
 * before notifying the listener.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMChallengeList {

	public CMChallengeList(IMCommon.IMUpdateDataListener updatedataListener) {
		// Assigned in the constructor body, after field initializers have run, so the null
		// initializer does not overwrite it, and the Handler already exists before
		// nativeConstructor is called.
		m_pListener1 = updatedataListener;
		nativeConstructor(new WeakReference<CMChallengeList>(this));
	}

	protected CMChallengeList(int mInstance) {
	}

	
    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    
    // 取消请求
    public native void Cancel();

    // 是否在运行
    public native boolean IsRunning();

    // 获取列表
    public native boolean GetList();
    
    // 是否刷新
    public native boolean IsRefresh();
    
    // 是否请求到了最后
    public native boolean IsEnd();
    
    // 下一页
    public native boolean RequestMore();

    // 刷新项数
    public native boolean Refresh(TChallengeListItem item);
    
    // 更新项数
    public native boolean Update(TChallengeListItem item);
    

    // 获取项数
    public int size() {
    	return mItems.size();
    }
    // 获取数据
    public TChallengeListItem get(int nIndex) {
    	// An out-of-range index gives null plus a warning log.
    	TChallengeListItem pRet = null;
    	try {
    		pRet = mItems.get(nIndex);
    	}
    	catch(IndexOutOfBoundsException e) {
    		Log.w(TAG, "TChallengeListItem get error. " + nIndex + " of " + size());
    	}
    	
    	return pRet;
    }
    
    // 设置请求类型
    public native void SetRequestType(int nRequestType);

    // 通知更新数据
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    
    // 通知更新数据、结果HANDLE消息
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
            	// Copies from the current Java size up to GetItemCount(); a refresh clears the
            	// list first and restarts at 0, so 8 native items after a refresh give indexes 0
            	// to 7.
            	int from = mItems.size();
        		int to = GetItemCount();
        		// 刷新状态
        		if(IsRefresh()) {
        			mItems.clear();
        			from = 0;
        		}
        		
    			for(int i = from; i < to; i++) {
    				TChallengeListItem item = new TChallengeListItem();
    				if(GetItem(i, item)) {
    					mItems.add(item);
    				}
    			}
    			
            	if(msg.arg1 != 100) {
	            	if(m_pListener1 != null) {
	            		m_pListener1.OnUpdateDataFinish(msg.arg1);
	            	}
            	}
            	break;
            }
            default:
                Log.e(TAG, "[ CMChallengeList handleMessage ] Unknown type: " + msg.what);
            }
        }
    };
    
	// from JNI
	private static void callback(Object challengelist_ref, int type, int arg1, int arg2) {
		// Returns after logging if the object has already been collected.
		CMChallengeList pObj = (CMChallengeList) ((WeakReference<?>) challengelist_ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMChallengeList obj from callback is null");
			return;
		}
		
        Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
	}

    // 获取内部数据
    private native boolean GetItem(int index, TChallengeListItem item);
    // 获取项数
    private native int GetItemCount();
    
    protected int mNativeObj = 0;
    
    // 存放数据
    private int mJniData = 0;
    private ArrayList<TChallengeListItem> mItems = new ArrayList<TChallengeListItem>();
    
    private static final String TAG = "CMChallengeList-Java";
    private native void nativeConstructor(Object A);
    private native void nativeDestructor();
}
