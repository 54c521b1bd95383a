/*
 * Outcome of checking a push message: a result code and message, plus the PushAppReg the message
 * targets when one is found.
 */
package cn.com.talletia.android.pushclient.model;

import cn.com.talletia.android.pushclient.constants.PushConstants;

public class CheckPushMessageResult {

	private String RC;

	private String RM;

	private PushAppReg targetApp;
	
	/**
	 * This constructor leaves targetApp null, for results that have no target app.
	 */
	public CheckPushMessageResult (String rc, String rm) {
		this.RC = rc;
		this.RM = rm;
	}
	
	public CheckPushMessageResult (String rc, String rm, PushAppReg targetApp) {
		this.RC = rc;
		this.RM = rm;
		this.targetApp = targetApp;
	}

	public boolean isCheckSuccess() {
		// Comparing from the constant's side means a null RC gives false instead of throwing.
		return PushConstants.RC_CODE_SUCCESS.equals(RC);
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

	public PushAppReg getTargetApp() {
		return targetApp;
	}

	public void setTargetApp(PushAppReg targetApp) {
		this.targetApp = targetApp;
	}

}
