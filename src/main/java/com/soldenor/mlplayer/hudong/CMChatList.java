/*
 * Keeps the app's list of chat sessions, loading saved ones from the ORMLite chat table on a
 * background AsyncTask and passing changes to one listener on the main thread. One-to-one chats
 * live in mList, while group chats fetched outside it are cached in groupMap by room ID until add
 * moves them into the list. Most changes post message 2 to mHandler, which re-sorts mList by
 * latest message time and calls onMessageChanged; the load task posts message 3 for onLoaded. When
 * the current user or an incoming peer lacks a server id, a contacts request is sent and mStatus
 * records what to do once it finishes.
 */
package com.soldenor.mlplayer.hudong;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.soldenor.mlplayer.business.CMContacts;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.hudong.smack.Chat;
import com.soldenor.mlplayer.hudong.smack.ChatManagerListener;
import com.soldenor.mlplayer.utils.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;

public class CMChatList implements CMChat.IMChatListener {

	/**
	 * Single shared instance, created on the first call to getInstance.
	 */
	private static CMChatList pTHIS = null;
	/**
	 * Close sets this to null, and MyTask fetches the instance again before using it.
	 */
	private XmppConnection mConnection = XmppConnection.getInstance();

	/**
	 * 加入群聊记录
	 * 
	 * @param roomInItem
	 */
	public void addGroupChat(TGroupInfoItem roomInItem) {

		// A room already in mList only gets its portrait updated. Otherwise the groupMap entry is
		// used, or a chat is created, loaded and cached under the group's ID.
		for (CMChat chat : mList) {
			if (roomInItem.GetJID().equals(chat.to.jid)) {

				CMChat _chat = chat;
				_chat.to.portrait = roomInItem.GetIconUrl();

				return;
			}
		}

		// mList is matched by JID, but groupMap is keyed by the group's ID, so both lookups are
		// needed to find an existing chat.
		CMChat _chat = groupMap.get(roomInItem.GetID());
		if (_chat == null) {
			_chat = CMChatList.getInstance().getOrCreateChat(new RoomInfoWrap(roomInItem));
			_chat.Load();
			groupMap.put(roomInItem.GetID(), _chat);
		}

		CMChat chat = _chat;
		chat.to.portrait = roomInItem.GetIconUrl();
	}

	/**
	 * 群聊重连
	 * 
	 * @param roomInItem
	 */
	public void reconnectGroupChat(TGroupInfoItem roomInItem) {

		// A found chat is closed with reconnect and then loaded again, whether it sits in mList or
		// groupMap. A chat created here is only loaded once.
		for (CMChat chat : mList) {
			if (roomInItem.GetJID().equals(chat.to.jid)) {

				CMChat _chat = chat;
				_chat.CloseWithReconnect(true);// 重新连接群聊
				_chat.Load();

				return;
			}
		}

		CMChat _chat = groupMap.get(roomInItem.GetID());
		if (_chat == null) {
			_chat = CMChatList.getInstance().getOrCreateChat(new RoomInfoWrap(roomInItem));
			_chat.Load();
			groupMap.put(roomInItem.GetID(), _chat);
		} else {
			_chat.CloseWithReconnect(true);// 重新连接群聊
			_chat.Load();
		}
	}

	private CMChatList() {
	}

	public static CMChatList getInstance() {
		if (pTHIS == null) {
			pTHIS = new CMChatList();
		}
		return pTHIS;
	}

	public interface IMChatListListener {
		void onLoaded(int status);

		void onMessageChanged(int status);
	}

	/**
	 * 查找群聊，如果还没有 则创建
	 * 
	 * @param roomInfowra
	 * @return
	 */
	public CMChat getGroupChat(RoomInfoWrap roomInfowra) {

		// Same two-step lookup as addGroupChat: first by room JID in mList, then by room ID in
		// groupMap. A chat created here is loaded and cached before it is returned.
		for (CMChat chat : mList) {
			if (roomInfowra.getRoom().equals(chat.to.jid)) {
				return chat;
			}
		}

		CMChat _chat = groupMap.get(roomInfowra.getRoomID());
		if (_chat == null) {
			_chat = CMChatList.getInstance().getOrCreateChat(roomInfowra);
			_chat.Load();
			groupMap.put(roomInfowra.getRoomID(), _chat);
		}

		return _chat;
	}

	public CMChat getOrCreateChat(String jid) {

		synchronized (this) {
			// The normalized form is compared with to.jid, while the raw jid is what goes to
			// getOrCreateFromDB.
			String sJID = CMUser.JIDNormalize(jid);

			for (CMChat chat : mList) {
				if (sJID.equals(chat.to.jid)) {
					return chat;
				}
			}

			CMChat chat = CMChat.getOrCreateFromDB(jid);
			if (chat != null) {
				chat.addChatListener(this);
				// Group chats are returned but kept out of mList; the group methods above cache
				// them in groupMap instead.
				if (!chat.isGroupChat()) {
					mList.add(chat);
				}
			}

			// Reached whenever the search misses, so a refresh is posted even when
			// getOrCreateFromDB returns null.
			Message m = mHandler.obtainMessage(2, 0, 0);
			mHandler.sendMessage(m);
			return chat;
		}
	}

	public CMChat getOrCreateChat(CMUser user) {

		synchronized (this) {
			for (CMChat chat : mList) {
				if (user.jid.equals(chat.to.jid)) {

					// When the chat already exists, the user record is still passed to
					// getOrCreateFromDB and its result is ignored.
					CMUser.getOrCreateFromDB(user);

					return chat;
				}
			}

			CMChat chat = CMChat.getOrCreateFromDB(user);
			if (chat != null) {
				chat.addChatListener(this);
				if (!chat.isGroupChat()) {
					mList.add(chat);
				}
			}

			Message m = mHandler.obtainMessage(2, 0, 0);
			mHandler.sendMessage(m);
			return chat;
		}
	}

	/**
	 * This overload never stores the chat in mList or groupMap; callers such as getGroupChat do
	 * the caching.
	 */
	public CMChat getOrCreateChat(RoomInfoWrap roominfo) {

		synchronized (this) {

			for (CMChat chat : mList) {
				if (roominfo.getRoom().equals(chat.to.jid)) {
					return chat;
				}
			}

			CMChat _chat = groupMap.get(roominfo.getRoomID());
			if (_chat != null)
				return _chat;

			CMChat chat = CMChat.getOrCreateFromDB(roominfo);
			if (chat != null) {
				chat.addChatListener(this);
			}

			Message m = mHandler.obtainMessage(2, 0, 0);
			mHandler.sendMessage(m);
			return chat;
		}
	}

	public synchronized void add(CMChat chat) {
		for (CMChat achat : mList) {
			if (achat.to.jid.equals(chat.to.jid)) {
				return;
			}
		}

		// The groupMap entry under to.id is dropped, so the chat moves from the group cache into
		// the list rather than sitting in both.
		CMChat bchat = groupMap.get(chat.to.id);
		if (bchat != null) {
			groupMap.remove(chat.to.id);
		}

		mList.add(chat);

		Message m = mHandler.obtainMessage(2, 0, 0);
		mHandler.sendMessage(m);
	}

	/**
	 * Clears the chat's message collection before its row is deleted, then closes it with no leave
	 * type. A SQLException returns false.
	 */
	public synchronized boolean remove(int location) {

		if (location >= mList.size()) {
			return false;
		}

		CMChat chat = mList.remove(location);
		if (chat != null) {
			try {
				Dao<CMChat, Integer> chatdao = XmppConnection.getInstance().getHelper().getChatDao();
				if (chat.messages != null) {
					chat.messages.clear();
				}
				chatdao.delete(chat);
				chat.Close(null);
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}

			Message m = mHandler.obtainMessage(2, 0, 0);
			mHandler.sendMessage(m);
			return true;
		}

		return false;
	}

	/**
	 * Finds the chat by equals and delegates to the index version, so removal always goes through
	 * the same delete-and-close steps.
	 */
	public synchronized boolean remove(CMChat chat) {

		int count = mList.size();
		for (int i = 0; i < count; i++) {

			CMChat c = mList.get(i);
			if (c.equals(chat)) {
				return remove(i);
			}
		}

		return false;
	}

	public synchronized boolean removeGroupChar(String roomID, CMChat.MsgType type) {

		CMChat chat = null;
		// The search stops at the first match, so removing inside the loop is fine. If the room is
		// not in mList, the cached groupMap entry is used and taken out of the map.
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).isGroupChat() && mList.get(i).to.id.equals(roomID)) {
				chat = mList.get(i);
				mList.remove(i);
				break;
			}
		}

		if (chat == null) {
			chat = groupMap.remove(roomID);
		}
		if (chat != null) {
			try {
				Dao<CMChat, Integer> chatdao = XmppConnection.getInstance().getHelper().getChatDao();
				if (chat.messages != null) {
					chat.messages.clear();
				}
				chatdao.delete(chat);
				// Unlike remove(int), the caller's message type is passed on to Close.
				chat.Close(type);
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}

			Message m = mHandler.obtainMessage(2, 0, 0);
			mHandler.sendMessage(m);
			return true;
		}

		return false;
	}

	private IMChatListListener m_pListener1 = null;

	/**
	 * Group chats created by the room methods but not yet in mList, keyed by room ID.
	 */
	private Map<String, CMChat> groupMap = new HashMap<String, CMChat>();

	/*
	 * 列表当前管理的Item
	 */
	List<CMChat> mList = new CopyOnWriteArrayList<CMChat>();

	private MyTask mTask = null;
	private boolean mLoaded = false;
	/**
	 * Reads the saved chats of the current user on a worker thread, and on the main thread
	 * replaces mList with them.
	 */
	class MyTask extends AsyncTask<Void, Void, List<CMChat>> {

		@Override
		protected List<CMChat> doInBackground(Void... params) {
			List<CMChat> chats = null;
			if (mConnection == null) {
				mConnection = XmppConnection.getInstance();
			}
			// mCreateListener is handed to the connection so chats opened by peers reach
			// chatCreated.
			XMPPConnection connection = mConnection.getConnection(mCreateListener);
			if (connection == null) {
				isConnected = false;
				LogUtils.d("CMChatList", "reConnection()--> openConnection error");
			} else {
				isConnected = true;
				String me = XmppConnection.getInstance().getMe();
				CMUser userme = CMUser.getOrCreateFromDB(me);
				// Without a stored id for the current user, a contacts request is sent. mStatus 1
				// makes its completion call Load again, and returning null makes onPostExecute
				// report arg1 -1.
				if (userme == null || (userme.id == null) || (userme.id.length() == 0)) {
					if (mContacts.RequestByJid(me)) {
						mStatus = 1;
					}
					return null;
				}

				try {
					Dao<CMChat, Integer> dao = XmppConnection.getInstance().getHelper().getChatDao();

					QueryBuilder<CMChat, Integer> queryBuilder = dao.queryBuilder();
					queryBuilder.where().eq("me_id", userme);

					PreparedQuery<CMChat> pq = queryBuilder.prepare();

					chats = dao.query(pq);
					List<CMChat> delChats = new ArrayList<CMChat>();
					for (CMChat chat : chats) {
						if (chat.isAdminChat()) {
							CMAdminMessageList.getInstance().setChat(chat);
						}
						chat.addChatListener(CMChatList.this);

						chat.messages.refreshCollection();
						// Chats with no messages and no prepared draft are left out of the result
						// but are not deleted from the database.
						if (chat.messages.size() <= 0 && (chat.preparedMsg == null || chat.preparedMsg.equals(""))) {

							delChats.add(chat);
							continue;
						}

						chat.Load();
					}
					chats.removeAll(delChats);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			return chats;
		}

		/**
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(List<CMChat> result) {

			super.onPostExecute(result);
			// mLoaded follows whether the connection opened and the chats were read, so a failed
			// attempt lets Load be called again.
			if (isConnected && result != null) {
				mLoaded = true;
			} else {
				mLoaded = false;
			}

			// The old chats are closed with BeLeave before the list is swapped. Message 3 carries
			// arg1 0 on success and -1 when nothing was read.
			if (result != null) {

				int count = mList.size();
				for (int i = 0; i < count; i++) {

					CMChat c = mList.get(i);
					c.Close(CMChat.MsgType.BeLeave);
				}

				mList.clear();
				mList.addAll(result);

				Message m = mHandler.obtainMessage(3, 0, 0);
				mHandler.sendMessage(m);
			} else {

				Message m = mHandler.obtainMessage(3, -1, 0);
				mHandler.sendMessage(m);
			}
		}

	}

	/**
	 * Returns false if a load already succeeded or a task is still set. mTask is reset to null
	 * only in mHandler, and only when a listener is registered.
	 */
	public boolean Load() {
		if (mLoaded) {
			return false;
		}

		if (mTask != null) {
			return false;
		}

		mTask = (MyTask) new MyTask().execute((Void) null);
		return true;
	}

	/**
	 * Clears both collections without calling Close on the chats they held.
	 */
	public void Close() {

		mLoaded = false;
		mConnection = null;
		mList.clear();

		groupMap.clear();
	}

	/**
	 * Adds up the count field of every chat in mList; chats held only in groupMap are not counted.
	 */
	public int getUnreadCount() {
		int count = 0;
		if (mList != null) {
			for (int i = 0; i < mList.size(); i++) {
				count += mList.get(i).count;
			}
		}
		return count;
	}

	/**
	 * For each chat whose peer has the user's JID, re-reads the chat row and its peer row so
	 * fields changed in the database show up.
	 */
	private void UpdateUser(CMUser user) {
		for (CMChat chat : mList) {
			if (chat.to.jid.equals(user.jid)) {

				try {
					Dao<CMChat, Integer> dao = XmppConnection.getInstance().getHelper().getChatDao();
					dao.refresh(chat);

					Dao<CMUser, String> uDao = XmppConnection.getInstance().getHelper().getUserDao();
					uDao.refresh(chat.to);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void SetListener(IMChatListListener pListener) {
		m_pListener1 = pListener;
	}

	public int GetItemCount() {
		return mList.size();
	}

	public CMChat GetItem(int nIndex) {
		return mList.get(nIndex);
	}

	/**
	 * No paging: the list is always complete, so IsEnd is always true and RequestMore always
	 * false.
	 */
	public boolean IsEnd() {
		return true;
	}

	public boolean RequestMore() {
		return false;
	}

	/**
	 * True after a successful load, not while the task is running.
	 */
	public boolean IsRunning() {
		return mLoaded;
	}

	/**
	 * Cancels the pending task but leaves mTask set.
	 */
	public void Cancel() {
		if (mTask != null) {
			if (!mTask.isCancelled())
				mTask.cancel(true);
		}
	}

	public void process(ShareCourse mCrouse){
		
	}

	/**
	 * Chat callbacks only post message 2, so sorting and listener calls happen on the main thread.
	 */
	@Override
	public void onChatLoaded() {

		Message m = mHandler.obtainMessage(2, 0, 0);
		mHandler.sendMessage(m);

	}

	@Override
	public void onMessageChanged(CMChat.MsgType type, List<CMMessage> msgs) {

		Message m = mHandler.obtainMessage(2, 0, 0);
		mHandler.sendMessage(m);

	}

	/**
	 * On Result 0, the first contact item is stored as a user and the matching chats are
	 * refreshed. mStatus 1 clears mLoaded and reloads, mStatus 2 posts a refresh, and mStatus
	 * returns to 0 whatever the result.
	 */
	private CMContacts mContacts = new CMContacts(new IMCommon.IMUpdateDataListener() {

		@Override
		public void OnUpdateDataProgress(int nPercent) {
		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			if (Result == 0) {
				TContactsItem item = mContacts.get(0);
				CMUser user = null;
				if (item != null) {

					user = CMUser.getOrCreateFromDB(item);

					UpdateUser(user);
				}

				if (mStatus == 1) {
					mLoaded = false;
					CMChatList.this.Load();
				} else if (mStatus == 2) {
					Message m = mHandler.obtainMessage(2, 0, 0);
					mHandler.sendMessage(m);
				}
			}
			mStatus = 0;
		}
	});
	/**
	 * 0 means no pending lookup, 1 an own-user lookup started by MyTask, 2 a peer lookup started
	 * by chatCreated.
	 */
	private int mStatus = 0;
	public 	 boolean isConnected = false;

	/**
	 * Handles only chats opened by the remote side; chats created here come through
	 * getOrCreateChat.
	 */
	private ChatManagerListener mCreateListener = new ChatManagerListener() {

		@Override
		public void chatCreated(Chat chat, boolean createdLocally) {

			if (!createdLocally) {

				CMChat newchat = null;
				String id = CMUser.JIDNormalize(chat.getParticipant());

				synchronized (this) {

					for (CMChat achat : mList) {
						if (id.equals(achat.to.jid)) {
							newchat = achat;
							break;
						}
					}

					if (newchat == null) {

						newchat = CMChat.createFromDB(chat);
						newchat.addChatListener(CMChatList.this);
						mList.add(newchat);

						// A chat with the configured XMPP manager is also handed to the admin
						// message list.
						if (id.equals(CMSettings.GetInstance().GetXMPPManager())) {
							CMAdminMessageList.getInstance().setChat(newchat);
						}
					}
				}

				if (!newchat.isLoaded())
					newchat.Load();

				// A peer without an id triggers a contacts request, and mStatus 2 delays the
				// refresh until it finishes; otherwise the refresh is posted at once.
				if (newchat.to.id == null || newchat.to.id.length() == 0) {
					if (mContacts.RequestByJid(newchat.to.jid)) {
						mStatus = 2;
					}
				} else {
					Message m = mHandler.obtainMessage(2, 0, 0);
					mHandler.sendMessage(m);
				}

			}

		}
	};

	/**
	 * Writes the current user's row only when that user has an id and the new image differs from
	 * the stored portrait.
	 */
	public void updateMeIcon(String headImg) {
		String me = XmppConnection.getInstance().getMe();
		final CMUser userme = CMUser.getOrCreateFromDB(me);

		if (userme != null && (userme.id != null) && (userme.id.length() != 0)) {

			if (!userme.portrait.equals(headImg)) {

				userme.portrait = headImg;
				try {
					Dao<CMUser, String> dao = XmppConnection.getInstance().getHelper().getUserDao();
					dao.update(userme);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Orders chats by their last message, newest first, with chats that have no messages last.
	 * Example: last timestamps 200 for lhs and 100 for rhs give lhs.after(rhs), so -1 and lhs
	 * sorts first.
	 */
	private class ComparatorChat implements Comparator<CMChat> {

		@Override
		public int compare(CMChat lhs, CMChat rhs) {
			int result = -1;
			CMMessage lm = null;
			CMMessage rm = null;
			if (lhs.GetItemCount() > 0) {
				lm = lhs.GetItem(lhs.GetItemCount() - 1);
			}

			if (rhs.GetItemCount() > 0) {
				rm = rhs.GetItem(rhs.GetItemCount() - 1);
			}
			if (lm == null || rm == null) {
				// 没有消息的会话排在后面
				if (lm == null && rm == null) {
					result = 0;
				} else if (lm == null) {
					result = 1;
				} else {
					result = -1;
				}
			} else {
				if (lm.timestamp.after(rm.timestamp)) {
					result = -1;
				} else if (lm.timestamp.before(rm.timestamp)) {
					result = 1;
				} else {
					result = 0;
				}
			}
			return result;
		}

	}
	/**
	 * Bound to the main looper, so the listener is always called on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				if (m_pListener1 != null) {
					mTask = null;
					synchronized (CMChatList.this) {
						// Sorts a copy and writes it back while holding the CMChatList lock, so
						// the synchronized methods cannot add a chat during the swap.
						List<CMChat> sorted = new ArrayList<CMChat>(mList);
						Collections.sort(sorted, new ComparatorChat());
						mList.clear();
						mList.addAll(sorted);
					}
					m_pListener1.onMessageChanged(msg.arg1);
				}

				break;
			case 3:
				if (m_pListener1 != null) {
					mTask = null;
					m_pListener1.onLoaded(msg.arg1);
				}
				break;
			default:
				break;
			}
		}

	};

}
