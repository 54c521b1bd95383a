package cn.com.talletia.android.securityauth.interfaces;

/**
 * SSO回调公共部分
 */
public interface SSOAuthCallBack {

    /**
     * 设备上未安装MOA
     */
    void onMOANotInstalled();

    /**
     * 网络/HTTP错误
     *
     * @param errCode 错误码
     * @param errMsg 错误信息
     */
    void onHttpError(String errCode, String errMsg);
}
