package cn.com.talletia.android.securityauth.interfaces;

/**
 * SSO获得用户和Token信息的回调
 * 
 */
public interface SSOGetAccessCallBack
{
	/**
	 * SSO获得用户和Token信息的回调函数
	 * 
	 * @param userID 用户ID
	 * @param randomPass Access Token
	 * @param deviceID 标识当前应用的appID
	 */
	public void getAccessParameters(String userID, String randomPass, String deviceID);
}
