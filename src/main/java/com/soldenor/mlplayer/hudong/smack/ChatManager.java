/*
 * Routes single-chat messages of one XMPP connection to Chat objects. A packet listener filtered
 * by CHAT_FILTER looks up the chat by the sender's lowercased bare address. If none is found it
 * creates one, which notifies the ChatManagerListeners, and then it delivers the message. Chats
 * are created under the chats lock so that two messages cannot create duplicates. Sending and
 * packet collectors go through a weak reference to the connection and fail once it has been
 * collected.
 */
package com.soldenor.mlplayer.hudong.smack;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 会话管理员, 每个连接一个: 创建和关闭单聊, 收到的单聊消息交给对应的Chat
 * 
 * Chats are kept by participant (bare address, case ignored), the same key Chat uses for equality,
 * so one person has one chat whatever resource writes. A message from someone without an open
 * chat creates one, tells the ChatManagerListeners (createdLocally false), then is delivered.
 */
public class ChatManager {

	/**
	 * One manager per connection. A connection that is dropped takes its manager with it.
	 */
	private static final Map<XMPPConnection, ChatManager> INSTANCES = new WeakHashMap<XMPPConnection, ChatManager>();

	/**
	 * Single-chat messages: type chat or normal. Group chat, errors and headlines are not chats,
	 * and room traffic (private room messages, room invitations carry the muc#user element) is
	 * left to the room.
	 */
	private static final PacketFilter CHAT_FILTER = new PacketFilter() {

		@Override
		public boolean accept(Packet packet) {
			if (!(packet instanceof Message)) {
				return false;
			}
			Message message = (Message) packet;
			if (message.getFrom() == null) {
				return false;
			}
			if (message.getExtension("x", "http://jabber.org/protocol/muc#user") != null) {
				return false;
			}
			return message.getType() == Message.Type.chat || message.getType() == Message.Type.normal;
		}
	};

	/**
	 * Synchronized because WeakHashMap is not thread-safe, and because the check-then-put must not
	 * create two managers for one connection.
	 */
	public static synchronized ChatManager getInstanceFor(XMPPConnection connection) {
		ChatManager manager = INSTANCES.get(connection);
		if (manager == null) {
			manager = new ChatManager(connection);
			INSTANCES.put(connection, manager);
		}
		return manager;
	}

	// Weak, so the map entry above does not keep its own key alive
	private final WeakReference<XMPPConnection> connection;

	/**
	 * Concurrent map, so lookups from Smack's listener thread need no lock; the check-and-insert
	 * in createChat still takes the chats lock.
	 */
	private final Map<String, Chat> chats = new ConcurrentHashMap<String, Chat>();

	/**
	 * Copy-on-write, so listeners can be added while createChat iterates, and adding a listener
	 * twice keeps it once.
	 */
	private final Set<ChatManagerListener> chatManagerListeners = new CopyOnWriteArraySet<ChatManagerListener>();

	private ChatManager(XMPPConnection connection) {
		this.connection = new WeakReference<XMPPConnection>(connection);

		connection.addPacketListener(new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				// The cast holds because CHAT_FILTER accepts only Message packets.
				Message message = (Message) packet;
				// Runs on Smack's listener thread; the chat's listeners hand the message on
				// themselves.
				Chat chat = getUserChat(message.getFrom());
				if (chat == null) {
					chat = createChat(message.getFrom(), false);
				}
				chat.deliver(message);
			}
		}, CHAT_FILTER);
	}

	private static String chatKey(String jid) {
		// "User@Host/res" gives "user@host", so every resource and letter case of a participant
		// maps to one chat.
		return StringUtils.parseBareAddress(jid).toLowerCase();
	}

	private Chat getUserChat(String jid) {
		return chats.get(chatKey(jid));
	}

	/**
	 * Opens the chat with userJID and adds listener to it. A chat already open with that
	 * participant is reused, so the listener joins the ones it has.
	 */
	public Chat createChat(String userJID, MessageListener listener) {
		Chat chat = createChat(userJID, true);
		chat.addMessageListener(listener);
		return chat;
	}

	/**
	 * Listeners are told only when a chat is new; a reused chat returns at once. The notification
	 * runs outside the lock, so listener code cannot block other chat lookups.
	 */
	private Chat createChat(String userJID, boolean createdLocally) {
		Chat chat;
		synchronized (chats) {
			chat = getUserChat(userJID);
			if (chat != null) {
				return chat;
			}
			// The thread id is not kept by Chat; the participant is the bare address
			chat = new Chat(this, StringUtils.parseBareAddress(userJID), null);
			chats.put(chatKey(userJID), chat);
		}

		for (ChatManagerListener listener : chatManagerListeners) {
			listener.chatCreated(chat, createdLocally);
		}
		return chat;
	}

	/**
	 * Forgets the chat; a later message from its participant opens a new one.
	 */
	void closeChat(Chat chat) {
		synchronized (chats) {
			String key = chatKey(chat.getParticipant());
			// Only the same instance is removed, so closing a stale chat does not drop a newer
			// chat under the same key.
			if (chats.get(key) == chat) {
				chats.remove(key);
			}
		}
	}

	/**
	 * Listeners are told of every chat created after they are added, by either side.
	 */
	public void addChatListener(ChatManagerListener listener) {
		if (listener != null) {
			chatManagerListeners.add(listener);
		}
	}

	void sendMessage(Chat chat, Message message) throws SmackException.NotConnectedException {
		XMPPConnection conn = connection.get();
		// The connection can be collected once nothing else holds it; sending then fails as not
		// connected.
		if (conn == null) {
			throw new SmackException.NotConnectedException();
		}
		conn.sendPacket(message);
	}

	/**
	 * Collects the single-chat messages the participant sends from now on, from any resource.
	 */
	PacketCollector createPacketCollector(Chat chat) {
		XMPPConnection conn = connection.get();
		if (conn == null) {
			// Null when the connection has been collected, so callers must check the result.
			return null;
		}
		return conn.createPacketCollector(new AndFilter(CHAT_FILTER,
				FromMatchesFilter.createBare(chat.getParticipant())));
	}
}
