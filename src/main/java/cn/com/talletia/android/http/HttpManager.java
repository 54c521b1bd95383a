/*
 * Sends JSON POST requests on a shared cached thread pool and downloads files through a shared
 * AsyncHttpClient, reporting both to response handlers. post fills the handler with the context,
 * URL and request, then runs execute on a pool thread between start and finish messages. execute
 * serializes and possibly encrypts the request, sends it with the client's inner HttpClient and
 * HttpContext, and posts a success or failure message back to the handler. The Future stored in
 * the handler lets cancelRequest interrupt that pool thread, while getFile and cancelRequests go
 * through AsyncHttpClient directly.
 */
package cn.com.talletia.android.http;

import android.content.Context;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.http.handler.BaseAsyncHttpResponseHandler;
import cn.com.talletia.android.http.handler.BaseFileHttpResponseHandler;
import cn.com.talletia.android.http.handler.BaseRequestParams;
import cn.com.talletia.android.http.model.BaseHttpRequest;
import cn.com.talletia.android.http.model.BaseHttpResponse;

import com.loopj.android.http.AsyncHttpClient;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * Http(JSON)请求控制器：请求VO序列化为JSON（按加密配置加密）后 POST 到 genRequestUrl()，
 * 应答交给响应处理器；文件下载使用 getFile。
 */
public class HttpManager extends HttpCryptoManager {

    private static final String TAG = HttpManager.class.getSimpleName();

    public static final String CONTENT_TYPE_JSON = "application/json;charset=UTF-8";

    /** 异步请求客户端（连接池、超时、gzip） */
    private static final AsyncHttpClient httpClient = new AsyncHttpClient();

    /** JSON 请求线程池 */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * POST 请求
     *
     * @param nativeContext 上下文（为Activity时可显示对话框）
     * @param request 请求VO
     * @param responseHandler 响应处理器
     */
    public static void post(final Context nativeContext, final BaseHttpRequest request,
            final BaseAsyncHttpResponseHandler<? extends BaseHttpResponse> responseHandler) {
        try {
            // The URL and request are set on the handler before submitting so that its callbacks
            // can use them. Any exception here, whether from genRequestUrl or from the submit, is
            // reported as a failure with no body instead of being thrown to the caller.
            final String url = request.genRequestUrl();
            responseHandler.setNativeContext(nativeContext);
            responseHandler.setUrl(url);
            responseHandler.setBaseHttpRequest(request);
            WebServiceManager.logRequest(url, request);
            Future<?> future = threadPool.submit(new Runnable() {
                @Override
                public void run() {
                    // Finish is sent in finally, so the waiting dialog is closed even when execute
                    // ends with something it does not catch.
                    responseHandler.sendStartMessage();
                    try {
                        execute(nativeContext, url, request, responseHandler);
                    } finally {
                        responseHandler.sendFinishMessage();
                    }
                }
            });
            // Stored for BaseAsyncHttpResponseHandler.cancelRequest, which cancels with
            // interruption.
            responseHandler.setRequestFuture(future);
        } catch (Exception e) {
            Log.e(TAG, "post error", e);
            responseHandler.sendFailureMessage(e, (String) null);
        }
    }

    private static void execute(Context nativeContext, String url, BaseHttpRequest request,
            BaseAsyncHttpResponseHandler<? extends BaseHttpResponse> responseHandler) {
        try {
            String strJson = JsonUtil.toJson(request);
            // The plain JSON may be replaced by its encrypted form; a null result is sent as an
            // empty body.
            strJson = checkAndEncJson(nativeContext, request, url, strJson);
            HttpPost httpPost = new HttpPost(url);
            for (BasicHeader header : request.getHeaders()) {
                httpPost.addHeader(header);
            }
            StringEntity entity = new StringEntity(strJson == null ? "" : strJson, "UTF-8");
            entity.setContentType(CONTENT_TYPE_JSON);
            httpPost.setEntity(entity);
            // Runs synchronously on the pool thread; this is the call that cancelRequest
            // interrupts through the Future.
            HttpResponse response = httpClient.getHttpClient().execute(httpPost, httpClient.getHttpContext());
            // After a cancel, the result is dropped without a success or failure message, because
            // the handler has already been sent the cancel message.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            StatusLine status = response.getStatusLine();
            HttpEntity respEntity = response.getEntity();
            // The body is read before the status check so that error responses carry it into the
            // failure callback.
            String strBody = respEntity == null ? null : EntityUtils.toString(respEntity, "UTF-8");
            Header[] headers = response.getAllHeaders();
            // Any status of 300 or more, redirects included, becomes an HttpResponseException, and
            // the handler turns it into a result code equal to the status, for example "404".
            if (status.getStatusCode() >= 300) {
                responseHandler.sendFailureMessage(
                        new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), strBody);
            } else {
                responseHandler.sendSuccessMessage(status.getStatusCode(), headers, strBody);
            }
        } catch (IOException e) {
            // An IOException raised because the thread was interrupted is dropped for the same
            // reason as the check above.
            if (!Thread.currentThread().isInterrupted()) {
                responseHandler.sendFailureMessage(e, (String) null);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "post execute error", e);
            responseHandler.sendFailureMessage(e, (String) null);
        }
    }

    /**
     * GET 下载文件，保存到处理器指定的路径
     *
     * @param nativeContext 上下文（为Activity时显示下载进度）
     * @param url 文件地址
     * @param params 查询参数，可为null
     * @param fileHandler 文件响应处理器
     */
    public static void getFile(Context nativeContext, String url, BaseRequestParams params,
            BaseFileHttpResponseHandler fileHandler) {
        fileHandler.setNativeContext(nativeContext);
        fileHandler.setUrl(url);
        WebServiceManager.logRequest(url, params);
        // Passing the context ties the download to it, so cancelRequests can find it later.
        httpClient.get(nativeContext, url, params, fileHandler);
    }

    /**
     * 取消该上下文发起的文件下载
     */
    public static void cancelRequests(Context nativeContext) {
        // Reaches only requests this client started with this context, such as getFile downloads;
        // POSTs from post run on the thread pool and are not affected.
        httpClient.cancelRequests(nativeContext, true);
    }

    public static AsyncHttpClient getHttpClient() {
        return httpClient;
    }
}
