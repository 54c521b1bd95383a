/*
 * Fixed request for GetGlobalSvrConfig: it copies lastRequestTime into LUT, targets the config
 * path and method, and always passes false as the HTTPS flag.
 */
package cn.com.talletia.android.securityauth.http;

import android.os.Build;

public class DomainRequestHttpRequest extends DomainHttpRequest {
	private static final long serialVersionUID = 6454847009196970566L;
	
	/**
	 * These hide the parent's OSVer and Net, and the overrides below use these copies, so the two
	 * sets stay separate.
	 */
	protected String OSVer = Build.VERSION.RELEASE;
	protected String Net;
	
	public DomainRequestHttpRequest(String currentDomain, String lastRequestTime, String currentDormPort) {
		super(false, currentDomain, currentDormPort);
		CN = "GetGlobalSvrConfig";
		LUT = lastRequestTime;
		webServicePath = "emm/globalServConfig";
		webServiceMethod = "service.jssm";
	}
	@Override
	public String getOSVer() {
		return OSVer;
	}
	@Override
	public void setOSVer(String oSVer) {
		OSVer = oSVer;
	}
	@Override
	public String getNet() {
		return Net;
	}
	@Override
	public void setNet(String net) {
		Net = net;
	}
}
