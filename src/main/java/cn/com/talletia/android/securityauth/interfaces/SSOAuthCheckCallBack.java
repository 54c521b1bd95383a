package cn.com.talletia.android.securityauth.interfaces;

/**
 * SSO应用验证时的回调函数
 * 
 */
public interface SSOAuthCheckCallBack extends SSOAuthCallBack
{
	/**
	 * 验证成功后的回调函数
	 */
	public void onAuthSuccess();
	
	/**
	 * 应用关闭前的回调函数
	 */
	public void onAppClosePre();
	
	/**
	 * MOA未安装时的回调函数
	 */
	@Override
	public void onMOANotInstalled();
}
