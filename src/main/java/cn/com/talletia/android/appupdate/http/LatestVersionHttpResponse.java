/*
 * Holds the update server's answer to a latest-version query: result code and message, app name,
 * id and type, package name and size, access and download addresses, and the newest version with
 * its description. It maps its result code and message onto the base response's getResultCode and
 * getResultDesc. A result code of 2 is reported as a mandatory update. getPackageSize and
 * getLatestVersion return the same fields as getPKSize and getLateVer.
 */
package cn.com.talletia.android.appupdate.http;

import cn.com.talletia.android.http.constants.ResultCodeConstants;
import cn.com.talletia.android.http.model.BaseHttpResponse;

/** 
 * @Description: 检测应用是否有最新版本的响应对象
 *
 */
public class LatestVersionHttpResponse extends BaseHttpResponse {

	private static final long serialVersionUID = -1815385575372540558L;
	
	/** iFES返回码	*/
	private String RC = ResultCodeConstants.CODE_COMMON_SUCCESS;
	
	/** 错误信息描述	*/
	private String RM;
	
	/** 应用名称	 */
	private String AppNM;
	
	/** 最新应用版本	 */
	private String LateVer;
	
	/** 最新应用版本描述	 */
	private String LateVerDesc;
	
	/** 应用包名	 */
	private String PKNM;
	
	/** 应用大小	 */
	private String PKSize;
	
	/** 应用访问地址	 */
	private String AppAccUrl;
	
	/** 应用ID	 */
	private String AppId;
	
	/** 下载地址	 */
	private String AppDL;
	
	private String AppTP;
	
	/**
	 * 是否必须更新
	 * @return
	 */
	public boolean checkIfMustUpdate(){
		// Only the exact string 2 means a forced update; null or any other code gives false.
		return "2".equals(RC); 
	}

	/**
	 * Same value as getPKSize; the handler parses it as a float for the download progress text.
	 */
	public String getPackageSize() {
		return this.PKSize;
	}

	public String getLatestVersion() {
		return this.LateVer;
	}

	@Override
	public String getResultCode() {
		return this.RC;
	}
	
	@Override
	public String getResultDesc(){
		return this.RM;
	}
	
	@Override
	public String getDefaultSucessCode() {
		return ResultCodeConstants.CODE_COMMON_SUCCESS;
	}
	
	

	public String getAppDL() {
		return AppDL;
	}

	public void setAppDL(String appDL) {
		AppDL = appDL;
	}

	public String getRC() {
		return RC;
	}

	public void setRC(String rC) {
		RC = rC;
	}

	public String getRM() {
		return RM;
	}

	public void setRM(String rM) {
		RM = rM;
	}

	public String getAppId() {
		return AppId;
	}

	public void setAppId(String appId) {
		AppId = appId;
	}

	public String getAppNM() {
		return AppNM;
	}

	public void setAppNM(String appNM) {
		AppNM = appNM;
	}

	public String getPKNM() {
		return PKNM;
	}

	public void setPKNM(String pKNM) {
		PKNM = pKNM;
	}

	public String getLateVer() {
		return LateVer;
	}

	public void setLateVer(String lateVer) {
		LateVer = lateVer;
	}

	public String getLateVerDesc() {
		return LateVerDesc;
	}

	public void setLateVerDesc(String lateVerDesc) {
		LateVerDesc = lateVerDesc;
	}

	public String getPKSize() {
		return PKSize;
	}

	public void setPKSize(String pKSize) {
		PKSize = pKSize;
	}

	public String getAppAccUrl() {
		return AppAccUrl;
	}

	public void setAppAccUrl(String appAccUrl) {
		AppAccUrl = appAccUrl;
	}

	public String getAppTP() {
		return AppTP;
	}

	public void setAppTP(String appTP) {
		AppTP = appTP;
	}
	
}
