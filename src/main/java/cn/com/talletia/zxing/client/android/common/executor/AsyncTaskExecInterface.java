/*
 * Lets a caller run an AsyncTask with typed arguments through an interchangeable executor.
 */
package cn.com.talletia.zxing.client.android.common.executor;

import android.os.AsyncTask;

public interface AsyncTaskExecInterface {
	  <T> void execute(AsyncTask<T, ?, ?> task, T... args);
}
