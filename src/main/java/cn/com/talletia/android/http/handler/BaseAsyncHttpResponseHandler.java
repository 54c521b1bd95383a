/*
 * Connects HttpManager's worker thread to the handler's own thread: send methods pack results into
 * Messages from any thread, and handleMessage unpacks them into callbacks. A success body is
 * decrypted, logged if that flag is set, and parsed into the class bound to T by the concrete
 * subclass. The result goes to onSuccessTrans or onFailureTrans according to getSuccessful.
 * Transport errors, bad status codes, decryption failures and unparseable bodies all end in
 * onFailure, which maps them to a code and a message. The single waitingDialog field is set in
 * onStart and cleared on finish, cancel or error.
 */
package cn.com.talletia.android.http.handler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Message;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.http.HttpCryptoManager;
import cn.com.talletia.android.http.constants.ResultCodeConstants;
import cn.com.talletia.android.http.model.BaseHttpResponse;
import cn.com.talletia.android.http.model.IBaseCryptoHttpRequest;
import cn.com.talletia.android.resource.util.ResourceUtil;
import cn.com.talletia.android.widget.dialog.DialogManager;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

/**
 * 默认的Http(JSON)响应处理器。
 * <p>应答报文按需解密后解析为T（T由子类的泛型参数决定）：应答码为成功码时回调 onSuccessTrans，
 * 否则回调 onFailureTrans；网络错误、非2xx应答或无法解析的报文回调 onFailure，
 * 再经 onPopUpHttpErrorDialogPre 交给 onPopUpErrorDialog。
 * isShowDialogFlag 为 true 时，请求期间显示等待对话框，出错时弹出错误对话框。</p>
 * 所有回调都在创建本处理器的线程（通常为主线程）上执行。
 */
public class BaseAsyncHttpResponseHandler<T extends BaseHttpResponse> extends AsyncHttpResponseHandler {

    private static final String TAG = BaseAsyncHttpResponseHandler.class.getSimpleName();

    /** 取消消息，需与父类及文件下载处理器的消息码不同 */
    protected static final int CANCEL_MESSAGE = 6;

    /** 是否显示等待/错误对话框 */
    protected boolean isShowDialogFlag;

    protected Context nativeContext;

    protected String url;

    protected IBaseCryptoHttpRequest baseHttpRequest;

    protected Future<?> requestFuture;

    /** 最近一次成功应答的响应头 */
    protected Header[] responseHeaders;

    protected ProgressDialog waitingDialog;

    public BaseAsyncHttpResponseHandler() {
        this(false);
    }

    public BaseAsyncHttpResponseHandler(boolean isShowDialogFlag) {
        super();
        this.isShowDialogFlag = isShowDialogFlag;
    }

    // ---------------------------------------------------------------- callbacks

    @Override
    public void onStart() {
        super.onStart();
        // Only an Activity that is not finishing can host the dialog; other contexts get no
        // waiting dialog.
        if (isShowDialogFlag && isActivityAlive()) {
            try {
                String strMsg = getResourceUtil().getResourceString("common_data_waiting");
                // The dialog is indeterminate and not cancelable, so the user cannot close it;
                // only dismissWaitingDialog removes it.
                waitingDialog = ProgressDialog.show(nativeContext, null, strMsg, true, false);
            } catch (Exception e) {
                Log.w(TAG, "show waiting dialog error", e);
            }
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        dismissWaitingDialog();
    }

    /**
     * 请求被取消
     */
    public void onCancel() {
        // Runs on the handler thread from CANCEL_MESSAGE, and only closes the dialog and logs.
        dismissWaitingDialog();
        Log.i(TAG, "request canceled: " + url);
    }

    @Override
    public void onSuccess(String content) {
        String strJson = content;
        try {
            // Decryption uses the request and the headers stored by handleSuccessMessage. If it
            // throws, the raw content goes to onFailure, and the type of the exception decides the
            // code.
            strJson = HttpCryptoManager.checkAndDecJson(nativeContext, baseHttpRequest, responseHeaders, url, content);
        } catch (Exception e) {
            Log.w(TAG, "checkAndDecJson error", e);
            onFailure(e, content);
            return;
        }
        if (HttpCryptoManager.LOGCAT_PLAIN_JSON_FLAG) {
            Log.d(TAG, "response of " + url + ": " + strJson);
        }
        // A null parse result is reported with an IllegalStateException, so onFailure maps it to
        // CODE_PARSE_ERROR.
        T responseModelVO = parseResponse(strJson);
        if (responseModelVO == null) {
            onFailure(new IllegalStateException("invalid response"), content);
            return;
        }
        // getSuccessful alone picks the branch; the HTTP status was already below 300 for this
        // method to run.
        if (responseModelVO.getSuccessful()) {
            onSuccessTrans(responseModelVO);
        } else {
            onFailureTrans(responseModelVO);
        }
    }

    /**
     * 应答码为成功码时的业务处理
     */
    public void onSuccessTrans(T responseModelVO) {
        Log.d(TAG, "onSuccessTrans: " + url);
    }

    /**
     * 应答码不是成功码时的业务处理，默认弹出包含应答码与描述的错误对话框
     */
    public void onFailureTrans(T responseModelVO) {
        // A null VO does nothing. Otherwise the server's result code and description become the
        // dialog's code and message.
        if (responseModelVO != null) {
            Log.w(TAG, "onFailureTrans: " + url + ", RC=" + responseModelVO.getResultCode()
                    + ", RM=" + responseModelVO.getResultDesc());
            onPopUpErrorDialog(getErrorTitle(), responseModelVO.getResultCode(), responseModelVO.getResultDesc());
        }
    }

    @Override
    public void onFailure(Throwable error, String content) {
        Log.w(TAG, "onFailure: " + url, error);
        // An HttpResponseException gives its status, so 500 becomes "500". An
        // IllegalStateException, such as the one raised for a null parse result, gives
        // CODE_PARSE_ERROR. Anything else, including a timeout, gives CODE_HTTP_ERROR.
        String strCode = ResultCodeConstants.CODE_HTTP_ERROR;
        if (error instanceof HttpResponseException) {
            strCode = String.valueOf(((HttpResponseException) error).getStatusCode());
        } else if (error instanceof IllegalStateException) {
            strCode = ResultCodeConstants.CODE_PARSE_ERROR;
        }
        onPopUpHttpErrorDialogPre(getErrorTitle(), strCode, describeError(error));
    }

    /**
     * Http错误弹框前的处理（子类可截获错误而不弹框），默认直接弹框
     */
    public void onPopUpHttpErrorDialogPre(String strTitle, String strCode, String strMsg) {
        onPopUpErrorDialog(strTitle, strCode, strMsg);
    }

    /**
     * 弹出错误对话框（isShowDialogFlag 为 true 且界面仍在时）
     */
    public void onPopUpErrorDialog(String strTitle, String strCode, String strMsg) {
        // The waiting dialog is closed first, even when no error dialog follows, because failure
        // messages are handled before the finish message.
        dismissWaitingDialog();
        // Without a live Activity, or with the flag off, the error is only logged.
        if (!isShowDialogFlag || !isActivityAlive()) {
            Log.w(TAG, "error: " + strCode + " " + strMsg);
            return;
        }
        try {
            // An empty title uses the overload that has no title.
            if (StringUtil.isEmpty(strTitle)) {
                DialogManager.showInfoDialog((Activity) nativeContext, strCode, strMsg);
            } else {
                DialogManager.showInfoDialog((Activity) nativeContext, strTitle, strCode, strMsg);
            }
        } catch (Exception e) {
            // 对话框布局不可用时以Toast提示
            Log.w(TAG, "showInfoDialog error, show toast", e);
            String strToast = StringUtil.isEmpty(strCode) ? String.valueOf(strMsg) : strCode + " " + strMsg;
            DialogManager.showToast(nativeContext, strToast);
        }
    }

    // ---------------------------------------------------------------- send (any thread)

    public void sendSuccessMessage(int statusCode, Header[] headers, String responseBody) {
        // Packs status, headers and body into a three-element array; handleMessage also accepts a
        // two-element form, reading the body from index 1 with null headers.
        sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] { Integer.valueOf(statusCode), headers, responseBody }));
    }

    @Override
    public void sendFailureMessage(Throwable e, String responseBody) {
        sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { e, responseBody }));
    }

    @Override
    public void sendFailureMessage(Throwable e, byte[] responseBody) {
        // Bytes are decoded with the platform default charset before being passed on as a String.
        sendFailureMessage(e, responseBody == null ? null : new String(responseBody));
    }

    @Override
    public void sendStartMessage() {
        super.sendStartMessage();
    }

    @Override
    public void sendFinishMessage() {
        super.sendFinishMessage();
    }

    /**
     * Goes through the message queue, so onCancel runs on the handler's thread after any messages
     * already queued.
     */
    public void sendCancelMessage() {
        sendMessage(obtainMessage(CANCEL_MESSAGE, null));
    }

    @Override
    public void sendMessage(Message msg) {
        super.sendMessage(msg);
    }

    @Override
    public Message obtainMessage(int responseMessage, Object response) {
        return super.obtainMessage(responseMessage, response);
    }

    // ---------------------------------------------------------------- handle (handler thread)

    public void handleSuccessMessage(int statusCode, Header[] headers, String responseBody) {
        // Headers are stored before the parent's onSuccess(int, String), which in the loopj
        // handler calls onSuccess(String), where decryption reads them.
        this.responseHeaders = headers;
        onSuccess(statusCode, responseBody);
    }

    @Override
    public void handleFailureMessage(Throwable e, String responseBody) {
        onFailure(e, responseBody);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case SUCCESS_MESSAGE:
            Object[] response = (Object[]) msg.obj;
            // The array length tells the three-element array from sendSuccessMessage apart from a
            // two-element one.
            if (response.length >= 3) {
                handleSuccessMessage(((Integer) response[0]).intValue(), (Header[]) response[1], (String) response[2]);
            } else {
                handleSuccessMessage(((Integer) response[0]).intValue(), null, (String) response[1]);
            }
            break;
        case FAILURE_MESSAGE:
            response = (Object[]) msg.obj;
            Object body = response[1];
            // A failure body may arrive as byte[] or String, so both are accepted; bytes are
            // decoded with the default charset.
            handleFailureMessage((Throwable) response[0], body instanceof byte[] ? new String((byte[]) body) : (String) body);
            break;
        // The cancel code is handled here before unknown codes fall through to the parent.
        case CANCEL_MESSAGE:
            onCancel();
            break;
        default:
            // Start, finish and any other codes keep the parent's handling.
            super.handleMessage(msg);
            break;
        }
    }

    /**
     * 取消请求：中断执行中的请求并发出取消消息
     */
    public void cancelRequest() {
        // cancel(true) interrupts the pool thread if the request is running, or stops it from
        // starting. The cancel message is sent in either case, even when no request was ever made.
        if (requestFuture != null) {
            requestFuture.cancel(true);
        }
        sendCancelMessage();
    }

    // ---------------------------------------------------------------- helpers

    /**
     * 解析应答报文为T
     */
    @SuppressWarnings("unchecked")
    protected T parseResponse(String strJson) {
        // A null class yields null, which onSuccess reports as a parse error.
        Class<?> responseClass = getResponseClass();
        if (responseClass == null) {
            Log.w(TAG, "response class unknown: " + getClass().getName());
            return null;
        }
        // The parsed object is cast to T without a runtime check.
        return (T) JsonUtil.fromJson(strJson, responseClass);
    }

    /**
     * 由子类（通常为匿名类）声明的泛型参数求出应答类型，类型参数未绑定时取其上界
     */
    protected Class<?> getResponseClass() {
        // Walks from the runtime class up to this class and records each generic superclass's type
        // arguments under the type variables they bind, replacing variables already bound lower
        // down. For class A<R> extends BaseAsyncHttpResponseHandler<R> and new A<MyResponse>(){},
        // the first step maps R to MyResponse, and the next maps T to R, which is replaced by
        // MyResponse.
        Map<TypeVariable<?>, Type> bindings = new HashMap<TypeVariable<?>, Type>();
        for (Class<?> c = getClass(); c != null && c != BaseAsyncHttpResponseHandler.class; c = c.getSuperclass()) {
            Type sup = c.getGenericSuperclass();
            if (sup instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) sup;
                TypeVariable<?>[] vars = ((Class<?>) pt.getRawType()).getTypeParameters();
                Type[] args = pt.getActualTypeArguments();
                for (int i = 0; i < vars.length && i < args.length; i++) {
                    Type arg = args[i];
                    if (arg instanceof TypeVariable && bindings.containsKey(arg)) {
                        arg = bindings.get(arg);
                    }
                    bindings.put(vars[i], arg);
                }
            }
        }
        // If no subclass binds T, as with a plain new BaseAsyncHttpResponseHandler(), the loop
        // never runs, this lookup gives null, and the method returns null.
        Type t = bindings.get(BaseAsyncHttpResponseHandler.class.getTypeParameters()[0]);
        // A class is returned as it is, a parameterized type gives its raw class, and a
        // still-unbound variable is replaced by its first bound. For example, new B<Foo>() with
        // B<X extends BaseHttpResponse> yields BaseHttpResponse. Eight steps cap chains of
        // variables bounded by one another, and other kinds of type end with null.
        for (int depth = 0; depth < 8 && t != null; depth++) {
            if (t instanceof Class) {
                return (Class<?>) t;
            }
            if (t instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) t).getRawType();
            }
            if (t instanceof TypeVariable) {
                Type[] bounds = ((TypeVariable<?>) t).getBounds();
                t = bounds.length > 0 ? bounds[0] : null;
            } else {
                t = null;
            }
        }
        return null;
    }

    protected String describeError(Throwable error) {
        // Timeouts get their own message. Other errors use the common failure string, falling back
        // to the exception message only when that resource is empty, and to "null" when the
        // message itself is null.
        if (error instanceof SocketTimeoutException) {
            return getResourceUtil().getResourceString("common_communication_timeout");
        }
        String strMsg = getResourceUtil().getResourceString("common_communication_fail");
        if (StringUtil.isEmpty(strMsg)) {
            strMsg = error == null ? "error" : String.valueOf(error.getMessage());
        }
        return strMsg;
    }

    protected String getErrorTitle() {
        return getResourceUtil().getResourceString("common_dialog_title_info");
    }

    protected ResourceUtil getResourceUtil() {
        // A new ResourceUtil is built from the current context on every call.
        return new ResourceUtil(nativeContext);
    }

    protected boolean isActivityAlive() {
        // False for a null or non-Activity context and for an Activity that is finishing.
        return nativeContext instanceof Activity && !((Activity) nativeContext).isFinishing();
    }

    protected void dismissWaitingDialog() {
        // The null check and the reset let this be called repeatedly: after an error closes the
        // dialog, the later onFinish finds null and does nothing.
        if (waitingDialog != null) {
            try {
                waitingDialog.dismiss();
            } catch (Exception e) {
                Log.w(TAG, "dismiss waiting dialog error", e);
            }
            waitingDialog = null;
        }
    }

    public boolean isShowDialogFlag() {
        return isShowDialogFlag;
    }

    public void setShowDialogFlag(boolean isShowDialogFlag) {
        this.isShowDialogFlag = isShowDialogFlag;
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

    /**
     * Read by checkAndDecJson; HttpManager.post passes in the request being sent.
     */
    public void setBaseHttpRequest(IBaseCryptoHttpRequest baseHttpRequest) {
        this.baseHttpRequest = baseHttpRequest;
    }

    public Future<?> getRequestFuture() {
        return requestFuture;
    }

    /**
     * Set by HttpManager.post after submitting; cancelRequest uses it to interrupt the request.
     */
    public void setRequestFuture(Future<?> requestFuture) {
        this.requestFuture = requestFuture;
    }

    public Header[] getResponseHeaders() {
        return responseHeaders;
    }
}
