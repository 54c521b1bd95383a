/*
 * Holds a challenge exam whose question data lives in native code, and keeps a Java list of
 * CMChallengeExamItem copies for display. StartExam and RequestMore start native requests, and
 * native code reports back through the static callback, which posts each event to a main-looper
 * Handler. The Handler copies new items out with GetItem and then calls the listeners stored by
 * SetListener; events handled while a listener is null are dropped. size and get read the Java
 * list, not the native one. Answers, scores and the current index are read and written only
 * through native methods.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMChallengeExam {

	public CMChallengeExam() {
		// The object is passed as a WeakReference so the native side does not keep it alive;
		// callback checks for that case.
		nativeConstructor(new WeakReference<CMChallengeExam>(this));
	}
	
	protected CMChallengeExam(int mInstance) {
	}

	
    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    
    // 设置答案
    public native void SetAnswer(int questionIndex, int optionIndex, boolean bAnswer);
    // 获取正确答案
    public native String GetRightAnswers();
    // 设置正确答案
    public native boolean SetRightAnswers(String answer);
    // 评分
    public native boolean SetGrade(String grade);
    // 获取评分
    public native String GetGrade();
    
    // 是否提交了正确答案
    public native boolean IsRightAnswer(int index);

    // 获取当前索引
    public native int GetCurIndex();
    // 设置当前索引
    public native void SetCurIndex(int curIndex);
    
    // 设置总结果
    public native boolean SetTotalScore(String score);
    // 获取项总结果
    public native String GetTotalScore();

    // 获取项总数
    public native int GetTotalNum();
    
    // 取消请求
    public native void Cancel();

    // 是否在运行
    public native boolean IsRunning();

    // 开始考试
    public native boolean StartExam(String strId);
    
    // 是否刷新
    public native boolean IsRefresh();
    
    // 是否请求到了最后
    public native boolean IsEnd();
    
    // 下一页
    public native boolean RequestMore();
    
    // 提交
    public native void Commit(String answer);

    // 刷新项数
    public native boolean Refresh(CMChallengeExamItem item);
    
    // 更新项数
    public native boolean Update(CMChallengeExamItem item);
    
    // 通知结果
    public native void nativeSetListener(Object updatedataListener, Object simpleresultListener);  
    
    // 获取试题选项个数
    public native int GetItemOptionCount(int nQuestionIndex);
    // 获取试题选项
    public native boolean GetItemOption(int nQuestionIndex, int nIndex, TOption option);
    // 获取项数
    public int size() {
    	return mItems.size();
    }
    // 获取数据
    public CMChallengeExamItem get(int nIndex) {
    	// Out-of-range indexes are logged and answered with null rather than thrown, so callers
    	// must check the result.
    	CMChallengeExamItem pRet = null;
    	try {
    		pRet = mItems.get(nIndex);
    	}
    	catch(IndexOutOfBoundsException e) {
    		Log.w(TAG, "CMChallengeExamItem get error. " + nIndex + " of " + size());
    	}
    	
    	return pRet;
    }
    
    // 设置结果通知回调
    public void SetListener(IMCommon.IMUpdateDataListener updatedataListener, IMCommon.IMSimpleResultListener simpleresultListener) {
    	m_pListener1 = updatedataListener;
    	m_pListener2 = simpleresultListener;
		// The Java fields drive the Handler below; the same listeners are also handed to native
		// code.
		nativeSetListener(updatedataListener, simpleresultListener);   
    }
    
    // 设置请求类型
    public native void SetRequestType(int nRequestType);

    // 通知更新数据
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    // 通知结果
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;
    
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
            	// Appends only the items the native side has beyond the Java list: with 20 items
            	// held and GetItemCount() returning 30, indexes 20 to 29 are copied. On a refresh
            	// the list is cleared and all 30 are copied from 0.
            	int from = mItems.size();
        		int to = GetItemCount();
        		// 刷新状态
        		if(IsRefresh()) {
        			mItems.clear();
        			from = 0;
        		}
        		
    			for(int i = from; i < to; i++) {
    				CMChallengeExamItem item = new CMChallengeExamItem();
    				// Items that GetItem cannot fill are left out of the list.
    				if(GetItem(i, item)) {
    					mItems.add(item);
    				}
    			}
    			
            	// When arg1 is 100 the items are still copied but no finish notification is sent.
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
            default:
                Log.e(TAG, "[ CMChallengeExam handleMessage ] Unknown type: " + msg.what);
            }
        }
    };
    
	// from JNI
	private static void callback(Object challengeexam_ref, int type, int arg1, int arg2) {
		// If the object has been collected, the event is dropped after logging.
		CMChallengeExam pObj = (CMChallengeExam) ((WeakReference<?>) challengeexam_ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMChallengeExam obj from callback is null");
			return;
		}
		
        Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
	}

    // 获取内部数据
    private native boolean GetItem(int index, CMChallengeExamItem ksitem);
    // 获取项数
    private native int GetItemCount();
    
    protected int mNativeObj = 0;
    
    // 存放数据
    private int mJniData = 0;
    /**
     * Changed only on the Handler's thread, by message 2.
     */
    private ArrayList<CMChallengeExamItem> mItems = new ArrayList<CMChallengeExamItem>();
    
    private static final String TAG = "CMChallengeExam-Java";
    private native void nativeConstructor(Object A);
    private native void nativeDestructor();
}
