/*
 * Carries either a value or the Throwable that ended a task; a result counts as successful
 * whenever no error is set, even when the data is null.
 */
package cn.com.talletia.android.common.asynctask;

/**
 * 异步任务结果：数据或执行时抛出的异常
 */
public class BaseAsyncTaskResult<T> {

    private T data;

    private Throwable error;

    public BaseAsyncTaskResult() {
    }

    public BaseAsyncTaskResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
