/*
 * Tracks connectivity from one broadcast to the next in mConnected, and marks the chat list
 * disconnected whenever the network drops. The chat list is reloaded only on a change from lost to
 * connected, and only when a session ID is present and the chat is still marked disconnected. It
 * is closed first and then loaded.
 */
package com.soldenor.mlplayer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.hudong.CMChatList;

/**
 * Watches connectivity (registered by CMMPlayer for the life of the process). When the network
 * comes back while a user is signed in and the chat connection had been lost, the chat list is
 * reloaded, which opens the XMPP connection again.
 */
public class NetWorkReceiver extends BroadcastReceiver {

	/**
	 * Starts as true, so the first connected broadcast after creation is not taken as the network
	 * coming back.
	 */
	private boolean mConnected = true;

	public NetWorkReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null service, or no active network, counts as lost.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		boolean connected = info != null && info.isConnected();
		LogUtils.d("NetWorkReceiver", "network " + (connected ? "connected" : "lost"));

		if (!connected) {
			mConnected = false;
			CMChatList.getInstance().isConnected = false;
			return;
		}
		boolean regained = !mConnected;
		mConnected = true;
		// Reconnects at most once per outage: from here on mConnected stays true until a lost
		// broadcast arrives.
		if (regained && isSignedIn() && !CMChatList.getInstance().isConnected) {
			CMChatList chats = CMChatList.getInstance();
			chats.Close();
			chats.Load();
		}
	}

	private boolean isSignedIn() {
		try {
			String sid = CMSettings.GetInstance().GetSID();
			// A null or empty session ID means nobody is signed in.
			return sid != null && sid.length() > 0;
		} catch (Throwable e) {
			// no native core loaded: nobody can be signed in
			return false;
		}
	}
}
