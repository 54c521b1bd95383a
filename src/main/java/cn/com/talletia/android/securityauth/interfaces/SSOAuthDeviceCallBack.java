package cn.com.talletia.android.securityauth.interfaces;

import cn.com.talletia.android.securityauth.http.SSOLoginHttpResponse;

/**
 * SSO应用添加绑定后的回调函数
 * 
 */
public interface SSOAuthDeviceCallBack extends SSOAuthCallBack
{
	/**
	 * 添加绑定成功后的回调函数
	 * 
	 * @param userId 用户ID
	 */
	public void onDeviceRegSuccess(String userId);
	
	/**
	 * 添加绑定失败后的回调函数
	 * 
	 * @param userId 用户ID
	 * @param rc 错误代码
	 * @param rm 错误描述
	 * @param loginHttpResponse 登录数据
	 */
	public void onDeviceRegFail(String userId, String rc, String rm, SSOLoginHttpResponse loginHttpResponse);
	
}
