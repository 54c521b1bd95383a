/*
 * Reply to the token check: RC "1" makes isTokenEffective true and RC "2" makes isInvalidAppId
 * true, while any other code, null included, leaves both false.
 */
package cn.com.talletia.android.securityauth.http;

import cn.com.talletia.android.securityauth.model.UserInfo;

public class SSOTokenHttpResponse extends SSOHttpResponse {
	private static final long serialVersionUID = 689852894183295107L;
	
	
	private UserInfo UIF;
	
	public boolean isTokenEffective(){
		return "1".equals(getRC());
	}
	public boolean isInvalidAppId(){
		return "2".equals(getRC());
	}
	
	public UserInfo getUIF() {
		return UIF;
	}
	public void setUIF(UserInfo uIF) {
		UIF = uIF;
	}
	
}
