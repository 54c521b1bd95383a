/*
 * Loads the levels of one challenge by ID into a Java list of CMChallengeLevelItem objects.
 * GetList and RequestMore start native requests, and native code reports back through the static
 * callback, which posts to a main-looper Handler. On message 2 the Handler copies the new items
 * out of native storage and calls the listener set through SetListener; message 1 forwards
 * progress. size and get read only the Java copy, so they change after the Handler runs, not when
 * the request returns.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMChallengeLevel {

	public CMChallengeLevel() {
		// A WeakReference lets the object be collected while native code still holds the
		// reference; callback then drops the events.
		nativeConstructor(new WeakReference<CMChallengeLevel>(this));
	}

	protected CMChallengeLevel(int mInstance) {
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
    public native boolean GetList(String strId);
    
    // 是否刷新
    public native boolean IsRefresh();
    
    // 是否请求到了最后
    public native boolean IsEnd();
    
    // 下一页
    public native boolean RequestMore();

    // 刷新项数
    public native boolean Refresh(CMChallengeLevelItem item);
    
    // 更新项数
    public native boolean Update(CMChallengeLevelItem item);
    
    // 通知结果
    public native void nativeSetListener(Object updatedataListener);  
    
    // 获取项数
    public int size() {
    	return mItems.size();
    }
    // 获取数据
    public CMChallengeLevelItem get(int nIndex) {
    	// Returns null and logs a warning for an out-of-range index instead of throwing.
    	CMChallengeLevelItem pRet = null;
    	try {
    		pRet = mItems.get(nIndex);
    	}
    	catch(IndexOutOfBoundsException e) {
    		Log.w(TAG, "CMChallengeLevelItem get error. " + nIndex + " of " + size());
    	}
    	
    	return pRet;
    }
    
    // 设置结果通知回调
    public void SetListener(IMCommon.IMUpdateDataListener updatedataListener) {
    	m_pListener1 = updatedataListener;
		nativeSetListener(updatedataListener);   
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
            	// Example: with 10 items held and 15 natively, indexes 10 to 14 are copied; after
            	// a refresh the list is emptied and 0 to 14 are copied.
            	int from = mItems.size();
        		int to = GetItemCount();
        		// 刷新状态
        		if(IsRefresh()) {
        			mItems.clear();
        			from = 0;
        		}
        		
    			for(int i = from; i < to; i++) {
    				CMChallengeLevelItem item = new CMChallengeLevelItem();
    				if(GetItem(i, item)) {
    					mItems.add(item);
    				}
    			}
    			
            	// An arg1 of 100 skips only the finish notification.
            	if(msg.arg1 != 100) {
	            	if(m_pListener1 != null) {
	            		m_pListener1.OnUpdateDataFinish(msg.arg1);
	            	}
            	}
            	break;
            }
            default:
                Log.e(TAG, "[ CMChallengeLevel handleMessage ] Unknown type: " + msg.what);
            }
        }
    };
    
	// from JNI
	private static void callback(Object challengelevel_ref, int type, int arg1, int arg2) {
		CMChallengeLevel pObj = (CMChallengeLevel) ((WeakReference<?>) challengelevel_ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMChallengeLevel obj from callback is null");
			return;
		}
		
        Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
	}

    // 获取内部数据
    private native boolean GetItem(int index, CMChallengeLevelItem item);
    // 获取项数
    private native int GetItemCount();
    
    protected int mNativeObj = 0;
    
    // 存放数据
    private int mJniData = 0;
    private ArrayList<CMChallengeLevelItem> mItems = new ArrayList<CMChallengeLevelItem>();
    
    private static final String TAG = "CMChallengeLevel-Java";
    private native void nativeConstructor(Object A);
    private native void nativeDestructor();
}
