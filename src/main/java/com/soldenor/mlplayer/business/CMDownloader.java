/*
 * Lets a calling thread run native download and progress handlers on the main thread and block
 * until they have run. OnProgress and OnDownload each post a message and wait on it. The Handler
 * calls the matching native method and then notifies the waiting caller.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class CMDownloader {
    private int mObj;

    // 在主线程执行native回调，并唤醒等待中的调用线程
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The sender holds this monitor until wait() releases it, so notify() cannot fire
            // before the sender is waiting.
            synchronized (msg) {
                switch (msg.what) {
                    case 1: {
                        nativeOnDownload(msg.arg1, msg.arg2);
                        break;
                    }
                    case 2: {// 更新进度
                        nativeOnProgress(msg.arg1);
                        break;
                    }
                    default:
                        break;
                }
                msg.notify();
            }
        }
    };

    public void OnProgress(int nRate) {
        Message m = mHandler.obtainMessage(2, nRate, 0, null);
        // Must not be called on the main thread: it would wait while the Handler, which needs that
        // thread, never runs. An interrupt ends the wait, possibly before the native handler has
        // run.
        synchronized (m) {
            mHandler.sendMessage(m);
            try {
                m.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void OnDownload(int nCode, int pDownloader) {
        // Same blocking hand-off as OnProgress, with message code 1 carrying nCode and
        // pDownloader.
        Message m = mHandler.obtainMessage(1, nCode, pDownloader, null);
        synchronized (m) {
            mHandler.sendMessage(m);
            try {
                m.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    private native void nativeOnProgress(int nRate);

    private native void nativeOnDownload(int nCode, int pDownloader);

}
