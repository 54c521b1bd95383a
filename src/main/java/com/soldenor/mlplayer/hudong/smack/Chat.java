/*
 * Represents one conversation with a single participant. Outgoing text or messages are addressed
 * to that participant as chat type and handed to the owning ChatManager. Incoming messages reach
 * the chat through deliver, which passes each one to every registered listener. Identity rests on
 * the participant alone, so equals and hashCode treat two chats with the same participant as the
 * same chat.
 */
package com.soldenor.mlplayer.hudong.smack;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

/**
 * 聊天对话, 统一管理消息收发
 */
public class Chat {

	private ChatManager chatManager;
	/**
	 * 收消息监听器
	 */
	private final Set<MessageListener> listeners;
	private String participant;

	Chat(ChatManager chatManager, String participant, String threadID) {
		// A copy-on-write set keeps each listener once and lets deliver loop over a snapshot, so
		// listeners added or removed during delivery do not disturb the loop.
		listeners = new CopyOnWriteArraySet<MessageListener>();
		this.chatManager = chatManager;
		this.participant = participant;
	}

	/**
	 * 返回聊天参与方
	 */
	public String getParticipant() {
		return participant;
	}

	/**
	 * 发送消息
	 * 
	 * @param text 文字消息
	 * @throws NotConnectedException
	 */
	public void sendMessage(String text) throws XMPPException, SmackException.NotConnectedException {
		Message message = new Message(participant, Message.Type.chat);
		message.setBody(text);
		chatManager.sendMessage(this, message);
	}

	/**
	 * 发送消息，支持更多组合消息
	 * 
	 * @throws NotConnectedException
	 */
	public void sendMessage(Message message) throws SmackException.NotConnectedException {
		// Overwrites any recipient or type already set on the passed message before it is sent.
		message.setTo(participant);
		message.setType(Message.Type.chat);
		chatManager.sendMessage(this, message);
	}

	/**
	 * 添加消息监听器
	 */
	public void addMessageListener(MessageListener listener) {
		// Null listeners are ignored, so deliver never calls through a null entry.
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * 删除消息监听器
	 */
	public void removeMessageListener(MessageListener listener) {
		listeners.remove(listener);
	}

	/**
	 * 关闭Chat同时，清除所有监听器
	 */
	public void close() {
		chatManager.closeChat(this);
		listeners.clear();
	}
	
	/**
	 * 获取所有的消息监听器
	 */
	public Collection<MessageListener> getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }

	/**
	 * 创建收消息的收集器
	 */
	public PacketCollector createCollector() {
		return chatManager.createPacketCollector(this);
	}

	/**
	 * 所有监听器收消息
	 */
	void deliver(Message message) {
		for (MessageListener listener : listeners) {
			listener.processMessage(this, message);
		}
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("Chat [");
		buf.append("(participant=");
		buf.append(participant);
		buf.append(")");
		return buf.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the participant feeds the hash, matching equals; a participant of "a" (hash 97)
		// gives 31 * 1 + 97 = 128.
		result = prime * result + participant.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Chat ? participant.equals(((Chat) obj).getParticipant()) : false;
	}
}
