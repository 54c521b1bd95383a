/*
 * Builds a login request for GetSecurityCode and carries EToken, LF and AppVer along with the
 * inherited device fields. Both constructors set the same login path, method and command name. The
 * Context constructor takes the server settings as arguments and also gets a SharedPreferencesUtil
 * instance. The no-arg constructor gets its server settings from SSOAuthConfig through the parent.
 * URL selection matches SSOLoginHttpRequest, because both read the same login setting.
 */
package cn.com.talletia.android.securityauth.http;

import android.content.Context;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.SharedPreferencesUtil;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.securityauth.config.SSOAuthConfig;

public class GlobalArraySSOLoginHttpRequest extends SSOHttpRequest {

    private static final long serialVersionUID = 689852894183295107L;
    private static final String TAG = GlobalArraySSOLoginHttpRequest.class.getSimpleName();

    private String EToken;
    private String LF;
    private String AppVer;
    private SharedPreferencesUtil sharedPreferencesUtil;

    public GlobalArraySSOLoginHttpRequest(Context context, boolean serverHttpsFlag, String serverIp, String serverPort) {
        super(serverHttpsFlag, serverIp, serverPort);
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
        webServicePath = "emm/login";
        webServiceMethod = "service.jssm";
        CommandName = "GetSecurityCode";
    }

    public GlobalArraySSOLoginHttpRequest() {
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
        // Looked up on every call, so a URL set in SSOAuthConfig after construction still takes
        // effect. When it is set, it is returned unchanged and this request's IP, port and path
        // are not consulted here.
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
