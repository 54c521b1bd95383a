/*
 * Uploads device information with the UploadDeviceInfo command on the device path, adding CurVer,
 * Tel, ChAdd and UId to the inherited token, app id and device fields. Callers either pass
 * explicit server settings or use the no-arg form, which takes them from SSOAuthConfig through the
 * parent.
 */
package cn.com.talletia.android.securityauth.http;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.securityauth.config.SSOAuthConfig;

public class SSODeviceHttpRequest extends SSOHttpRequest {
    private static final long serialVersionUID = 689852894183295107L;
    private static final String TAG = SSODeviceHttpRequest.class.getSimpleName();

    private String CurVer;
    private String Tel;
    private String ChAdd;
    private String UId;

    public SSODeviceHttpRequest(boolean serverHttpsFlag, String serverIp, String serverPort) {
        super(serverHttpsFlag, serverIp, serverPort);
        webServicePath = "emm/device";
        webServiceMethod = "service.jssm";
        CommandName = "UploadDeviceInfo";
    }


    /**
     * The implicit super() call runs first and reads SSOAuthConfig, so the config must be filled
     * before this constructor is used.
     */
    public SSODeviceHttpRequest() {
        webServicePath = "emm/device";
        webServiceMethod = "service.jssm";
        CommandName = "UploadDeviceInfo";
    }

    @Override
    public String genRequestUrl() {
        String serverUrl;

        // A non-empty device URL from SSOAuthConfig is returned as is. Otherwise the result of the
        // inherited genRequestUrl is used, and the check is repeated on each call.
        String fullURL = SSOAuthConfig.getApiServerFullURLDevice();


        if(StringUtil.isNotEmpty(fullURL)){
            Log.i(TAG, "Use Full Url");
            serverUrl = fullURL;
        }else{
            Log.i(TAG, "Use genRequest Url");
            serverUrl = super.genRequestUrl();
        }
        return serverUrl;
    }

    public String getCurVer() {
        return CurVer;
    }

    public void setCurVer(String curVer) {
        CurVer = curVer;
    }


    public String getTel() {
        return Tel;
    }

    public void setTel(String tel) {
        Tel = tel;
    }


    public String getChAdd() {
        return ChAdd;
    }

    public void setChAdd(String chAdd) {
        ChAdd = chAdd;
    }

    public String getUId() {
        return UId;
    }

    public void setUId(String UId) {
        this.UId = UId;
    }


}
