/*
 * Login request for the GetSecurityCode command on the login path, carrying EToken, LF and AppVer
 * on top of the shared SSO fields. Its URL is the configured full login URL when one is set, or
 * else the one built by the parent.
 */
package cn.com.talletia.android.securityauth.http;

import android.content.Context;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.securityauth.config.SSOAuthConfig;

public class SSOLoginHttpRequest extends SSOHttpRequest {
    private static final long serialVersionUID = 689852894183295107L;
    private static final String TAG = SSOLoginHttpRequest.class.getSimpleName();
    private String EToken;
    private String LF;
    private String AppVer;

    public SSOLoginHttpRequest(Context context, boolean serverHttpsFlag, String serverIp, String serverPort) {
        super(serverHttpsFlag, serverIp, serverPort);
        webServicePath = "emm/login";
        webServiceMethod = "service.jssm";
        CommandName = "GetSecurityCode";
    }

    /**
     * Depends on the parent's no-arg constructor, which pulls the server settings from
     * SSOAuthConfig.
     */
    public SSOLoginHttpRequest() {
        webServicePath = "emm/login";
        webServiceMethod = "service.jssm";
        CommandName = "GetSecurityCode";
    }


    /**
     * Use full URL,If user set URL in AuthConfig; else use the calculated URL.
     */
    @Override
    public String genRequestUrl(){
        String serverUrl;
        // Fetched on each call, so setting the full login URL later still changes the result.
        // GlobalArraySSOLoginHttpRequest reads the same setting.
        String fullURL = SSOAuthConfig.getApiServerFullURLLogin();

        if(StringUtil.isNotEmpty(fullURL)){
            Log.i(TAG, "Use Full Url");
            serverUrl = fullURL;
        }else{
            Log.i(TAG, "Use genRequestUrl");
            serverUrl = super.genRequestUrl();
        }
        return serverUrl;
    }

    public String getEToken() {
        return EToken;
    }

    public String getLF() {
        return LF;
    }

    public void setLF(String LF) {
        this.LF = LF;
    }

    public void setEToken(String eToken) {
        EToken = eToken;
    }

    public String getAppVer() {
        return AppVer;
    }

    public void setAppVer(String appVer) {
        AppVer = appVer;
    }

}
