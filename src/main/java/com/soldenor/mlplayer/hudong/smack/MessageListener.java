/*
 * Callback that receives each incoming message together with its chat.
 */
package com.soldenor.mlplayer.hudong.smack;

import org.jivesoftware.smack.packet.Message;

/**
 * 消息监听器
 */
public interface MessageListener {
	void processMessage(Chat chat, Message message);
}
