/*
 * Request for the CheckSSOToken command on the token path, sending UId, AppVer and IGUI with the
 * shared SSO fields. Its URL comes from the configured full token URL when one is set, or else
 * from the parent.
 */
package cn.com.talletia.android.securityauth.http;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.securityauth.config.SSOAuthConfig;

public class SSOTokenHttpRequest extends SSOHttpRequest {

	private static final long serialVersionUID = -2057328379322236199L;
	private static final String TAG = SSOTokenHttpRequest.class.getSimpleName();

	private String UId;
	private String AppVer;
	/**
	 * Starts at "0", so the field holds a value even when no caller sets it.
	 */
	private String IGUI = "0";

	public SSOTokenHttpRequest(boolean serverHttpsFlag, String serverIp, String serverPort) {
		super(serverHttpsFlag, serverIp, serverPort);
		webServicePath = "emm/token";
		webServiceMethod = "service.jssm";
		CommandName = "CheckSSOToken";
	}

	public SSOTokenHttpRequest() {
		webServicePath = "emm/token";
		webServiceMethod = "service.jssm";
		CommandName = "CheckSSOToken";
	}

	@Override
	public String genRequestUrl() {
		String serverUrl;

		// Checked on each call. A non-empty value is returned unchanged, and the server IP and
		// port are not used.
		String fullURL = SSOAuthConfig.getApiServerFullURLToken();

		if(StringUtil.isNotEmpty(fullURL)){
			Log.i(TAG, "Use Full Url");
			serverUrl = fullURL;
		}else{
			Log.i(TAG, "Use genRequest Url");
			serverUrl = super.genRequestUrl();
		}
		return serverUrl;
	}

	
	public String getAppVer() {
		return AppVer;
	}
	public void setAppVer(String appVer) {
		AppVer = appVer;
	}
	public String getUId() {
		return UId;
	}
	public void setUId(String uId) {
		UId = uId;
	}
	public String getIGUI() {
		return IGUI;
	}

	public void setIGUI(String iGUI) {
		IGUI = iGUI;
	}

	
}
