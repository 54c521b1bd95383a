/*
 * File body that reports upload percentage while it is written. writeTo wraps the output in a
 * counting stream whose write hook turns the byte count into a 0 to 100 value and passes it to
 * onSuccessProgress, which subclasses may override.
 */
package cn.com.talletia.android.http.file;

import cn.com.talletia.android.common.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.http.entity.mime.content.FileBody;

/**
 * 封装的上传文件
 * 
 * 
 */
public class UploadFileBody extends FileBody{
	private static final String TAG = UploadFileBody.class.getSimpleName();
	 private long fileLength;
	
	public UploadFileBody(File file) {
			super(file);
		  // Captured once here, so a file that changes size afterwards skews the percentage.
		  fileLength = getContentLength();
	}
	

	/**
	 * 上传进度
	 * 
	 * @param progress
	 */
	protected void onSuccessProgress(int progress) {
		Log.d(TAG, " onSuccessProgress..   progress= "+progress+"  Filename = "+getFilename());
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {

		CountingOutputStream output = new CountingOutputStream(out) {

			@Override
			protected void beforeWrite(int n) {
				super.beforeWrite(n);
				if (n != 0) {
					 try { 
						 long writtenLength = getByteCount();//已经上传的长度
						 Log.d(TAG, "writtenLength  = "+writtenLength +" fileLength = "+fileLength);
							// For example, 1000 of 4000 bytes gives 25, and clamping keeps every
							// result within 0 to 100. With a zero-length file the division throws,
							// and the catch turns that into an error log with no progress call.
							int iProgress = (int) (writtenLength * 100 / fileLength);// 上传进度
							iProgress = (iProgress>0) ? iProgress : 0;
							iProgress = (iProgress<100) ? iProgress : 100;
							onSuccessProgress(iProgress);
						} catch (Exception e) {
							Log.e(TAG, "beforeWrite error...");
						}

				}
			}
		};
		super.writeTo(output);
	}
    
    @Override
    public long getContentLength(){
    	return super.getContentLength();
    }
    
    @Override
    public File getFile() {
    	return super.getFile();
    }
    
    @Override
    public String getFilename() {
    	return super.getFilename();
    }
}
