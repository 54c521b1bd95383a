/*
 * Carries the parameters of a latest-version query for the app-update service. The constructors
 * point the inherited endpoint at the host, port and HTTPS flag from UpdateServerConfig. They also
 * set the service path, the method and a fixed command name, and store the app id, the token and,
 * optionally, the current version. Device fields default from android.os.Build when the object is
 * built. Setters let callers override those defaults or add a package name and user id before the
 * request is sent.
 */
package cn.com.talletia.android.appupdate.http;

import android.os.Build;

import cn.com.talletia.android.appupdate.config.UpdateServerConfig;
import cn.com.talletia.android.http.model.BaseHttpRequest;

/** 
 * @Description: 获取应用最新版本请求对象
 *
 */
public class LatestVersionHttpRequest extends BaseHttpRequest {

	private static final long serialVersionUID = -7529110635029886082L;

	/** 语言ID	 */
	protected String LangId = "2052";
	
	/** 设备名称 */
	protected String DN = Build.MODEL;
	
	/** 设备类型  2-ANDROID  */
	protected String DT = "2";
	
	/** 设备型号  	 */
	protected String DM = Build.MODEL;
	
	/** 操作系统版本	 */
	protected String OSVer = Build.VERSION.RELEASE;
	
	/** 令牌		*/
	protected String Token;
	
	/** 当前版本号	 */
	protected String CurVer;
	
	/** 应用ID	 */
	protected String AppId;
	
	/** 应用包名  */
	protected String packageName;
	
	/**
	 * Set only by the constructor, to GetAppVersion; it has a getter but no setter.
	 */
	protected String CommandName;
	protected String UId;
	
	/**
	 * 传入amp系统用于检查app最新版本的appId 和 ifes系统对应用的授权的令牌token
	 * @param appId
	 * @param token
	 */
	public LatestVersionHttpRequest(String appId, String token){
		// Host, port and HTTPS flag come from UpdateServerConfig, never from the caller.
		super(UpdateServerConfig.getServerHttpsFlag(), UpdateServerConfig.getIp(), UpdateServerConfig.getPort());
		this.Token = token;
		this.AppId = appId;	
		
		this.webServicePath = "emm/appExchange";
		this.webServiceMethod = "service.jssm";
		this.CommandName = "GetAppVersion";
	}
		
	public LatestVersionHttpRequest(String appId){
		// The token stays null when only the app id is given.
		this(appId, null);
	}
	
	/**
	 * 传入amp系统用于检查app最新版本的appId 和 ifes系统对应用的授权的令牌token 和 应用当前的版本号
	 * @param appId
	 * @param token
	 * @param currentVersion
	 */
	public LatestVersionHttpRequest(String appId, String token, String currentVersion){
		// Chains to the two-argument constructor first, so the endpoint and command are set before
		// CurVer.
		this(appId, token);
		this.CurVer = currentVersion;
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
	public String getToken() {
		return Token;
	}
	public void setToken(String token) {
		Token = token;
	}
	public String getCurVer() {
		return CurVer;
	}
	public void setCurVer(String curVer) {
		CurVer = curVer;
	}
	public String getAppId() {
		return AppId;
	}
	public void setAppId(String appId) {
		AppId = appId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	
	public String getCommandName() {
		return CommandName;
	}

	public String getUId() {
		return UId;
	}

	public void setUId(String UId) {
		this.UId = UId;
	}
	
}
