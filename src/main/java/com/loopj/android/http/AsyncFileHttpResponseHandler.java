/*
 * Download handler that unpacks messages the same way as its parent, but catches and logs any
 * exception during dispatch so none escapes the handler. Its cancel also stops the running request
 * before posting a cancel message.
 */
package com.loopj.android.http;

import android.os.Message;

import cn.com.talletia.android.common.log.Log;

import java.io.File;
import java.util.concurrent.Future;

public class AsyncFileHttpResponseHandler extends FileHttpResponseHandler {

	private static final String TAG = AsyncFileHttpResponseHandler.class.getSimpleName();

    public AsyncFileHttpResponseHandler(String filePath) {
		super(filePath);
	}
	
	@Override
    protected void handleMessage(Message msg) {
		// An exception from a bad payload cast, or one thrown by a callback, is logged as a
		// warning and dropped.
		try {
	        switch(msg.what) {
            case SUCCESS_MESSAGE:
                Object[] response = (Object[]) msg.obj;
                handleSuccessMessage(((Integer) response[0]).intValue(), (File) response[1]);
                break;
            case FAILURE_MESSAGE:
                response = (Object[]) msg.obj;
                // A failure posted without a File, such as the null file from a rejected response,
                // still reports a File built from mFilePath.
                if (!(response[1] instanceof File))
                {
                    File file = new File(mFilePath);
                    handleFailureMessage((Throwable) response[0], file);
                }
                else
                {
                    handleFailureMessage((Throwable) response[0], (File) response[1]);
                }
                break;
            case SUCCESS_PROGRESS_MESSAGE:
                response = (Object[]) msg.obj;
                handleSuccessProgressMessage((Integer)response[0], (File) response[1], (Integer)response[2]);
                break;
            default:
                super.handleMessage(msg);
                break;
	        
	        }
		} catch (Exception e) {
			Log.w(TAG, "handleMessage error",e);
		}
        
    }

	@Override
    public void cancelRequest() {
		Log.v("AsyncHttpResponseHandler","cancelRequest start...");
		Future<?> requestFuture = getRequestFuture();
		if(requestFuture != null){
			Log.i("AsyncHttpResponseHandler","cancelRequest cancel requestFuture...");
			// The future, if one is set, is cancelled with interruption, which may interrupt the
			// worker thread; the request object is then cancelled and a cancel message is posted.
			requestFuture.cancel(true);
		}
		Log.v("AsyncHttpResponseHandler","cancelRequest cancel asyncHttpRequest...");
		AsyncHttpRequest asyncHttpRequest = getAsyncHttpRequest();
		asyncHttpRequest.cancelRequest();
		Log.v("AsyncHttpResponseHandler","cancelRequest sendCancelMessage ...");
		sendCancelMessage();
		Log.v("AsyncHttpResponseHandler","cancelRequest end...");
    }
}
