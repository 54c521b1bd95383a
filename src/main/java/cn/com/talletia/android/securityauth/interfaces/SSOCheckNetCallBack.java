package cn.com.talletia.android.securityauth.interfaces;

/**
 * SSO应用网络检测结束后的回调函数（默认可以不调用）
 * 
 */
public class SSOCheckNetCallBack
{
	/**
	 * 应用内部网络是否可用
	 * 
	 * @param isCheckOuter 是否外部网络检测结果（ 是不是外网网络检测结果）
	 * @param isEnable 是否可用
	 */
	public void onNetCheckFinish(boolean isCheckOuter, boolean isEnable)
	{
		
	}
}
