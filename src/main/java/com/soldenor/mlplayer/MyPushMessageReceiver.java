/*
 * Supplies the pieces of a push notification: the app icon, a fixed ticker text, and an intent to
 * CMLaunchUI that carries a bundle built from the message's MCT data. The intent flags depend on
 * state: NEW_TASK when the app is not running, CLEAR_TOP when it is running but logged out, and
 * NEW_TASK when it is running and logged in.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.com.talletia.android.pushclient.model.MessageNotify;
import cn.com.talletia.android.pushclient.model.PushMessage;
import cn.com.talletia.android.pushclient.receiver.AbstractPushMessageReceiver;
import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.phone.PushMessageUtils;

public class MyPushMessageReceiver extends AbstractPushMessageReceiver {

	
	/**
	 * Left empty, so message content received in the background has no effect here.
	 */
	@Override
	protected void onMessageContentInBackground(Context context, PushMessage message, String messageContent)
	{
	}
	
	@Override
	protected int onNotifyCreateIconResId(Context context, PushMessage message, MessageNotify mn) {
		return R.drawable.icon;
	}
	
	@Override
	protected String onNotifyCreateTickerText(Context context, PushMessage message, MessageNotify mn) {
		return "你有新的消息";
	}

	@Override
	protected Intent onNotifyCreateTargetIntent(Context context, PushMessage message, MessageNotify mn) {
		Bundle bundle = PushMessageUtils.getBundleData(message.getData().getMCT());
	    Intent it = new Intent(context,CMLaunchUI.class);
	    // The parsed bundle travels under the "bundle" extra for the launch screen to read.
	    it.putExtra("bundle",bundle);
		if(!PushMessageUtils.isAppRun(context)){
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}else{
			if(!CMGlobal.getInstance().mLoginUIData.mblogin){
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}else{
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}

	    return it;
	}

}
