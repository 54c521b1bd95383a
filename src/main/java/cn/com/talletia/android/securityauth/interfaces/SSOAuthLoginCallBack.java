package cn.com.talletia.android.securityauth.interfaces;

/**
 * 账号口令登录回调
 */
public interface SSOAuthLoginCallBack extends SSOAuthCallBack {

    /**
     * 登录成功（认证数据已保存）
     */
    void onLoginSuccess();

    /**
     * 登录失败
     *
     * @param errCode 服务端应答码
     * @param errMsg 服务端应答描述
     */
    void onLoginFail(String errCode, String errMsg);
}
