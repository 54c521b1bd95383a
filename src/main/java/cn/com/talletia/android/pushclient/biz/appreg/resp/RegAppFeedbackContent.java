/*
 * Feedback body carrying a device id, a device type that starts as "2", and a list of user id and
 * app id pairs copied from PushAppReg objects.
 */
package cn.com.talletia.android.pushclient.biz.appreg.resp;

import cn.com.talletia.android.pushclient.model.PushAppReg;

import java.util.ArrayList;
import java.util.List;

public class RegAppFeedbackContent {

	private String DID;
	private String DT = "2"; // 设备类型（APP反馈时统一传“2”）
	private List<RegAppItem> CLIST;

	/**
	 * Null input keeps the current CLIST; otherwise a fresh list is built with one RegAppItem per
	 * element, in input order.
	 */
	public void setRegAPPList(List<PushAppReg> pushAppRegList) {
		if (pushAppRegList != null) {
			CLIST = new ArrayList<RegAppItem>();
			for (PushAppReg item : pushAppRegList) {
				RegAppItem itemReg = new RegAppItem();
				itemReg.setUID(item.getUserId());
				itemReg.setAPPID(item.getAppId());
				CLIST.add(itemReg);
			}
		}
	}
	

	public String getDID() {
		return DID;
	}

	public void setDID(String dID) {
		DID = dID;
	}

	public String getDT() {
		return DT;
	}

	public void setDT(String dT) {
		DT = dT;
	}

	public List<RegAppItem> getCLIST() {
		return CLIST;
	}

	public void setCLIST(List<RegAppItem> cLIST) {
		CLIST = cLIST;
	}


	/**
	 * A non-static inner class, so each item has to be created through an enclosing
	 * RegAppFeedbackContent.
	 */
	public class RegAppItem {
		private String UID;
		private String APPID;
		public String getUID() {
			return UID;
		}
		public void setUID(String uID) {
			UID = uID;
		}
		public String getAPPID() {
			return APPID;
		}
		public void setAPPID(String aPPID) {
			APPID = aPPID;
		}
	}
	
}
