/*
 * Shared base for the SSO requests, adding token, app id, locale and device fields plus a public
 * CommandName to BaseHttpRequest. Subclasses set CommandName, webServicePath and webServiceMethod
 * in their constructors, and several override genRequestUrl to prefer a configured full URL.
 * Device and locale values are captured from Build and LocaleUtil each time an instance is
 * created.
 */
package cn.com.talletia.android.securityauth.http;

import android.os.Build;

import cn.com.talletia.android.common.util.LocaleUtil;
import cn.com.talletia.android.http.model.BaseHttpRequest;
import cn.com.talletia.android.securityauth.config.SSOAuthConfig;

public class SSOHttpRequest extends BaseHttpRequest {

	private static final long serialVersionUID = 6454847009196970566L;

	private String Token;
	private String AppId;
	protected String LangId = LocaleUtil.getLocaleID(); 
	protected String DN=Build.MODEL; //Device Name
	protected String DT = "2"; //Device Type
	protected String DM = Build.MODEL; //Device Model
	protected String Br = Build.BRAND;//Device Brand
	protected String OSVer = Build.VERSION.RELEASE;//OS Version
	protected String Net;
	/**
	 * Public so subclass constructors can assign it directly. getCommandName and setCommandName
	 * work on this same field.
	 */
	public String CommandName;

	
	/**
	 * Reads the HTTPS flag, IP and port from SSOAuthConfig at construction time, so SSOAuthConfig
	 * must be filled before any subclass is built through a no-arg constructor.
	 */
	public SSOHttpRequest() {
		super(SSOAuthConfig.getAuthServerHttpsFlag(), SSOAuthConfig.getIp(), SSOAuthConfig.getPort());
	}

	public SSOHttpRequest(boolean serverHttpsFlag, String serverIp, String serverPort) {
		super(serverHttpsFlag, serverIp, serverPort);
	}

	
	public String getToken() {
		return Token;
	}
	public void setToken(String token) {
		Token = token;
	}
	public String getAppId() {
		return AppId;
	}
	public void setAppId(String appId) {
		AppId = appId;
	}
	public String getLangId() {
		return LangId;
	}
	public void setLangId(String langId) {
		LangId = langId;
	}
	public String getDN() {
		return DN;
	}
	public void setDN(String dN) {
		DN = dN;
	}
	public String getDT() {
		return DT;
	}
	public void setDT(String dT) {
		DT = dT;
	}
	public String getDM() {
		return DM;
	}
	public void setDM(String dM) {
		DM = dM;
	}
	public String getOSVer() {
		return OSVer;
	}
	public void setOSVer(String oSVer) {
		OSVer = oSVer;
	}
	public String getBr() {
		return Br;
	}
	public void setBr(String br) {
		Br = br;
	}
	public String getNet() {
		return Net;
	}
	public void setNet(String net) {
		Net = net;
	}
	public String getCommandName() {
		return CommandName;
	}
	public void setCommandName(String commandName) {
		CommandName = commandName;
	}
}
