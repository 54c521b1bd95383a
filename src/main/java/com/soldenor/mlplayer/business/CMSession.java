/*
 * Lets a calling thread run nativeOnSessionCmd on the main thread and block until it has finished.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class CMSession {
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			synchronized (msg) {
				nativeOnSessionCmd();
				msg.notify();
			}
		}
	};
	
	private int mObj;
	private int mDoc;
	private int mCmdID;
	private int mCode;
	
	public void OnSessionCmd() {
		Message m = mHandler.obtainMessage();
		// Holding the message's monitor across sendMessage keeps the handler out of its
		// synchronized block until wait() releases the monitor, so notify cannot fire before the
		// caller waits.
		synchronized (m) {
			mHandler.sendMessage(m);
			try {
				m.wait();
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}
	}
	
	private native void nativeOnSessionCmd();
}
