/*
 * Tests of the pages the login screen links to. findPassword launches to login, opens the
 * find-password fragment, types an account and taps OK. For a known account the visible message
 * masks the mail address, and the server's mail list gets a mail to the full address. An unknown
 * account gets a toast and the message stays hidden. The service page shows the hotline, and its
 * phone button sends a dial intent, which the harness records in AppHarness.outside.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

/** Find password and service and support, from the login screen. */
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
		findPassword("alice");
		TextView msg = (TextView) AppHarness.top().findViewById(R.id.text_msg);
		assertEquals(View.VISIBLE, msg.getVisibility());
		assertEquals("The password was sent to a***@demo.example", msg.getText().toString());
		// Only the newest mail is checked, so mails sent by earlier tests don't matter.
		List<Map<String, Object>> mails = (List<Map<String, Object>>) AppHarness.seed.get("mails");
		assertEquals("alice@demo.example", mails.get(mails.size() - 1).get("to"));
	}

	@Test
	public void unknownUserIsTold() throws Exception {
		findPassword("zed");
		assertEquals("No user zed is known here", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, AppHarness.top().findViewById(R.id.text_msg).getVisibility());
	}

	@Test
	public void serviceAndSupportDialsTheHotline() throws Exception {
		AppHarness.launchToLogin();
		assertTrue(AppHarness.step("#service"));
		assertTrue(AppHarness.textsOnScreen(AppHarness.top().getWindow().getDecorView()).contains(
				AppHarness.top().getString(R.string.service_phone_title) + "400-800-0000"));
		assertTrue(AppHarness.step("#phone"));
		// AppHarness.outside collects intents aimed at other apps, newest last.
		Intent dial = AppHarness.outside.get(AppHarness.outside.size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-800-0000", dial.getData().toString());
	}

	private static void findPassword(String account) throws Exception {
		AppHarness.launchToLogin();
		assertTrue(AppHarness.step("#password"));
		// CMGlobal's mDetailFragment tells which detail fragment is showing, which confirms the
		// tap opened the find-password page.
		assertTrue(CMGlobal.getInstance().mDetailFragment instanceof CMFindPasswordFragment);
		assertTrue(AppHarness.step("#EditUsername=" + account));
		assertTrue(AppHarness.step("#BtnOk"));
	}
}
