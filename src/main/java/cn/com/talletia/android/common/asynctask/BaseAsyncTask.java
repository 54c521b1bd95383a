/*
 * Wraps AsyncTask so a subclass supplies only the background body and the two completion
 * callbacks. onPreExecute may show a non-cancelable, indeterminate dialog. doInBackground turns
 * every outcome, including a thrown Throwable or a null return, into a BaseAsyncTaskResult.
 * onPostExecute or onCancelled then dismisses the dialog before the result is routed. Success or
 * failure is decided only by whether the result carries an error.
 */
package cn.com.talletia.android.common.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import cn.com.talletia.android.common.log.Log;

/**
 * 异步任务基类：后台执行 doInBackgroundInner，异常被捕获后交给 onPostExecuteFailure；
 * isShowDialogFlag 为 true 且 Context 为 Activity 时，执行期间显示等待对话框。
 */
public abstract class BaseAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, BaseAsyncTaskResult<Result>> {

    private static final String TAG = BaseAsyncTask.class.getSimpleName();

    protected Context context;

    protected boolean isShowDialogFlag;

    protected ProgressDialog progressDialog;

    public BaseAsyncTask(Context context, boolean isShowDialogFlag) {
        this.context = context;
        this.isShowDialogFlag = isShowDialogFlag;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog needs a live Activity window, so a non-Activity context or a finishing
        // Activity gets no dialog; a failure to show it is only logged and the task still runs.
        if (isShowDialogFlag && context instanceof Activity && !((Activity) context).isFinishing()) {
            try {
                progressDialog = ProgressDialog.show(context, null, null, true, false);
            } catch (Exception e) {
                Log.w(TAG, "show progress dialog error", e);
            }
        }
    }

    @Override
    protected final BaseAsyncTaskResult<Result> doInBackground(Params... params) {
        try {
            BaseAsyncTaskResult<Result> result = doInBackgroundInner(params);
            return result != null ? result : new BaseAsyncTaskResult<Result>();
        } catch (Throwable e) {
            Log.w(TAG, "doInBackground error", e);
            BaseAsyncTaskResult<Result> result = new BaseAsyncTaskResult<Result>();
            result.setError(e);
            return result;
        }
    }

    @Override
    protected final void onPostExecute(BaseAsyncTaskResult<Result> result) {
        dismissDialog();
        if (result.isSuccess()) {
            onPostExecuteSuccess(result);
        } else {
            onPostExecuteFailure(result);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask does not call onPostExecute after cancellation, so this is where the dialog is
        // closed for a cancelled task.
        dismissDialog();
        super.onCancelled();
    }

    private void dismissDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.w(TAG, "dismiss progress dialog error", e);
            }
            // Cleared even when dismiss threw, so a second call does nothing.
            progressDialog = null;
        }
    }

    /**
     * 后台执行的任务体
     */
    protected abstract BaseAsyncTaskResult<Result> doInBackgroundInner(Params... params) throws Throwable;

    /**
     * 任务成功完成（主线程）
     */
    protected abstract void onPostExecuteSuccess(BaseAsyncTaskResult<Result> result);

    /**
     * 任务执行出错（主线程）
     */
    protected void onPostExecuteFailure(BaseAsyncTaskResult<Result> result) {
        Log.w(TAG, "task failure", result.getError());
    }
}
