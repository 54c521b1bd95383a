/*
 * Starts BaseAsyncTask instances on the shared AsyncTask thread pool, so several tasks can run at
 * once instead of one after another.
 */
package cn.com.talletia.android.common.asynctask;

import android.os.AsyncTask;

/**
 * 异步任务执行器：任务在线程池中并行执行，互不排队
 */
public class AsyncTaskManager {

    private AsyncTaskManager() {
    }

    @SuppressWarnings("unchecked")
    public static <P, Pr, R> void execute(BaseAsyncTask<P, Pr, R> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
