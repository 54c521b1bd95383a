/*
 * Loads a ranking list for a challenge ID into a Java list of TChallengeRankItem objects, along
 * with a rank value and a share URL that are read and written natively. RequestList and
 * RequestMore start native requests whose events come back through the static callback and are
 * posted to a main-looper Handler. On message 2 the Handler copies newly available items out of
 * native storage. It passes progress and completion to the listener stored by SetListener.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMChallengeRank {

	public CMChallengeRank() {
		// Weak, so the reference native code keeps does not keep the object alive.
		nativeConstructor(new WeakReference<CMChallengeRank>(this));
	}

	protected CMChallengeRank(int mInstance) {
	}

	
    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    
    // 设置当前元素的排名
    public native boolean SetMyRank(int nRank);
    
    // 获取当前元素的排名
    public native int GetMyRank();
    
    // 设置共享url
    public native boolean SetShareUrl(String strUrl);
    
    // 获取共享url
    public native String GetShareUrl();
    
    // 取消请求
    public native void Cancel();

    // 是否在运行
    public native boolean IsRunning();

    // 获取列表
    public native boolean RequestList(String strId);
    
    // 是否刷新
    public native boolean IsRefresh();
    
    // 是否请求到了最后
    public native boolean IsEnd();
    
    // 下一页
    public native boolean RequestMore();

    // 刷新项数
    public native boolean Refresh(TChallengeRankItem item);
    
    // 更新项数
    public native boolean Update(TChallengeRankItem item);
    
    // 通知结果
    public native void nativeSetListener(Object updatedataListener);  
    
    // 获取项数
    public int size() {
    	return mItems.size();
    }
    // 获取数据
    public TChallengeRankItem get(int nIndex) {
    	// Gives null, not an exception, for an out-of-range index, and logs a warning.
    	TChallengeRankItem pRet = null;
    	try {
    		pRet = mItems.get(nIndex);
    	}
    	catch(IndexOutOfBoundsException e) {
    		Log.w(TAG, "TChallengeRankItem get error. " + nIndex + " of " + size());
    	}
    	
    	return pRet;
    }
    
    // 设置结果通知回调
    public void SetListener(IMCommon.IMUpdateDataListener updatedataListener) {
    	// Stored for the Handler and also passed to native code; events handled while no listener
    	// is set are dropped.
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
            	// With 50 items held and GetItemCount() returning 70, indexes 50 to 69 are copied;
            	// if IsRefresh() is true, the list is cleared and 0 to 69 are copied instead.
            	int from = mItems.size();
        		int to = GetItemCount();
        		// 刷新状态
        		if(IsRefresh()) {
        			mItems.clear();
        			from = 0;
        		}
        		
    			for(int i = from; i < to; i++) {
    				TChallengeRankItem item = new TChallengeRankItem();
    				if(GetItem(i, item)) {
    					mItems.add(item);
    				}
    			}
    			
            	// An arg1 of 100 suppresses the finish call, though the items are still copied.
            	if(msg.arg1 != 100) {
	            	if(m_pListener1 != null) {
	            		m_pListener1.OnUpdateDataFinish(msg.arg1);
	            	}
            	}
            	break;
            }
            default:
                Log.e(TAG, "[ CMChallengeRank handleMessage ] Unknown type: " + msg.what);
            }
        }
    };
    
	// from JNI
	private static void callback(Object challengerank_ref, int type, int arg1, int arg2) {
		// Drops the event after logging if the object was collected.
		CMChallengeRank pObj = (CMChallengeRank) ((WeakReference<?>) challengerank_ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMChallengeRank obj from callback is null");
			return;
		}
		
        Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
	}

    // 获取内部数据
    private native boolean GetItem(int index, TChallengeRankItem item);
    // 获取项数
    private native int GetItemCount();
    
    protected int mNativeObj = 0;
    
    // 存放数据
    private int mJniData = 0;
    private ArrayList<TChallengeRankItem> mItems = new ArrayList<TChallengeRankItem>();
    
    private static final String TAG = "CMChallengeRank-Java";
    private native void nativeConstructor(Object A);
    private native void nativeDestructor();
}
