/*
 * Runs SOAP web service calls on a cached thread pool and reports their progress to a response
 * handler. sendRequest wraps each call in a WebServiceAsyncHttpRequest, submits it, and gives the
 * handler both the runnable and its Future. On the worker thread, run sends start, then
 * makeRequestWithRetries, then always finish. makeRequest builds the SOAP envelope, passes string
 * arguments through WebServiceManager.checkAndEncJson, calls the service, and converts the
 * response headers. Each outcome becomes one success or failure callback on the handler. Only a
 * server-side connection close (EOFException) leads to another attempt, up to MAX_RETRY_NUM
 * attempts.
 */
package cn.com.talletia.android.http;

import android.content.Context;
import android.util.Log;

import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.http.handler.BaseAsyncWebServiceResponseHandler;
import cn.com.talletia.android.http.model.BaseWebServiceRequest;
import cn.com.talletia.android.http.model.BaseWebServiceResponse;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpClient;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * WebService访问客户端
 */
public class BaseAsyncWebServiceClient extends AsyncHttpClient
{

    /** 日志输出Tag */
    private static final String TAG = BaseAsyncWebServiceClient.class
            .getSimpleName();

    /** 网络请求最大重试次数 */
    public static final int MAX_RETRY_NUM = 5;

    // 当前系统的线程池
    private ThreadPoolExecutor webServicethreadPool = (ThreadPoolExecutor) Executors
            .newCachedThreadPool();

    /**
     * The superclass is set up with its defaults, but requests from this class run on
     * webServicethreadPool rather than through the superclass's request methods.
     */
    public BaseAsyncWebServiceClient()
    {
        super();
    }

    /**
     * 执行网络请求
     * 
     * @param wsRequest
     *            请求内容（包含请求参数、Header等）
     * @param responseHandler
     *            请求响应数据处理类（成功、失败、请求结束、进行中等状态的回调函数）
     */
    public void request(Context context,
            BaseWebServiceRequest wsRequest,
            BaseAsyncWebServiceResponseHandler<? extends BaseWebServiceResponse> responseHandler)
    {
        // Delegates unchanged so subclasses can override sendRequest and still be reached through
        // this public entry point.
        sendRequest(context, wsRequest, responseHandler);
    }

    /**
     * 封装的执行网络请求处理
     * 
     * @param wsRequest
     *            请求内容（包含请求参数、Header等）
     * @param responseHandler
     *            请求响应数据处理类（成功、失败、请求结束、进行中等状态的回调函数）
     */
    protected void sendRequest(Context context,
            BaseWebServiceRequest wsRequest,
            BaseAsyncWebServiceResponseHandler<? extends BaseWebServiceResponse> responseHandler)
    {
        // Init Request
        WebServiceAsyncHttpRequest asyncHttpRequest = new WebServiceAsyncHttpRequest(
                context, wsRequest, responseHandler);
        // Save Request Future Object
        Future<?> request = webServicethreadPool.submit(asyncHttpRequest);
        // The task is submitted before these setters run, so it may already be running, or even
        // finished, when the handler receives the runnable and its Future.
        responseHandler.setWebServiceAsyncHttpRequest(asyncHttpRequest);
        responseHandler.setRequestFuture(request);
    }

    /**
     * 
     * 包装WebService异步请求类
     * 
     * 
     */
    public class WebServiceAsyncHttpRequest implements Runnable
    {

        /**
         * Passed on to WebServiceManager.checkAndEncJson when string arguments are prepared.
         */
        private final Context context;

        /**
         * Supplies the namespace, URL, method name, timeout, SOAP action, headers and arguments
         * for every attempt, including retries.
         */
        private final BaseWebServiceRequest wsRequest;

        /**
         * May be null; run checks for null before each of its callbacks.
         */
        private final BaseAsyncWebServiceResponseHandler<? extends BaseWebServiceResponse> responseHandler;

        public WebServiceAsyncHttpRequest(
                Context context,
                BaseWebServiceRequest wsRequest,
                final BaseAsyncWebServiceResponseHandler<? extends BaseWebServiceResponse> responseHandler)
        {
            this.context = context;
            this.wsRequest = wsRequest;
            this.responseHandler = responseHandler;
        }

        /**
         * Callback order is always start, then at most one success or failure, then finish,
         * because finish sits in the finally block.
         */
        @Override
        public void run()
        {
            try
            {
                if (responseHandler != null)
                {
                    responseHandler.sendStartMessage();
                }

                // Any IOException that reaches this point is the ConnectException built by
                // makeRequestWithRetries, so it is reported here exactly once.
                makeRequestWithRetries();
            }
            catch (IOException e)
            {
                if (responseHandler != null)
                {
                    responseHandler.sendFailureMessage(e, (String) null);
                }
            }
            finally
            {
                if (responseHandler != null)
                {
                    responseHandler.sendFinishMessage();
                }
            }
        }

        /**
         * 设置WebService网络请求，在网络异常情况下尝试重新请求
         * 
         * @throws ConnectException
         */
        private void makeRequestWithRetries() throws ConnectException
        {
            // Holds the failure to wrap when the first attempt ends in an exception that is not
            // handled by the specific catch blocks below.
            IOException cause;
            try
            {
                // The first attempt starts with retryCount 1, and makeRequest counts any further
                // attempts from there.
                makeRequest(1);
                // Returning normally means makeRequest has already sent its own success or failure
                // callback, or has sent none.
                return;
            }
            catch (UnknownHostException e)
            {
                // makeRequest handles IOExceptions raised during the SOAP exchange, so these
                // handlers only see exceptions thrown outside its inner try block. Each one
                // reports and returns, so run does not report a second time.
                if (responseHandler != null)
                {

                    responseHandler.sendFailureMessage(e, "can't resolve host");
                }
                return;
            }
            catch (SocketException e)
            {
                if (responseHandler != null)
                {
                    // SocketException gets the same message as an unresolved host.
                    responseHandler.sendFailureMessage(e, "can't resolve host");
                }
                return;
            }
            catch (SocketTimeoutException e)
            {
                // 超时后不重试，直接通知失败
                if (responseHandler != null)
                {
                    responseHandler.sendFailureMessage(e, "socket time out");
                }
                return;
            }
            catch (IOException e)
            {
                // Any other IOException is kept and rethrown below, wrapped in a ConnectException.
                cause = e;
            }
            catch (NullPointerException e)
            {
                // The message is appended with no separator, so an NPE with a null message becomes
                // "NPE in HttpClientnull".
                cause = new IOException("NPE in HttpClient" + e.getMessage());
            }

            // Wrapping both remaining cases in a ConnectException with the original as its cause
            // lets run treat them as one IOException path.
            ConnectException ex = new ConnectException();
            ex.initCause(cause);
            throw ex;
        }

        /**
         * Web Service异步请求调用
         * 
         * @param retryCount
         *            重试次数
         * @throws IOException
         *             抛出网络访问异常
         */
        protected void makeRequest(int retryCount) throws IOException
        {
            // If the worker thread is already interrupted, no call is made and no success or
            // failure is sent; run still sends finish.
            if (!Thread.currentThread().isInterrupted())
            {
                // If the namespace, URL or method name is missing, the method only logs a warning
                // and returns. The handler then gets start and finish with no result in between.
                if (StringUtil.isEmpty(wsRequest.getmNameSpace())
                        || StringUtil.isEmpty(wsRequest.getmWebserviceURL())
                        || StringUtil.isEmpty(wsRequest.getmMethodName()))
                {
                    Log.w(TAG,
                            "NameSpace or WebserviceURL or MethodName is null");

                    return;
                }

                // Passed to HttpTransportSE as the timeout for this attempt; a timeout surfaces as
                // a SocketTimeoutException below.
                int timeout = wsRequest.getmTimeout();

                try
                {
                    // 构建请求参数，字符串参数按加密配置进行加密
                    PropertyInfo[] iPropertyInfo = wsRequest.genPropertyInfo();
                    // The namespace and method name chosen here become the body element of the
                    // SOAP request.
                    SoapObject rpc = new SoapObject(wsRequest.getmNameSpace(),
                            wsRequest.getmMethodName());

                    // A null property array sends the method element with no arguments.
                    if (null != iPropertyInfo)
                    {
                        // Each argument is copied into a new PropertyInfo, so a string value can
                        // be replaced by its processed form without writing into the objects
                        // returned by genPropertyInfo.
                        PropertyInfo[] strCryptoPropinfos = new PropertyInfo[iPropertyInfo.length];

                        for (int i = 0; i < iPropertyInfo.length; i++)
                        {
                            strCryptoPropinfos[i] = new PropertyInfo();
                            PropertyInfo srcPropInfo = iPropertyInfo[i];
                            strCryptoPropinfos[i].setElementType(srcPropInfo
                                    .getElementType());
                            strCryptoPropinfos[i].setNamespace(srcPropInfo
                                    .getNamespace());
                            strCryptoPropinfos[i].setFlags(srcPropInfo
                                    .getFlags());
                            strCryptoPropinfos[i].setName(srcPropInfo.getName());
                            strCryptoPropinfos[i].setType(srcPropInfo.getType());

                            Object objValue = srcPropInfo.getValue();
                            // Only String values go through WebServiceManager.checkAndEncJson,
                            // together with this request and its URL; other values are copied
                            // unchanged. The string that comes back is sent in place of the
                            // original.
                            if (objValue instanceof String)
                            {
                                String strSrcJson = (String) objValue;
                                String strCryptoValue = WebServiceManager.checkAndEncJson(
                                        context,
                                        wsRequest,
                                        wsRequest.getmWebserviceURL(),
                                        strSrcJson);
                                strCryptoPropinfos[i].setValue(strCryptoValue);
                            }
                            else
                            {
                                strCryptoPropinfos[i].setValue(objValue);
                            }

                            // Arguments are added in array order, and SOAP serializes them in that
                            // order.
                            rpc.addProperty(strCryptoPropinfos[i]);
                        }
                    }
                    // 建立SoapEnvelope对象，指定WebService版本
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                            SoapSerializationEnvelope.VER11);
                    envelope.bodyOut = rpc;
                    // The request's own flag decides whether the envelope is built in ksoap2's
                    // .NET-compatible form.
                    envelope.dotNet = wsRequest.isDotNetFlag();
                    // 设置调用的方法
                    envelope.setOutputSoapObject(rpc);
                    HttpTransportSE transport = new HttpTransportSE(
                            wsRequest.getmWebserviceURL(), timeout);
                    // 请求头信息
                    List<HeaderProperty> lstHeaders = wsRequest
                            .getHeaderProperties();
                    // Sends the request's header list and returns the response headers; an I/O
                    // failure here is caught by the handlers below.
                    List<HeaderProperty> respHeaderList = transport.call(
                            wsRequest.getWSAction(), envelope, lstHeaders);// 调用
                    // Logging bodyIn through fastjson is wrapped so that a serialization error can
                    // never abort a response that was received; the fallback logs headerIn
                    // instead.
                    try
                    {
                        Log.d(TAG,
                                "envelope.bodyIn:\u3000"
                                        + JSON.toJSONString(envelope.bodyIn));
                    }
                    catch (Throwable e)
                    {
                        Log.i(TAG, "envelope.bodyIn:\u3000"
                                + envelope.headerIn);
                    }
                    // 从bodyIn获取WebService方法的返回结果
                    // 消息Begin
                    SoapObject object = (SoapObject) envelope.bodyIn;
                    // The result is the string form of the first property of the response body. A
                    // bodyIn of another type, or one with no properties, throws here and is
                    // reported by the generic Exception handler.
                    String result = object.getProperty(0).toString();
                    Log.d(TAG, "WebService返回数据　" + result);

                    Log.d(TAG,
                            "WebService返回  respHeaderList　"
                                    + JsonUtil.toJson(respHeaderList));
                    BasicHeader[] basicHeaderAry = null;
                    // A null header list leaves basicHeaderAry null, and the handler then receives
                    // null headers.
                    if (null != respHeaderList)
                    {
                        List<BasicHeader> lstBasicHeader = new ArrayList<BasicHeader>();
                        for (HeaderProperty headerProperty : respHeaderList)
                        {
                            String strHeadName = headerProperty.getKey();
                            // Entries with an empty key are dropped. For example, three response
                            // headers where one has an empty key give an array of two.
                            if (StringUtil.isNotEmpty(strHeadName))
                            {
                                BasicHeader objBasicHeader = new BasicHeader(
                                        strHeadName,
                                        headerProperty.getValue());
                                lstBasicHeader.add(objBasicHeader);
                            }
                            else
                            {
                                Log.d(TAG, "respHeaderList empty head name");
                            }
                        }

                        basicHeaderAry = lstBasicHeader
                                .toArray(new BasicHeader[lstBasicHeader.size()]);

                        Log.d(TAG,
                                "respHeaderList is :"
                                        + JsonUtil.toJson(basicHeaderAry));
                    }
                    else
                    {
                        Log.d(TAG, "respHeaderList is null");
                    }
                    // If the thread was interrupted while the call was running, the result is
                    // dropped and no success is sent.
                    if (!Thread.currentThread().isInterrupted())
                    {
                        if (responseHandler != null)
                        {
                            // The status is always reported as 200, because reaching this point
                            // means transport.call returned without an exception.
                            responseHandler.sendSuccessMessage(HttpStatus.SC_OK,
                                    basicHeaderAry, result);
                        }
                    }
                    // 消息End
                }
                catch (SocketTimeoutException se)
                {
                    // Timeouts are reported at once and never retried.
                    responseHandler.sendFailureMessage(se, (String) null);
                    Log.d(TAG, "SocketTimeoutException:", se);
                }
                catch (EOFException se)
                {
                    // 对于服务器主动关闭的情况，进行重试，如果重试失败，输出错误信息
                    if (retryCount < MAX_RETRY_NUM)
                    {
                        // Attempts run with retryCount 1, 2, 3, 4 and 5. An EOF on attempt 5 is
                        // reported as a failure, so there are at most five calls. Each retry is a
                        // nested call on the same thread.
                        retryCount++;
                        Log.w(TAG, "EOFException , retry retryCount: "
                                + retryCount);
                        makeRequest(retryCount);
                    }
                    else
                    {
                        responseHandler.sendFailureMessage(se, (String) null);
                        Log.d(TAG, "EOFException:", se);
                    }
                }
                catch (IOException se)
                {
                    // Any other I/O failure is reported without a retry.
                    responseHandler.sendFailureMessage(se, (String) null);
                    Log.d(TAG, "IOException:", se);
                }
                catch (Exception e)
                {
                    // Catches everything else, such as a bad cast or missing property in the
                    // response, or a failure while preparing arguments, and reports it as a
                    // failure.
                    responseHandler.sendFailureMessage(e, (String) null);
                    Log.d(TAG, "Exception：", e);
                }

            }
        }
    }

}
