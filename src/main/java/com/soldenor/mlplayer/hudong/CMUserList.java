/*
 * Holds one process-wide map from jid to CMUser, created lazily through a holder class, and evicts
 * any entry without an id when it is read.
 */
package com.soldenor.mlplayer.hudong;

import java.util.HashMap;
import java.util.Map;

public class CMUserList {
	private Map<String, CMUser> userMap = new HashMap<String, CMUser>();
	
	static class CMUserListHolder {
		static CMUserList instance = new CMUserList();
	}
	
	public static CMUserList getInstance(){
		return CMUserListHolder.instance;
	}
	
	/**
	 * An entry whose id is null or empty is removed and reported as absent, which forces callers
	 * to reload it from the database.
	 */
	public CMUser getItem(String id) {
		CMUser item = null;

		item = userMap.get(id);

		if (item != null) {
			if (item.id == null || item.id.length() == 0) {
				remove(item);
				item = null;
			}
		}

		return item;
	}

	public boolean add(CMUser item) {
		// Keyed by jid; getItem is queried with the jid.
		userMap.put(item.jid, item);
		return true;
	}

	public int size() {
		return userMap.size();
	}

	public void remove(CMUser item) {
		userMap.remove(item.jid);
	}

	public void clear() {
		userMap.clear();
	}
}
