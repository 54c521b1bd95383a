/*
 * Parsed reply to the login request that holds the token, TS, CryPass and user info, and turns the
 * RegRC and RC codes into boolean checks.
 */
package cn.com.talletia.android.securityauth.http;

import cn.com.talletia.android.securityauth.model.UserInfo;

public class SSOLoginHttpResponse extends SSOHttpResponse {
	private static final long serialVersionUID = 689852894183295107L;
	
	private String Token;
	private String TS;
	private String CryPass;
	private String RegRC;
	private String RegRM;
	
	private UserInfo UIF;
	
	
	/**
	 * Maps RegRC to a string flag: "3" gives "1", and any other value, including null, gives "0".
	 */
	public String getCheckAddResult(){
		String strCheckAdd = "0";
		if(isNotReg()){
			strCheckAdd = "1";
		}
		return strCheckAdd;
	}
	
	/**
	 * True for every RegRC except "1", so a missing code also counts as needing registration.
	 * needApply and isNotReg narrow this down to "2" and "3".
	 */
	public boolean needReg(){
		return !"1".equals(getRegRC());
	}
	public boolean needApply(){
		return "2".equals(getRegRC());
	}
	 public boolean isNotReg(){
		return "3".equals(getRegRC());
	}
	 public boolean isInvalidAppId(){
			return "2".equals(getRC());
	    }
	public String getToken() {
		return Token;
	}
	public void setToken(String token) {
		Token = token;
	}
	public String getTS() {
		return TS;
	}
	public void setTS(String tS) {
		TS = tS;
	}
	public String getCryPass() {
		return CryPass;
	}
	public void setCryPass(String cryPass) {
		CryPass = cryPass;
	}
	public String getRegRC() {
		return RegRC;
	}
	public void setRegRC(String regRC) {
		RegRC = regRC;
	}
	public String getRegRM() {
		return RegRM;
	}
	public void setRegRM(String regRM) {
		RegRM = regRM;
	}
	public UserInfo getUIF() {
		return UIF;
	}
	public void setUIF(UserInfo uIF) {
		UIF = uIF;
	}
}
