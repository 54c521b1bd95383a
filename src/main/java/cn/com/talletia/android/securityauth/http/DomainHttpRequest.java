/*
 * Model for a domain-level service request that adds a command name, token, app id and device and
 * locale fields to BaseHttpRequest. The device and locale values are read from android.os.Build
 * and LocaleUtil when each instance is created, with Build.MODEL filling both DN and DM, so a
 * request describes the device it was built on unless setters replace the values. Subclasses
 * assign CN and LUT directly in their constructors.
 */
package cn.com.talletia.android.securityauth.http;

import android.os.Build;

import cn.com.talletia.android.common.util.LocaleUtil;
import cn.com.talletia.android.http.model.BaseHttpRequest;

public class DomainHttpRequest extends BaseHttpRequest {
	private static final long serialVersionUID = 6454847009196970566L;

	/**
	 * Public and read by getCommandName, so subclass constructors such as
	 * DomainRequestHttpRequest's assign it directly.
	 */
	public String CN;
	private String Token;
	private String AppId;
	/**
	 * Read once per instance at construction, so a later locale change only shows up after
	 * setLangId is called.
	 */
	protected String LangId = LocaleUtil.getLocaleID(); 
	protected String DN = Build.MODEL;
	protected String DT = "2"; // device type code
	protected String DM = Build.MODEL;
	protected String Br = Build.BRAND;
	protected String OSVer = Build.VERSION.RELEASE;
	protected String LUT;
	protected String Net;
	
	public DomainHttpRequest(boolean serverHttpsFlag, String serverIp, String serverPort) {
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
		return CN;
	}
	public void setCommandName(String CN) {
		this.CN = CN;
	}
	public String getLUT() {
		return LUT;
	}
	public void setLUT(String lUT) {
		LUT = lUT;
	}
}
