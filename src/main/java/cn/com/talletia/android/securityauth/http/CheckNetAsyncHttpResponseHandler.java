/*
 * Turns the outcome of one request into a reachability verdict: the success and failure callbacks
 * both mean the server sent a parsed answer, so both report onNetEnable. The HTTP error dialog
 * hook logs the code and message and then reports onNetUnValible. The context and the outer/inner
 * choice given to the constructor are passed unchanged to both verdict methods, which subclasses
 * override.
 */
package cn.com.talletia.android.securityauth.http;

import android.content.Context;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.http.handler.BaseAsyncHttpResponseHandler;
import cn.com.talletia.android.http.model.BaseHttpResponse;

/**
 * 网络可达性检测处理器：向SSO服务发一次请求，只要服务器给出可解析的应答（无论应答码）即视为该网络可用，
 * 回调 onNetEnable；网络错误回调 onNetUnValible。不弹出任何对话框。
 */
public class CheckNetAsyncHttpResponseHandler<T extends BaseHttpResponse> extends BaseAsyncHttpResponseHandler<T> {

    private static final String TAG = CheckNetAsyncHttpResponseHandler.class.getSimpleName();

    protected Context checkContext;

    /** true 检测外网，false 检测内网 */
    protected boolean isCheckOuter;

    public CheckNetAsyncHttpResponseHandler(Context context, boolean isCheckOuter) {
        super(false);
        this.checkContext = context;
        this.isCheckOuter = isCheckOuter;
    }

    @Override
    public void onSuccessTrans(T responseModelVO) {
        onNetEnable(checkContext, isCheckOuter);
    }

    @Override
    public void onFailureTrans(T responseModelVO) {
        // An error result code still proves the server was reached, so it counts as an available
        // network.
        onNetEnable(checkContext, isCheckOuter);
    }

    @Override
    public void onPopUpHttpErrorDialogPre(String strTitle, String strCode, String strMsg) {
        Log.i(TAG, "check net fail, isCheckOuter=" + isCheckOuter + ", " + strCode + " " + strMsg);
        onNetUnValible(checkContext, isCheckOuter);
    }

    /**
     * 网络可用
     */
    public void onNetEnable(Context context, boolean isCheckOuter) {
        // The default only logs; override it to act when the network is reachable.
        Log.i(TAG, "net enable, isCheckOuter=" + isCheckOuter);
    }

    /**
     * 网络不可用
     */
    public void onNetUnValible(Context context, boolean isCheckOuter) {
        // The default only logs; override it to act when the request could not get an answer.
        Log.i(TAG, "net unavailable, isCheckOuter=" + isCheckOuter);
    }
}
