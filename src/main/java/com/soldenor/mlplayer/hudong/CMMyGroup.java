/*
 * Holds the current user's group list as one process-wide instance wrapping a CMGroup, and passes
 * that group's load results on to a single registered listener. After requestGroupList succeeds,
 * OnUpdateDataFinish registers each loaded group with the CMChatList singleton, and reconnectChat
 * later walks the same list. A pending-refresh flag marks the list as stale when the listener
 * cannot redraw right away, and requestGroupList clears it. getGroupList filters the loaded groups
 * by name, full pinyin or pinyin initials.
 */
package com.soldenor.mlplayer.hudong;

import com.soldenor.mlplayer.business.CMGroup;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.utils.PinYinUtils;

import java.util.ArrayList;
import java.util.List;

public class CMMyGroup implements IMCommon.IMUpdateDataListener {
	public interface MyGroupListener {
		public void updateFinish(int nResult);
	}

	public CMGroup mGroup = null;
	private MyGroupListener listener = null;

	private boolean shouldBeRefresh = false;

	private CMMyGroup() {
		super();
		// The field initializer runs before this body, so mGroup is always null here and a CMGroup
		// is always created.
		if (mGroup == null)
			mGroup = new CMGroup();

		// Registering this object routes the CMGroup's load callbacks to OnUpdateDataFinish below.
		mGroup.SetListener(this, null);
	}

	public static CMMyGroup getInstance() {
		return CMMyGroupHolder.instance;
	}

	/**
	 * The instance is built the first time getInstance touches this holder class, under the JVM's
	 * class-initialization lock, so it is created only once.
	 */
	static class CMMyGroupHolder {
		static CMMyGroup instance = new CMMyGroup();
	}

	public TGroupInfoItem getItem(int position) {
		return mGroup.get(position);
	}

	public int size() {
		return mGroup.size();
	}
	
	public void clear() {
		// A new CMGroup replaces the old one rather than emptying it, so the listener has to be
		// registered again on the new object.
		mGroup = new CMGroup();
		mGroup.SetListener(this, null);
	}

	public boolean requestGroupList() {
		// The stale flag is cleared as the request goes out; the outcome arrives later through
		// OnUpdateDataFinish.
		this.shouldBeRefresh = false;
		return mGroup.RequestMyGroup();
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		if (this.listener != null) {
			this.listener.updateFinish(Result);
		}

		// Only a result of 0 counts as success; for any other code the listener is still told, but
		// no group chats are added.
		if (Result == 0) {
			for (int i = 0; i < this.size(); i++) {
				CMChatList.getInstance().addGroupChat(getItem(i));
			}
		}
	}

	public void setListener(MyGroupListener listener) {
		this.listener = listener;
	}

	public boolean isShouldBeRefresh() {
		return shouldBeRefresh;
	}

	public void setShouldBeRefresh(boolean shouldBeRefresh) {
		// A true value first asks a CMGroupListFragment listener to redraw at once. The flag stays
		// set only if refreshList returns false, or if the listener is some other type or null,
		// since instanceof is false for null. A false value always clears it.
		if (shouldBeRefresh) {
			if (this.listener instanceof CMGroupListFragment) {
				boolean tbRefresh = ((CMGroupListFragment) this.listener).refreshList();
				if (!tbRefresh) {
					this.shouldBeRefresh = shouldBeRefresh;
				}
			} else {
				this.shouldBeRefresh = shouldBeRefresh;
			}
		} else {
			this.shouldBeRefresh = shouldBeRefresh;
		}
	}
	
	public void reconnectChat() {
		for (int i = 0; i < this.size(); i++) {
			CMChatList.getInstance().reconnectGroupChat(getItem(i));
		}
	}

	public List<TGroupInfoItem> getGroupList(String tmp) {

		List<TGroupInfoItem> gList = new ArrayList<TGroupInfoItem>();
		int count = this.size();
		for (int i = 0; i < count; i++) {
			TGroupInfoItem item = this.getItem(i);
			// A null or empty query returns an empty list, not every group. The query is
			// lowercased, so "ZS" becomes "zs" and matches a group whose pinyin-initials string
			// contains "zs".
			if (tmp != null && !tmp.equals("")) {
				String piny = PinYinUtils.getPinYin(item.GetName());// 名字汉字转为小写拼音
				String firstPiny = PinYinUtils.getPinYinHeadChar(item.GetName());// 名字首字母转为小写拼音
				String thetmp = tmp.toLowerCase();
				if (item.GetName().toLowerCase().contains(thetmp) || piny.contains(thetmp)
						|| firstPiny.contains(thetmp)) {
					gList.add(item);
				}
			}
		}

		return gList;
	}
};
