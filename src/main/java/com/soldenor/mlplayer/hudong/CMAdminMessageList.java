/*
 * Singleton that wraps the admin CMChat, forwarding item queries to it and relaying its callbacks
 * to the main thread. Load or setChat must run before the query methods, which read mChat without
 * a null check. Chat events pass through mHandler: load completion reaches the single update
 * listener, and each added message is dispatched by its admin number to the matching typed
 * listener. A 201 message also starts a group entry. Static helpers turn a message into display
 * text and apply its effects to the chat list and the group list.
 */
package com.soldenor.mlplayer.hudong;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;

import java.util.List;

/**
 * 管理员发的消息, 最简单的消息列表
 * 
 */
public class CMAdminMessageList implements CMChat.IMChatListener{

	public interface IMInviteListener {
		public void onInvited(AdminMessage message);
	}

	public interface IMApplyListener {
		public void onApply(AdminMessage message);
	}

	/**
	 * 组建已建立
	 */
	public interface IMNotifyGroupCreated {
		public void onGroupCreated(AdminMessage message);
	}

	public interface IMNotifyApply {
		public void onApply(AdminMessage message);
	}

	/**
	 * 被踢出去群
	 */
	public interface IMNotifyKicked {
		public void onKicked(AdminMessage message);
	}

	private IMInviteListener mInviteListener = null; // 邀请加群消息回调
	private IMApplyListener mApplyListener = null; // 申请入群消息回调
	private IMNotifyGroupCreated mNotifyGroupCreated = null; // 组建已建立消息回调
	private IMNotifyApply mNotifyApply = null; // 管理员设置/取消消息回调
	private IMNotifyKicked mNotifyKicked = null; // 踢出去群消息回调
	
	private TGroupInfoItem mGroup;

	private   IMCommon.IMUpdateDataListener m_pListener1=null;

	/**
	 * Held in a static field and created on the first getInstance call; later calls return the
	 * same object.
	 */
	private static CMAdminMessageList pTHIS=null;
	
	private CMChat mChat = null;

	private CMAdminMessageList() {
	}

	public static CMAdminMessageList getInstance() {
		if (pTHIS==null){
			pTHIS= new CMAdminMessageList();
		}
		return pTHIS;
	}
	
	public boolean Load() {
		if (mChat == null) {
			// The chat is fetched or created in CMChatList for the admin account from
			// XmppConnection. Registering here routes its callbacks into onChatLoaded and
			// onMessageChanged.
			mChat = CMChatList.getInstance().getOrCreateChat(XmppConnection.getInstance().getAdmin());
			mChat.addChatListener(this);
		}
		return mChat.Load();
	}
	
	public void setChat(CMChat newchat) {
		// Close detaches this object from the old chat before switching, so the old chat stops
		// reporting here.
		if (mChat != null) {
			Close();
		}
		mChat = newchat;
		mChat.addChatListener(this);
	}
	
	public boolean isLoaded() {
		return (mChat == null) ? false : mChat.isLoaded();
	}
	
	public void Clear() {
		// Needs a chat: if neither Load nor setChat has run, mChat is null and this throws
		// NullPointerException.
		mChat.Clear();
	}

	public void Close() {
		if (mChat != null) {
			mChat.removeChatListener(this);
			mChat = null;
		}
	}
	
	public void setFlag(boolean flag) {
		mChat.setFlag(flag);
	}
	
	/** 邀请加群消息回调 */
	public void setInviteListener(IMInviteListener mInviteListener) {
		this.mInviteListener = mInviteListener;
	}

	/** 申请入群消息回调 */
	public void setApplyListener(IMApplyListener mApplyListener) {
		this.mApplyListener = mApplyListener;
	}
	
	/** 组建已建立消息回调 */
	public void setNotifyGroupCreated(IMNotifyGroupCreated mNotifyGroupCreated) {
		this.mNotifyGroupCreated = mNotifyGroupCreated;
	}
	
	/** 管理员设置/取消消息回调 */
	public void setNotifyApply(IMNotifyApply mNotifyApply) {
		this.mNotifyApply = mNotifyApply;
	}
	
	/** 踢出去群消息回调 */
	public void setNotifyKicked(IMNotifyKicked mNotifyKicked) {
		this.mNotifyKicked = mNotifyKicked;
	}
	
	/**
	 * Only one update listener is held; a new call replaces the previous one, and null detaches
	 * it.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener pListener){
		m_pListener1=pListener;
	}
	
	public int GetItemCount() {
		return mChat.GetItemCount();
	}
	
	public AdminMessage GetItem(int nIndex) {
		return mChat.GetItem(nIndex).admin;
	}
	
	public CMMessage GetItemMsg(int nIndex) {
		return mChat.GetItem(nIndex);
	}
	
	public boolean IsEnd() {
		return mChat.IsEnd();
	}
	
	public boolean RequestMore() {
		return mChat.RequestMore();
	}
	
	public void Cancel() {
		mChat.Cancel();
	}
	
	/**
	 * Bound to the main looper, so every listener runs on the UI thread whatever thread the chat
	 * reports from. The what field is 0 for load completion and otherwise the admin message
	 * number.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 载入完成
				if (m_pListener1 != null)
					m_pListener1.OnUpdateDataFinish(0);
				break;
			case 100: {// 邀请入群
				AdminMessage am = (AdminMessage) msg.obj;
				if (null != mInviteListener)
					mInviteListener.onInvited(am);
				break;
			}
			case 101: {// 申请入群
				AdminMessage am = (AdminMessage) msg.obj;
				if (null != mApplyListener)
					mApplyListener.onApply(am);
				break;
			}
			case 200: {// 群组已建立
				AdminMessage am = (AdminMessage) msg.obj;
				if (null != mNotifyGroupCreated)
					mNotifyGroupCreated.onGroupCreated(am);
				break;
			}
			case 201:// 申请入群通过
			case 202: { // 申请入群拒绝
				AdminMessage am = (AdminMessage) msg.obj;
				// Only 201 enters the group, using the message's key; a 202 message is read and
				// then dropped. mGroup is created once and reused with a new ID each time.
				if (am.no == 201) {
					if (mGroup == null) {
						mGroup = new TGroupInfoItem();
					}
					mGroup.SetID(am.roomid);
					if (mGroup.RequestEnterGroup(am.key)) {
					}
				}
				break;
			}
			case 203: { // 群踢出去
				AdminMessage am = (AdminMessage) msg.obj;
				if (null != mNotifyKicked)
					mNotifyKicked.onKicked(am);
				break;
			}
			// There is no break here, so 204 falls through to 206 and both reach mNotifyApply.
			case 204: { // 主管员已设置
			}
			case 206: { // 取消主管员通知
				AdminMessage am = (AdminMessage) msg.obj;
				if (null != mNotifyApply)
					mNotifyApply.onApply(am);
				break;
			}
			default:
				break;
			}
		}
	};

	/** 聊天记录载入完成 */
	@Override
	public void onChatLoaded() {
		Message m = mHandler.obtainMessage(0);
		mHandler.sendMessage(m);
	}
	
	@Override
	public void onMessageChanged(CMChat.MsgType type, List<CMMessage> messages) {
		// Only added messages are relayed, as one handler message each; other change types are
		// ignored.
		if (type == CMChat.MsgType.Add) {
			for(CMMessage msg : messages) {
				Message m = mHandler.obtainMessage(msg.admin.no,msg.admin);
				mHandler.sendMessage(m);
			}
		}
	}

	/**
	 * 获取消息内容
	 */
	public static String getMessageContent(AdminMessage message, Context cxt) {
		String str = null;
		// Names are HTML-escaped because the fragment renders the result with Html.fromHtml. A
		// null name stays null, and String.format prints it as "null".
		String fromname = htmlEncode(message.fromname);
		String roomname = htmlEncode(message.roomname);
		// For numbers not listed here, such as 0, str stays null.
		switch (message.no) {
			case 100:
				str = String.format(cxt.getString(R.string.group_invite), fromname, roomname);
				break;
			case 101:
				str = String.format(cxt.getString(R.string.group_apply), fromname, roomname);
				break;
			case 200:
				str = String.format(cxt.getString(R.string.group_created), roomname);
				break;
			case 201:
				str = String.format(cxt.getString(R.string.group_join), roomname);
				break;
			case 202:
				str = String.format(cxt.getString(R.string.group_join_fail), roomname);
				break;
			case 203:
				str = String.format(cxt.getString(R.string.group_kickgroup), roomname);
				break;
			case 204:
				str = String.format(cxt.getString(R.string.group_setadmin), roomname);
				break;
			case 205:
				str = String.format(cxt.getString(R.string.group_exit), fromname, roomname);
				break;
			case 206:
				str = String.format(cxt.getString(R.string.group_canceladmin), roomname);
				break;
			case 207:
				str = String.format(cxt.getString(R.string.group_dissolve), roomname);
				break;
		}
		return str;
	}

	private static String htmlEncode(String s) {
		// A null string passes through unchanged instead of being escaped.
		return s == null ? null : TextUtils.htmlEncode(s);
	}


	/**
	 * 回调管理员消息
	 */
	public static void callbackAdminMsg(AdminMessage message) {
		// For 200 and 201, a chat for the room is fetched or created. For 203 and 207, the room's
		// chat is removed with a different MsgType each. Numbers 201, 203 and 207 also flag the
		// group list for refresh, and any other number does nothing.
		if(message != null) {
			switch(message.no) {
			case 200:
				CMChat.getOrCreateFromDB(message.roomjid, message.roomid, message.roomname, null);
				break;
			case 201:
				CMChat.getOrCreateFromDB(message.roomjid, message.roomid, message.roomname, null);
				CMMyGroup.getInstance().setShouldBeRefresh(true);
				break;
			case 203:
				CMChatList.getInstance().removeGroupChar(message.roomid, CMChat.MsgType.BeLeave);
				CMMyGroup.getInstance().setShouldBeRefresh(true);
				break;
			case 207:
				CMChatList.getInstance().removeGroupChar(message.roomid, CMChat.MsgType.NotExist);
				CMMyGroup.getInstance().setShouldBeRefresh(true);
				break;
			}
		}
	}

}
