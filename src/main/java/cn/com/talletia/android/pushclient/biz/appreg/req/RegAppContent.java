/*
 * Request body listing registered apps as user id and app id pairs, filled by copying a list of
 * PushAppReg objects.
 */
package cn.com.talletia.android.pushclient.biz.appreg.req;

import cn.com.talletia.android.pushclient.model.PushAppReg;

import java.util.ArrayList;
import java.util.List;

public class RegAppContent {

	private List<RegAppItem> CLIST;

	/**
	 * A null list leaves CLIST unchanged. Any other list replaces CLIST with a new one, so an
	 * empty input gives an empty CLIST.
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
	

	public List<RegAppItem> getCLIST() {
		return CLIST;
	}

	public void setCLIST(List<RegAppItem> cLIST) {
		CLIST = cLIST;
	}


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
