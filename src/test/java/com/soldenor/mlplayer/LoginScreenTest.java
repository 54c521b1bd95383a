/*
 * Tests of the login screen's checks. An empty password is refused before any request is sent: a
 * toast appears and no activity starts. A wrong password goes to the server and keeps the user on
 * the login screen with its error toast.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

/** The login screen's checks, reached from the launcher as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void emptyPasswordShowsMessageAndStays() throws Exception {
		CMLoginUI login = AppHarness.launchToLogin();
		((EditText) login.findViewById(R.id.EditUsername)).setText("alice");
		((EditText) login.findViewById(R.id.EditPassword)).setText("");
		// The click runs at once, so the toast and any started activity can be checked straight
		// after.
		login.findViewById(R.id.BtnLogin).performClick();
		assertEquals(login.getString(R.string.userorpassempty), ShadowToast.getTextOfLatestToast());
		// Null means the click started no activity, so the user stays on login.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordStaysOnLoginWithMessage() throws Exception {
		CMLoginUI login = AppHarness.launchToLogin();
		// AppHarness.login is expected to give null here because the login fails.
		assertNull(AppHarness.login(login, "alice", "wrong"));
		assertEquals(login.getString(R.string.userorpasserror), ShadowToast.getTextOfLatestToast());
	}
}
