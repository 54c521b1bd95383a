/*
 * Extends the file download handler with a percentage progress dialog and error reporting.
 * HttpManager.getFile sets the context and URL before the download starts. onStart builds the
 * dialog, progress callbacks raise its value, and success, failure or finish close it. Cancelling
 * from the dialog sets the canceled flag and stops the request, so a failure reported after that
 * deletes the partial file without showing an error.
 */
package cn.com.talletia.android.http.handler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.http.HttpManager;
import cn.com.talletia.android.http.constants.ResultCodeConstants;
import cn.com.talletia.android.resource.util.ResourceUtil;
import cn.com.talletia.android.widget.dialog.DialogManager;

import com.loopj.android.http.FileHttpResponseHandler;

import java.io.File;
import java.util.concurrent.Future;

import org.apache.http.client.HttpResponseException;

/**
 * 文件下载响应处理器：下载期间显示百分比进度对话框（Context为Activity时），
 * 下载失败时删除未完成的文件并弹出错误提示。
 */
public class BaseFileHttpResponseHandler extends FileHttpResponseHandler {

    private static final String TAG = BaseFileHttpResponseHandler.class.getSimpleName();

    /** 下载进度对话框 */
    protected ProgressDialog progressDialog;

    protected Context nativeContext;

    protected String url;

    protected Future<?> requestFuture;

    /** 用户取消了下载 */
    protected volatile boolean canceled;

    public BaseFileHttpResponseHandler(String filePath) {
        super(filePath);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog needs a live Activity; with any other context the download runs with no
        // dialog.
        if (nativeContext instanceof Activity && !((Activity) nativeContext).isFinishing()) {
            try {
                progressDialog = new ProgressDialog(nativeContext);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Progress is shown as a percentage from 0 to 100.
                progressDialog.setMax(100);
                progressDialog.setProgress(0);
                String strTitle = new ResourceUtil(nativeContext).getResourceString("common_dialog_title_info_downloading");
                if (StringUtil.isNotEmpty(strTitle)) {
                    progressDialog.setTitle(strTitle);
                }
                progressDialog.setMessage(getProgressInfo());
                // The back button can cancel, which goes through the listener to cancelDownload;
                // touching outside the dialog does not cancel.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelDownload();
                    }
                });
                loadProgressDialogIcon(progressDialog);
                progressDialog.show();
            } catch (Exception e) {
                Log.w(TAG, "show progress dialog error", e);
                progressDialog = null;
            }
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        dismissProgressDialog();
    }

    @Override
    public void onSuccess(File file) {
        super.onSuccess(file);
        Log.i(TAG, "download success: " + (file == null ? null : file.getAbsolutePath()));
        // Progress is set to 100 and the dialog is then closed at once, before onFinish.
        if (progressDialog != null) {
            progressDialog.setProgress(100);
        }
        dismissProgressDialog();
    }

    @Override
    protected void onSuccessProgress(int progress) {
        super.onSuccessProgress(progress);
        // Progress only moves forward: a lower or equal value, such as 40 after 55, is ignored.
        if (progressDialog != null && progress > progressDialog.getProgress()) {
            progressDialog.setProgress(progress);
        }
    }

    @Override
    public void onFailure(Throwable error, File file) {
        Log.w(TAG, "download failure: " + url, error);
        dismissProgressDialog();
        // The partial file is removed on every failure, cancels included; a failed delete is only
        // logged.
        if (file != null && file.exists() && !file.delete()) {
            Log.w(TAG, "delete unfinished file failed: " + file.getAbsolutePath());
        }
        // A user cancel stops here, so no error is shown for it.
        if (canceled) {
            return;
        }
        // An HttpResponseException supplies its status as the code, such as "404"; any other error
        // uses CODE_HTTP_ERROR.
        String strCode = ResultCodeConstants.CODE_HTTP_ERROR;
        if (error instanceof HttpResponseException) {
            strCode = String.valueOf(((HttpResponseException) error).getStatusCode());
        }
        String strMsg = null;
        if (nativeContext != null) {
            strMsg = new ResourceUtil(nativeContext).getResourceString("common_file_download_fail");
        }
        // Falls back to the exception message when there is no context or the resource string is
        // empty.
        if (StringUtil.isEmpty(strMsg)) {
            strMsg = error == null ? "download failed" : String.valueOf(error.getMessage());
        }
        // A null title selects the dialog overload without a title.
        onPopUpErrorDialog(null, strCode, strMsg);
    }

    /**
     * 进度对话框的提示文字
     */
    public String getProgressInfo() {
        String strInfo = null;
        if (nativeContext != null) {
            strInfo = new ResourceUtil(nativeContext).getResourceString("common_download_text");
        }
        // Never returns null, so setMessage always receives a string.
        return strInfo == null ? "" : strInfo;
    }

    /**
     * 设置进度对话框图标，默认使用应用图标
     */
    public void loadProgressDialogIcon(ProgressDialog progressDialog) {
        if (progressDialog != null && nativeContext != null) {
            int icon = nativeContext.getApplicationInfo().icon;
            // Zero means the application declares no icon, so none is set.
            if (icon != 0) {
                progressDialog.setIcon(icon);
            }
        }
    }

    /**
     * 弹出错误提示
     */
    public void onPopUpErrorDialog(String strTitle, String strCode, String strMsg) {
        // Unlike the JSON handler, no flag controls this: any live Activity gets the dialog.
        if (!(nativeContext instanceof Activity) || ((Activity) nativeContext).isFinishing()) {
            Log.w(TAG, "error: " + strCode + " " + strMsg);
            return;
        }
        try {
            if (StringUtil.isEmpty(strTitle)) {
                DialogManager.showInfoDialog((Activity) nativeContext, strCode, strMsg);
            } else {
                DialogManager.showInfoDialog((Activity) nativeContext, strTitle, strCode, strMsg);
            }
        } catch (Exception e) {
            Log.w(TAG, "showInfoDialog error, show toast", e);
            DialogManager.showToast(nativeContext, StringUtil.isEmpty(strCode) ? strMsg : strCode + " " + strMsg);
        }
    }

    /**
     * 取消下载
     */
    public void cancelDownload() {
        // The flag is volatile, so onFailure sees this write whichever thread runs it.
        canceled = true;
        // HttpManager.getFile never sets the Future, so its downloads take the second branch. That
        // branch cancels every request this context started through the shared client, which can
        // include other downloads from the same Activity.
        if (requestFuture != null) {
            requestFuture.cancel(true);
        } else if (nativeContext != null) {
            HttpManager.cancelRequests(nativeContext);
        }
        // The dialog is closed here directly instead of being left to onFinish.
        dismissProgressDialog();
    }

    protected void dismissProgressDialog() {
        // The null check and reset let success, failure, finish and cancel each call this without
        // dismissing twice.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.w(TAG, "dismiss progress dialog error", e);
            }
            progressDialog = null;
        }
    }

    public Context getNativeContext() {
        return nativeContext;
    }

    public void setNativeContext(Context nativeContext) {
        this.nativeContext = nativeContext;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Future<?> getRequestFuture() {
        return requestFuture;
    }

    public void setRequestFuture(Future<?> requestFuture) {
        this.requestFuture = requestFuture;
    }
}
