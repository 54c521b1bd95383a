/*
 * Callback told of each new chat and whether it was created locally.
 */
package com.soldenor.mlplayer.hudong.smack;

/**
 * 消息管理员监听器
 */
public interface ChatManagerListener {
	void chatCreated(Chat chat, boolean createdLocally);
}
