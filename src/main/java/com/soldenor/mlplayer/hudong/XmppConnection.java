/*
 * Keeps the one XMPP session of the app. Every caller goes through the synchronized getConnection,
 * which reuses the session only while it is connected and authenticated. Otherwise it closes the
 * session and logs in again with whatever the settings hold at that moment. A successful open also
 * refreshes the list of MUC services. joinMultiUserChat builds on getConnection, and
 * closeConnection clears the session so the next call starts over.
 */
package com.soldenor.mlplayer.hudong;

import android.util.Log;

import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.hudong.db.DatabaseHelper;
import com.soldenor.mlplayer.hudong.smack.ChatManager;
import com.soldenor.mlplayer.hudong.smack.ChatManagerListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * XMPP连接, 单例: 按CMSettings中的XMPP服务器、账号、密码连接, 加入群聊, 并持有本模块的数据库
 * 
 * The server is CMSettings' GetXMPPHostname ("host" or "host:port", port 5222 when left out), the
 * account GetXMPPJid ("name@domain") with GetXMPPPwd, the admin who sends group notices
 * GetXMPPManager. The connection is opened on first use from a worker thread and kept until
 * closeConnection (logout, switch user, exit).
 */
public class XmppConnection {
	private static final String TAG = "XmppConnection";

	private static final int DEFAULT_PORT = 5222;

	// Resource of this app's session
	private static final String RESOURCE = "mlplayer";

	/**
	 * Created lazily under the class lock in getInstance; it stays for the life of the process.
	 */
	private static XmppConnection pTHIS = null;

	/**
	 * Set only after login succeeds, and cleared by closeConnection, so a non-null value was
	 * authenticated at least once.
	 */
	private XMPPTCPConnection mConnection = null;

	/**
	 * Set from outside with setHelper; it is null until then and is not tied to the connection's
	 * life.
	 */
	private DatabaseHelper mHelper = null;

	/**
	 * MUC service names last found on the server. They stay known after the connection closes, so
	 * stored group chats are still told apart from people when offline.
	 */
	private volatile List<String> mMUCServices = Collections.emptyList();

	public static synchronized XmppConnection getInstance() {
		if (pTHIS == null) {
			pTHIS = new XmppConnection();
		}
		return pTHIS;
	}

	/**
	 * The extension providers are registered once, when the singleton is built, before any
	 * connection can receive packets.
	 */
	private XmppConnection() {
		// The app's own message extensions, so incoming packets are parsed into these classes
		ProviderManager.addExtensionProvider(CMUser.ELEMENT_NAME, CMUser.NAME_SPACE, new CMUser.Provider());
		ProviderManager.addExtensionProvider(AdminMessage.ELEMENT_NAME, AdminMessage.NAME_SPACE, new AdminMessage.Provider());
		ProviderManager.addExtensionProvider(ShareCourse.ELEMENT_NAME, ShareCourse.NAME_SPACE, new ShareCourse.Provider());
		ProviderManager.addExtensionProvider(SendPhoto.ELEMENT_NAME, SendPhoto.NAME_SPACE, new SendPhoto.Provider());
		ProviderManager.addExtensionProvider(ShareQuestion.ELEMENT_NAME, ShareQuestion.NAME_SPACE, new ShareQuestion.Provider());
	}

	public void setHelper(DatabaseHelper helper) {
		mHelper = helper;
	}

	public DatabaseHelper getHelper() {
		return mHelper;
	}

	/**
	 * The own bare address, from the settings. A jid without domain gets the server's host name.
	 * Empty when no account is set.
	 */
	public String getMe() {
		String jid = CMSettings.GetInstance().GetXMPPJid();
		if (jid == null || jid.length() == 0) {
			return "";
		}
		// A resource is dropped, and a missing domain is filled from the server setting. For
		// example, jid "user" with hostname "host:5223" gives "user@host".
		jid = StringUtils.parseBareAddress(jid);
		if (jid.indexOf('@') < 0) {
			String host = getHost();
			if (host != null && host.length() > 0) {
				jid = jid + "@" + host;
			}
		}
		return jid;
	}

	/**
	 * The address of the admin account that sends group notices; empty when none is set.
	 */
	public String getAdmin() {
		String admin = CMSettings.GetInstance().GetXMPPManager();
		return admin == null ? "" : admin;
	}

	public List<String> getMUCService() {
		return mMUCServices;
	}

	/**
	 * The logged-in connection, opened if needed. Null when the server cannot be reached or the
	 * login fails. Blocks, so it is called from worker threads.
	 */
	public synchronized XMPPConnection getConnection() {
		return getConnection(null);
	}

	/**
	 * Like getConnection(), and listener hears of every chat opened on the connection. On a new
	 * connection the listener is added before logging in, so chats started by messages that waited
	 * on the server while offline reach it too.
	 */
	public synchronized XMPPConnection getConnection(ChatManagerListener listener) {
		// Adding a listener that is already registered does nothing, because the manager keeps its
		// listeners in a set.
		if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated()) {
			if (listener != null) {
				ChatManager.getInstanceFor(mConnection).addChatListener(listener);
			}
			return mConnection;
		}

		// Also disconnects a session that is still connected but not authenticated, so it does not
		// linger.
		closeConnection();
		return openConnection(listener);
	}

	private XMPPConnection openConnection(ChatManagerListener listener) {
		String host = getHost();
		String me = getMe();
		// Returns null without touching the network when no server or account is configured;
		// mConnection stays null after the close above.
		if (host == null || host.length() == 0 || me.length() == 0) {
			Log.w(TAG, "no XMPP server or account in the settings");
			return null;
		}
		String password = CMSettings.GetInstance().GetXMPPPwd();

		// The service name is the domain of the own address, which can differ from the host that
		// is dialled.
		ConnectionConfiguration config = new ConnectionConfiguration(host, getPort(),
				StringUtils.parseServer(me));
		// Reconnecting is left to getConnection, which the chat list and chats call when they load,
		// so a dropped session is never restored twice under the same resource.
		config.setReconnectionAllowed(false);
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		// The chats read the sender of what they sent back from the message itself
		connection.setFromMode(XMPPConnection.FromMode.UNCHANGED);
		try {
			connection.connect();
			ChatManager manager = ChatManager.getInstanceFor(connection);
			if (listener != null) {
				manager.addChatListener(listener);
			}
			connection.login(StringUtils.parseName(me), password == null ? "" : password, RESOURCE);
		} catch (Exception e) {
			Log.e(TAG, "XMPP login of " + me + " at " + host + " failed: " + e);
			// A half-open connection, connected but failed in login, is closed so it does not hold
			// a socket.
			if (connection.isConnected()) {
				try {
					connection.disconnect();
				} catch (SmackException.NotConnectedException e1) {
				}
			}
			return null;
		}
		mConnection = connection;

		// A failed discovery keeps the previous service list and still returns the logged-in
		// connection.
		try {
			Collection<String> services = MultiUserChat.getServiceNames(connection);
			// The list is replaced as a whole, so readers never see it half filled
			mMUCServices = Collections.unmodifiableList(new ArrayList<String>(services));
		} catch (Exception e) {
			Log.e(TAG, "MUC service discovery failed: " + e);
		}
		return connection;
	}

	/**
	 * Joins the room as nick (the own address, which CMChat uses to tell its own messages), with
	 * the room's password if any, asking for the history since the given time. Null when there is
	 * no connection or the room refuses.
	 */
	public MultiUserChat joinMultiUserChat(String nick, String roomJid, String pwd, Date since) {
		// Goes through getConnection, so joining can trigger a full reconnect and login and blocks
		// like it.
		XMPPConnection connection = getConnection();
		if (connection == null) {
			return null;
		}

		MultiUserChat muc = new MultiUserChat(connection, roomJid);
		// Without a since time the history request is left at the library default.
		DiscussionHistory history = new DiscussionHistory();
		if (since != null) {
			history.setSince(since);
		}
		try {
			// An empty password is passed as null, so rooms without a password are joined without
			// one.
			muc.join(nick, (pwd == null || pwd.length() == 0) ? null : pwd, history,
					SmackConfiguration.getDefaultPacketReplyTimeout());
		} catch (XMPPException e) {
			Log.e(TAG, "join " + roomJid + " failed: " + e);
			return null;
		} catch (SmackException e) {
			Log.e(TAG, "join " + roomJid + " failed: " + e);
			return null;
		}
		return muc;
	}

	/**
	 * Logs out and drops the connection; the next getConnection opens a new one with the settings
	 * of then.
	 */
	public synchronized void closeConnection() {
		// Disconnect failures are ignored, because the goal is only to drop the reference.
		if (mConnection != null) {
			try {
				mConnection.disconnect();
			} catch (SmackException.NotConnectedException e) {
			}
			mConnection = null;
		}
	}

	// Host part of the server setting
	private String getHost() {
		// Everything before the last colon. "host:5223" gives "host", and "host" stays "host".
		String hostname = CMSettings.GetInstance().GetXMPPHostname();
		if (hostname == null) {
			return null;
		}
		hostname = hostname.trim();
		int colon = hostname.lastIndexOf(':');
		return colon >= 0 ? hostname.substring(0, colon) : hostname;
	}

	// Port of the server setting
	private int getPort() {
		// Uses the same last-colon split as getHost. "host:5223" gives 5223; "host", "host:" and
		// "host:abc" all give 5222.
		String hostname = CMSettings.GetInstance().GetXMPPHostname();
		if (hostname != null) {
			hostname = hostname.trim();
			int colon = hostname.lastIndexOf(':');
			if (colon >= 0) {
				try {
					return Integer.parseInt(hostname.substring(colon + 1));
				} catch (NumberFormatException e) {
				}
			}
		}
		return DEFAULT_PORT;
	}
}
