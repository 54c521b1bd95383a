/*
 * Sends SOAP web service requests through one asynchronous client, created once when the class
 * loads and shared by every call, and logs each request. request binds the caller's context,
 * endpoint URL and request object to the response handler first, then logs, then dispatches, so
 * the handler already holds its request when callbacks arrive. getWebServiceClient hands out that
 * same shared instance, so any change made to it affects all later requests.
 */
package cn.com.talletia.android.http;

import android.content.Context;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.http.handler.BaseAsyncWebServiceResponseHandler;
import cn.com.talletia.android.http.model.BaseHttpRequest;
import cn.com.talletia.android.http.model.BaseWebServiceRequest;
import cn.com.talletia.android.http.model.BaseWebServiceResponse;

import com.alibaba.fastjson.JSON;

/**
 * WebService请求控制器，封装WebService请求
 * 
 * 
 */
public class WebServiceManager extends HttpCryptoManager {
    /**
     * Logcat tag
     */
    private final static String TAG = WebServiceManager.class.getSimpleName();

    private final String NAMESPACE = "http://tempuri.org/";

    /**
     * WebService异步请求客户端
     */
    private static BaseAsyncWebServiceClient webserviceClient = new BaseAsyncWebServiceClient();

    /**
     * WebService请求
     * 
     * @param nativeContext
     * @param mBaseWebServiceRequest
     * @param responseHandler
     */
    public static void request(Context nativeContext,
            final BaseWebServiceRequest mBaseWebServiceRequest,
            final BaseAsyncWebServiceResponseHandler<? extends BaseWebServiceResponse> responseHandler) {

        // Any exception from binding, logging or dispatch is logged and swallowed. The caller
        // never sees it, and nothing here notifies the handler, so a null handler or request ends
        // only in a log line.
        try {
            responseHandler.setNativeContext(nativeContext);
            responseHandler.setUrl(mBaseWebServiceRequest.getmWebserviceURL());
            responseHandler.setBaseHttpRequest(mBaseWebServiceRequest);
            logRequest(
                    mBaseWebServiceRequest.getmWebserviceURL(),
                    mBaseWebServiceRequest);
            webserviceClient.request(nativeContext, mBaseWebServiceRequest,
                    responseHandler);
        } catch (Exception e) {
            Log.e(TAG, "WebService request error", e);
        }
    }

    /**
     * 日志输出
     * 
     * @param url
     * @param params
     */
    public static void logRequest(String url, Object params) {
        Log.d(TAG, "url: " + url);
        // Parameter bodies are logged only when the inherited LOGCAT_PLAIN_JSON_FLAG is set and
        // params is non-null; the URL line above is always logged.
        if (LOGCAT_PLAIN_JSON_FLAG && (null != params)) {
            if (params instanceof BaseHttpRequest) {
                Log.d(TAG, params.getClass().getSimpleName() + ": "
                        + JsonUtil.toJson(params));
            } else {
                // Throwable is caught, not just Exception, so an object that fastjson cannot
                // serialize still gets logged, falling back to its toString.
                try {
                    Log.d(TAG, params.getClass().getSimpleName() + ": "
                            + JSON.toJSONString(params));
                } catch (Throwable e) {
                    Log.d(TAG, params.getClass().getSimpleName() + ": "
                            + params);
                }
            }
        }
    }

    /**
     * 返回WebService客户端
     * 
     * @return
     */
    public static BaseAsyncWebServiceClient getWebServiceClient() {
        return webserviceClient;
    }

    /**
     * 允许所有https请求
     */
    public static void allowAllSSL(){
    	try {
    		SSLConection.allowAllSSL();
		} catch (Exception e) {
			Log.e(TAG, "allowAllSSL error", e);
		}
    }



}
