/*
 * Base for response objects: subclasses supply the result code, description and success code, and
 * getSuccessful compares them unless a failure was forced.
 */
package cn.com.talletia.android.http.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 基础的Http应答VO：应答码等于默认成功码时视为成功
 */
public abstract class BaseHttpResponse implements Serializable {

    @Expose(deserialize = false, serialize = false)
    private static final long serialVersionUID = -2418036212870330916L;

    /** 显式置为失败后，无论应答码如何都视为失败 */
    @Expose(deserialize = false, serialize = false)
    private transient boolean forcedFailure;

    /**
     * 获取应答码
     */
    public abstract String getResultCode();

    /**
     * 获取应答描述
     */
    public abstract String getResultDesc();

    /**
     * 获取默认成功码
     */
    public abstract String getDefaultSucessCode();

    public void setSuccessful(boolean successful) {
        // Passing true only clears a forced failure; it cannot make a response succeed whose code
        // differs from the success code.
        this.forcedFailure = !successful;
    }

    public boolean getSuccessful() {
        if (forcedFailure) {
            return false;
        }
        String strSuccessCode = getDefaultSucessCode();
        // A null success code always means failure; e.g. success code "0" and result "0" give
        // true, while result "1" gives false.
        return strSuccessCode != null && strSuccessCode.equals(getResultCode());
    }
}
