/*
 * Downloads an HTTP response body into the file at a fixed path and reports success, failure and
 * percentage progress to callbacks. On the request side, sendResponseMessage checks the headers
 * and status, streams the body through convertResponse and writeFile, and posts messages. Later,
 * handleMessage unpacks each Object[] payload and calls the matching handle and on methods. Each
 * callback chain ends in a simpler overload, so a subclass can override whichever level it needs.
 */
package com.loopj.android.http;

import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.protocol.HTTP;

public class FileHttpResponseHandler extends AsyncHttpResponseHandler {

    /**
     * Extra message code for progress, used alongside the inherited success and failure codes; its
     * payload holds the status code, the file and the percentage.
     */
    protected static final int SUCCESS_PROGRESS_MESSAGE = 4;
    //values of already downloaded len
    protected long alreadyDownloadedLen;
    //total file len
    protected long totalContentLength;
    
    protected int downloadedProgress;
    protected String mFilePath;

    /**
     * The byte and progress counters are set to zero only here, and every writeFile call on this
     * instance adds to them.
     */
    public FileHttpResponseHandler(String filePath) {
        mFilePath = filePath;
        totalContentLength = 0;
        alreadyDownloadedLen = 0;
        downloadedProgress = 0;
    }
    //
    // Callbacks to be overridden, typically anonymous inner classes
    //

    /**
     * Fired when a request returns successfully, override to handle in your own
     * code
     *
     * @param file the file created from the response
     */
    public void onSuccess(File file) {}

    /**
     * @param statusCode http status code
     * @param file the file created from the response
     * @see #onSuccess(File)
     */
    public void onSuccess(int statusCode, File file) {
        onSuccess(file);
    }
    /**
     * @param statusCode http status code
     * @param file the file created from the response
     * @param progress download progress
     * @see #onSuccessProgress(File, int)
     */
    public void onSuccessProgress(int statusCode, File file, int progress) {
        onSuccessProgress(file, progress);
    }
    
    protected void onSuccessProgress(File file, int progress) {
        onSuccessProgress(progress);
    }
    
    protected void onSuccessProgress(int progress) {
        
    }

    @Deprecated
    public void onFailure(Throwable error, File file) {
        onFailure(error);
    }


    protected void sendSuccessMessage(int statusCode, File responseFile) {
        sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] { Integer.valueOf(statusCode), responseFile }));
    }


    protected void sendFailureMessage(Throwable e, File responseFile) {
        sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] {e, responseFile}));
    }
    
    protected void sendSuccessProgressMessage(int statusCode, File responseFile, int progress) {
        
        // progress is autoboxed to Integer, which handleMessage casts back to an int.
        sendMessage(obtainMessage(SUCCESS_PROGRESS_MESSAGE, new Object[] { Integer.valueOf(statusCode), responseFile, progress }));
    }
    
	protected void handleSuccessMessage(int statusCode, File file) {
		onSuccess(statusCode, file);
	}

	protected void handleFailureMessage(Throwable e, File file) {
		onFailure(e, file);
	}

	protected void handleSuccessProgressMessage(int statusCode, File file, int progress)
	{
		onSuccessProgress(statusCode, file, progress);
	}
	
    protected void handleMessage(Message msg) {
        switch(msg.what) {
        case SUCCESS_MESSAGE:
            Object[] response = (Object[]) msg.obj;
            handleSuccessMessage(((Integer) response[0]).intValue(), (File) response[1]);
            break;
        case FAILURE_MESSAGE:
            response = (Object[]) msg.obj;
            // Failures from sendResponseMessage carry a null file, which fails instanceof, so the
            // callback receives a File built from mFilePath instead.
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
    }


    @Override
    void sendResponseMessage(org.apache.http.HttpResponse response) {
        StatusLine status = response.getStatusLine();
        Header[] contentTypeHeaders = response.getHeaders(HTTP.CONTENT_TYPE);
        // When there is no Content-Type header, any header at all is accepted; the response is
        // rejected only when it has no headers.
        if(contentTypeHeaders == null || contentTypeHeaders.length == 0) {
            contentTypeHeaders = response.getAllHeaders();
        }
        File responseFile = null;
        
        if(contentTypeHeaders.length < 1) {
                //no header at all, ABORT!
                sendFailureMessage(new HttpResponseException(status.getStatusCode(), "None, or more than one, Content-Type Header found!"), responseFile);
                
        }
        else if(status.getStatusCode() >= 300) {
            sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), responseFile);
        }
        else {
            try {
                responseFile = convertResponse(status, response);
                sendSuccessMessage(status.getStatusCode(), responseFile);
            } catch(Exception e) {
                // The byte[] cast selects the inherited byte[] failure overload rather than the
                // File one above.
                sendFailureMessage(e, (byte[])null);
            }
        }
    }

    protected File convertResponse(StatusLine status, org.apache.http.HttpResponse response) throws Exception {
        
        File file = new File(mFilePath);
        InputStream is = response.getEntity().getContent();
        // The total length is recorded before writing because writeFile divides by it to compute
        // percentages.
        totalContentLength = response.getEntity().getContentLength();
        try {
            writeFile(status, is, file);
            
            return file;
        } finally {
            if(is != null) {
                is.close();
            }
        }
    }
    
    public void writeFile(StatusLine status, InputStream is, File file) throws Exception {
        FileOutputStream os = null;
        try {
            file.getParentFile().mkdirs();
            os = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(os);
            
            // Reads in 1024-byte chunks, and each chunk posts one progress message, so a 10 KB
            // body produces about ten.
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1)
            {
                alreadyDownloadedLen += len;
                // Percentage of bytes received so far: 512 of 2048 gives 512*100/2048 = 25. The
                // multiplication is done in long before dividing, and the result is capped at 100
                // before it is posted.
                downloadedProgress = (int)(alreadyDownloadedLen * 100 / totalContentLength);
                bos.write(buffer, 0, len);
                if(downloadedProgress>100)downloadedProgress=100;
                sendSuccessProgressMessage(status.getStatusCode(), file, downloadedProgress);
            }
            bos.flush();
            bos.close();
            
        } finally {
            if(os != null) {
                os.close();
            }
        }
    }

}
