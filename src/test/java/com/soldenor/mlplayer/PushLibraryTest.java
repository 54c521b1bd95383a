/*
 * One end-to-end test of the push client library inside Robolectric. It signs a user in through
 * SSO, starts PushService by hand and registers that service's binder, so that the SDK's bind is
 * answered with it. It then waits until the channel is open, registers, sends a message to the
 * same user and app, catches the message when it comes back as a broadcast, and finally
 * unregisters. The order matters: the binder must be registered before the SDK binds, and the
 * receiver must be registered before the message is sent.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.talletia.android.pushclient.PushManager;
import cn.com.talletia.android.pushclient.PushSDK;
import cn.com.talletia.android.pushclient.model.MessageData;
import cn.com.talletia.android.pushclient.model.MessageHeader;
import cn.com.talletia.android.pushclient.model.MessageNotify;
import cn.com.talletia.android.pushclient.model.PushMessage;
import cn.com.talletia.android.pushclient.service.PushService;
import cn.com.talletia.android.securityauth.manager.SSOAuthLoginManager;
import cn.com.talletia.app.zel.R;

/** PushSDK (L5) over the bound push service, against the push server replacement. */
@RunWith(RobolectricTestRunner.class)
public class PushLibraryTest {

	@Test
	public void pushSdkRegistersSendsAndUnregistersThroughTheBoundService() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
		final Application app = RuntimeEnvironment.getApplication();
		final String appId = CMLaunchUI.appId, pkg = app.getPackageName();
		// signed in to SSO: the push channel carries the user's SSO token
		AppHarness.sso.addUser("pia", "pia123", "Pia Zhou");
		SsoLibraryTest.Calls calls = new SsoLibraryTest.Calls();
		// SsoLibraryTest.Calls records the login callbacks, and next() below returns the first one
		// recorded.
		SSOAuthLoginManager login = new SSOAuthLoginManager(Robolectric.buildActivity(Activity.class).setup().get(), null, appId, calls, false);
		login.config(R.xml.map_sso_config);
		login.loginByUserAndPsw("pia", "pia123");
		assertEquals("success", calls.next());

		// Android starts the push service and hands its binder to whoever binds it
		String env = PushManager.getInstance(app).getPushEnv();
		Intent intent = new Intent(PushService.ACTION).addCategory(env).setPackage(pkg);
		// Starts the service with flags 0 and start id 1, and keeps the instance so its binder can
		// be taken from it.
		PushService service = Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1).get();
		// Without this mapping, a bindService for PushService would receive no binder from the
		// service created above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class), service.onBind(intent));

		final PushSDK sdk = PushSDK.getInstance(app);
		sdk.setContext(app);
		assertFalse(sdk.isChannelOpen());   // not bound yet: this call binds
		AppHarness.waitFor("the channel to open", new Callable<Boolean>() {
			public Boolean call() {
				// Moves the main looper's clock forward 30 seconds on each poll, which runs the
				// delayed tasks of the bind and connect until the channel reports open.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
				return sdk.isChannelOpen();
			}
		});
		// Registration and the check that follows both use the same user, app id and package.
		assertTrue(sdk.register("pia", appId, pkg));
		assertTrue(sdk.hasRegister("pia", appId, pkg));

		final List<PushMessage> received = new ArrayList<PushMessage>();
		IntentFilter filter = new IntentFilter(PushService.ACTION_MESSAGE);
		filter.addCategory(env);
		// The receiver only adds the parcelable message to a list; the test thread polls that
		// list.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add((PushMessage) intent.getParcelableExtra(PushService.PUSH_MESSAGE_DATA_KEY));
			}
		}, filter, Context.RECEIVER_EXPORTED);
		// The message is addressed to pia's own app and package, so the server delivers it back to
		// this client.
		sdk.sendMessage("pia", appId, pkg, message("pia", appId, "Hello", "{\"id\":\"c1\"}"));
		AppHarness.waitFor("the message to come back", new Callable<Boolean>() {
			public Boolean call() { return !received.isEmpty(); }
		});
		// The four fields are joined into one string, so a failure shows all of them together.
		assertEquals("pia " + appId + " Hello {\"id\":\"c1\"}", received.get(0).getMsgUserId() + " " + received.get(0).getTargetAppId()
				+ " " + received.get(0).getMsgNotifyAlert() + " " + received.get(0).getMsgContent());

		assertTrue(sdk.unregister("pia", appId, pkg));
		// After unregistering, the same user, app and package no longer count as registered.
		assertFalse(sdk.hasRegister("pia", appId, pkg));
	}

	/** A message for the user's app, as an app sends one through PushSDK */
	private static PushMessage message(String uid, String appId, String alert, String content) {
		// The header carries the user and the target app, and the data carries the content along
		// with the notice text, which the received message returns as getMsgUserId,
		// getTargetAppId, getMsgContent and getMsgNotifyAlert.
		MessageHeader header = new MessageHeader();
		header.setUID(uid);
		header.setFMAID(appId);
		MessageNotify notify = new MessageNotify();
		notify.setAlert(alert);
		MessageData data = new MessageData();
		data.setMCT(content);
		data.setNCT(notify);
		PushMessage msg = new PushMessage();
		msg.setCNM("PushMsg");
		msg.setMsgHeader(header);
		msg.setData(data);
		return msg;
	}
}
