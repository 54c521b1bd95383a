/*
 * Binds this app to a user on the SSO server after a login and reports the outcome through an
 * SSOAuthDeviceCallBack. authDevice sends the user ID, the appId, a confirmation flag and the
 * token from the login response. Only a successful answer with a body restarts the push service
 * and saves the login data. Failures carry either the server's RC and RM or common error strings
 * from resources, and HTTP errors go to onHttpError.
 */
package cn.com.talletia.android.securityauth.manager;

import android.content.Context;
import android.util.Log;

import cn.com.talletia.android.http.handler.BaseAsyncHttpResponseHandler;
import cn.com.talletia.android.securityauth.appservice.SSOAppService;
import cn.com.talletia.android.securityauth.http.SSODeviceHttpResponse;
import cn.com.talletia.android.securityauth.http.SSOLoginHttpResponse;
import cn.com.talletia.android.securityauth.interfaces.SSOAuthDeviceCallBack;

/**
 * SSO应用添加绑定类
 * 
 */
public class SSOAuthDeviceManager extends SSOAuthManager
{
	/**
	 * LOG TAG
	 */
	private static final String TAG = SSOAuthDeviceManager.class.getSimpleName();

	/**
	 * SSO应用添加绑定时的回调函数
	 */
	private SSOAuthDeviceCallBack authDeviceCallBack;

	/**
	 * 确定要添加绑定
	 */
	public static final String ADD_DEVICE_FLAG_SURE = "1";

	/**
	 * 确定不要添加绑定
	 */
	public static final String ADD_DEVICE_FLAG_NOT_SURE = "0";

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 * @param appId
	 *            APP的编号
	 * @param authDeviceCallBack
	 *            SSO应用添加绑定时的回调函数
	 */
	public SSOAuthDeviceManager(final Context context,
			final String appId,
			final SSOAuthDeviceCallBack authDeviceCallBack)
	{
		// Delegates with the wait prompt turned on.
		this(context, appId, authDeviceCallBack, true);
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 * @param appId
	 *            APP的编号
	 * @param authDeviceCallBack
	 *            SSO应用添加绑定时的回调函数
	 * @param isShowDialogFlag
	 *            是否显示服务等待提示
	 */
	public SSOAuthDeviceManager(final Context context,
			final String appId,
			final SSOAuthDeviceCallBack authDeviceCallBack,
			boolean isShowDialogFlag)
	{
		super(context, appId, isShowDialogFlag);
		this.authDeviceCallBack = authDeviceCallBack;
	}

	/**
	 * 添加绑定
	 * 
	 * @param userID
	 *            用户ID
	 * @param checkAddResult
	 *            是否为有效的添加绑定标志
	 * @param loginHttpResponse
	 *            登录返回信息
	 */
	public void authDevice(final String userID,  String checkAddResult, final SSOLoginHttpResponse loginHttpResponse)
	{
		SSOAppService ssoAppService = new SSOAppService(context);

		// The handler closes over userID and loginHttpResponse, which the success and failure
		// callbacks pass back to the caller.
		final BaseAsyncHttpResponseHandler<SSODeviceHttpResponse> deviceResponseHandler = new BaseAsyncHttpResponseHandler<SSODeviceHttpResponse>(
				isShowDialogFlag)
		{
			@Override
			public void onSuccessTrans(SSODeviceHttpResponse responseModelVO)
			{
				super.onSuccessTrans(responseModelVO);
				Log.i(TAG, "authDevice onDeviceRegSuccess...");
				// The login data is saved before the caller is told of success, which reads it.
				if (responseModelVO != null)
				{
					// Skipped when the success body is null, though the caller is still told of
					// success.
					restartPushService();
					saveSSOAuthResultData(userID, loginHttpResponse);
				}
				authDeviceCallBack.onDeviceRegSuccess(userID);
			}

			@Override
			public void onFailureTrans(SSODeviceHttpResponse responseModelVO)
			{
				super.onFailureTrans(responseModelVO);
				Log.w(TAG, "authDevice onFailureTrans...");
				if (responseModelVO == null)
				{
					Log.w(TAG, "SSODeviceHttpResponse is null");
					// Resource strings supply a common code and message when the server sent no
					// body.
					String strCode = resourceUtil.getResourceString("error_sso_common_code");
					String strMsg = resourceUtil.getResourceString("error_sso_common_msg");
					authDeviceCallBack.onDeviceRegFail(userID, strCode, strMsg, loginHttpResponse);
				}
				else
				{
					// Forwards the server's own code and message.
					authDeviceCallBack.onDeviceRegFail(userID, responseModelVO.getRC(), responseModelVO.getRM(), loginHttpResponse);
				}
			}

			@Override
			public void onPopUpHttpErrorDialogPre(String strTitle, String strCode, String strMsg)
			{
				Log.w(TAG, "authLogin onHttpError...");
				// strTitle is dropped; only the code and message reach the caller.
				authDeviceCallBack.onHttpError(strCode, strMsg);
			}
		};
		// loginHttpResponse must be non-null, because its token is read here before any request is
		// made. ADD_DEVICE_FLAG_SURE ("1") and ADD_DEVICE_FLAG_NOT_SURE ("0") are the values this
		// class defines for checkAddResult.
		ssoAppService.device(userID, appId, checkAddResult, loginHttpResponse.getToken(), deviceResponseHandler);
	}
}
