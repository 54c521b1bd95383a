/*
 * Web service response handler typed to BaseWebServiceResponse subclasses. Every override here
 * only calls the parent BaseAsyncHttpResponseHandler, so message posting, dispatch and the success
 * and failure callbacks behave exactly as in that class. The overrides exist as points where
 * subclasses can step in. The only state added is a reference to the client's
 * WebServiceAsyncHttpRequest, reached through its getter and setter.
 */
package cn.com.talletia.android.http.handler;

import android.os.Message;

import cn.com.talletia.android.http.BaseAsyncWebServiceClient;
import cn.com.talletia.android.http.model.BaseWebServiceResponse;

import org.apache.http.Header;

/**
 * 默认的WebService响应处理器
 * 
 * 
 */
public class BaseAsyncWebServiceResponseHandler<T extends BaseWebServiceResponse>
		extends BaseAsyncHttpResponseHandler<T> {
	private static final String TAG = BaseAsyncWebServiceResponseHandler.class
			.getSimpleName();

	/**
	 * Null until setWebServiceAsyncHttpRequest is called; nothing in this class reads it besides
	 * the getter.
	 */
	protected BaseAsyncWebServiceClient.WebServiceAsyncHttpRequest webServiceAsyncHttpRequest;

	/**
	 * 构造函数
	 */
	public BaseAsyncWebServiceResponseHandler() {
		// The no-argument form passes false, so no dialog is requested.
		this(false);
	}

	/**
	 * 构造函数
	 * 
	 * @param isShowDialogFlag
	 *            是否显示对话框，true标识显示对话框
	 */
	public BaseAsyncWebServiceResponseHandler(boolean isShowDialogFlag) {
		super(isShowDialogFlag);
	}

	@Override
	public void onSuccess(String content) {
		// A subclass that overrides this without calling super skips the parent's handling
		// entirely, since no other code here runs.
		super.onSuccess(content);
	}

	/**
	 * 成功后的业务逻辑交易（在Handler中不做任何交易处理，需要交易处理另起线程）
	 * 
	 * @param responseModelVO
	 */
	@Override
	public void onSuccessTrans(T responseModelVO) {
		super.onSuccessTrans(responseModelVO);
	}

	/**
	 * 失败后的业务逻辑交易（在Handler中不做任何交易处理，需要交易处理另起线程）
	 * 
	 * @param responseModelVO
	 */
	@Override
	public void onFailureTrans(T responseModelVO) {
		super.onFailureTrans(responseModelVO);
	}

	/**
	 * 发送成功响应消息
	 * 
	 * @param statusCode
	 *            the status code of the response
	 * @param headers
	 *            the headers of the response
	 * @param responseBody
	 *            the body of the HTTP response from the server
	 */
	@Override
	public void sendSuccessMessage(int statusCode, Header[] headers,
			String responseBody) {
		super.sendSuccessMessage(statusCode, headers, responseBody);
	}

	/**
	 * 失败发送响应消息
	 * 
	 * @param e
	 *            the throwable causing the failure, i.e. if connection or
	 *            control timeouts boolean result of execution flag
	 * @param responseBody
	 *            the body of the HTTP response from the server
	 */
	@Override
	public void sendFailureMessage(Throwable e, String responseBody) {
		// Both failure overloads, one for a string body and one for raw bytes, forward unchanged,
		// so each keeps the parent's handling of its body type.
		super.sendFailureMessage(e, responseBody);
	}

	/**
	 * 失败发送响应消息
	 * 
	 * @param e
	 *            the throwable causing the failure, i.e. if connection or
	 *            control timeouts boolean result of execution flag
	 * @param responseBody
	 *            the body of the HTTP response from the server
	 */
	@Override
	public void sendFailureMessage(Throwable e, byte[] responseBody) {
		super.sendFailureMessage(e, responseBody);
	}

	@Override
	public void sendStartMessage() {
		// Start, finish and cancel notifications likewise go straight to the parent with no added
		// work.
		super.sendStartMessage();
	}
	
	@Override
	public void sendFinishMessage() {
		super.sendFinishMessage();
	}
	
	@Override
	public void sendCancelMessage() {
		super.sendCancelMessage();
	}
	
	/**
	 * 发送信息
	 * 
	 * @param msg
	 *            the message to be handled
	 */
	@Override
	public void sendMessage(Message msg) {
		super.sendMessage(msg);
	}

	/**
	 * 处理成功消息，由handleMessage()回调
	 * 
	 * @param responseBody
	 *            the body of the HTTP response from the server
	 */
	@Override
	public void handleSuccessMessage(int statusCode, Header[] headers,
			String responseBody) {
		super.handleSuccessMessage(statusCode, headers, responseBody);
	}

	/**
	 * 处理失败消息，由handleMessage()回调
	 * 
	 * @param responseBody
	 *            the body of the HTTP response from the server
	 */
	@Override
	public void handleFailureMessage(Throwable e, String responseBody) {
		super.handleFailureMessage(e, responseBody);
	}

	/**
	 * 处理消息
	 * 
	 * @param msg
	 *            A Message object
	 */
	@Override
	public void handleMessage(Message msg) {
		// The success and failure handlers are reached through this method, so a subclass override
		// that skips super would stop all of them from firing.
		super.handleMessage(msg);
	}

	/**
	 * 构造Message
	 * 
	 * @param responseMessage
	 *            消息ID
	 * @param response
	 *            消息内容
	 * @return 构造好的Message
	 */
	@Override
	public Message obtainMessage(int responseMessage, Object response) {
		return super.obtainMessage(responseMessage, response);
	}

	/**
	 * Returns whatever the setter last stored, or null if it was never called.
	 */
	public BaseAsyncWebServiceClient.WebServiceAsyncHttpRequest getWebServiceAsyncHttpRequest() {
		return webServiceAsyncHttpRequest;
	}

	public void setWebServiceAsyncHttpRequest(
			BaseAsyncWebServiceClient.WebServiceAsyncHttpRequest webServiceAsyncHttpRequest) {
		this.webServiceAsyncHttpRequest = webServiceAsyncHttpRequest;
	}

}
