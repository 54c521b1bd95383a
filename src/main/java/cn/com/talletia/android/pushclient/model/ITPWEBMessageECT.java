/*
 * Key and value list carried in a message's ECT extension text, which MessageData parses into this
 * type. A message counts as an ITPWeb app message when an entry with key isWebAppMsg holds "0".
 * Only then is the value of the webAppId entry reported.
 */
package cn.com.talletia.android.pushclient.model;

import cn.com.talletia.android.common.util.StringUtil;

import java.util.List;

public class ITPWEBMessageECT {

	private List<Ect> ITPWEB;
	
	private static final String IS_WEB_APP_MSG_KEY = "isWebAppMsg";
	
	private static final String WEB_APP_ID = "webAppId";
	
	public boolean isITPWebAppMsg() {
		
		if (!StringUtil.isEmptyObj(ITPWEB)) {
			
			for (Ect ect : ITPWEB) {
				
				if (IS_WEB_APP_MSG_KEY.equals(ect.getKey())) {
					
					// Any isWebAppMsg entry holding "0" is enough. For [isWebAppMsg "1",
					// isWebAppMsg "0"] the loop skips the first entry and returns true on the
					// second.
					if ("0".equals(ect.getValue())) {
						
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public String getITPWebAppId() {
		
		String itpWebAppId = null;
		
		if (!StringUtil.isEmptyObj(ITPWEB)) {
			
			boolean isIfWebApp = false;
			
			for (Ect ect : ITPWEB) {
				
				if (IS_WEB_APP_MSG_KEY.equals(ect.getKey())) {
					
					if ("0".equals(ect.getValue())) {
						
						isIfWebApp = true;
						break;
					}
				}
			}
			
			// The second pass scans the whole list again, so a webAppId entry placed before the
			// flag entry still counts. With no flag, or with no webAppId entry, the result is
			// null.
			if (isIfWebApp) {
				
				for (Ect ect : ITPWEB) {
					
					if (WEB_APP_ID.equals(ect.getKey())) {
						
						itpWebAppId = ect.getValue();
						break;
					}
				}
			}
		}
		
		return itpWebAppId;
	}
	
	public List<Ect> getITPWEB() {
		return ITPWEB;
	}

	public void setITPWEB(List<Ect> iTPWEB) {
		ITPWEB = iTPWEB;
	}


	public class Ect {

		private String key;
		private String value;
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
	}

}
