package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

/** A28: find password and service and support, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void passwordGoesToAKnownUsersMail() throws Exception {
		final Activity screen = findPassword("alice");
		final TextView msg = (TextView) screen.findViewById(R.id.text_msg);
		AppHarness.waitFor("the server's answer", new Callable<Boolean>() {
			public Boolean call() {
				return msg.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("The password was sent to a***@demo.example", msg.getText().toString());
		List<Map<String, Object>> mails = (List<Map<String, Object>>) AppHarness.seed.get("mails");
		assertEquals("alice@demo.example", mails.get(mails.size() - 1).get("to"));
	}

	@Test
	public void unknownUserIsTold() throws Exception {
		final Activity screen = findPassword("zed");
		AppHarness.waitFor("the server's answer", new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.BtnOk).isEnabled();
			}
		});
		assertEquals("No user zed is known here", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.text_msg).getVisibility());
	}

	@Test
	public void serviceAndSupportDialsTheHotline() throws Exception {
		CMLoginUI login = AppHarness.launchToLogin();
		login.findViewById(R.id.service).performClick();
		Activity screen = AppHarness.next(login);
		assertEquals(screen.getString(R.string.service_phone_title) + "400-800-0000",
				((TextView) screen.findViewById(R.id.text_phone)).getText().toString());
		screen.findViewById(R.id.phone).performClick();
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-800-0000", dial.getData().toString());
	}

	private static Activity findPassword(String account) throws Exception {
		CMLoginUI login = AppHarness.launchToLogin();
		login.findViewById(R.id.password).performClick();
		Activity screen = AppHarness.next(login);
		((EditText) screen.findViewById(R.id.EditUsername)).setText(account);
		screen.findViewById(R.id.BtnOk).performClick();
		return screen;
	}
}
