/*
 * Checks the settings screen against the servers. Changed options are written to mlplayer.cfg when
 * the screen is left and shown again after a relaunch, clear cache and about give their messages,
 * and sign out or switch user end the old session. Each test reaches the screen through settings,
 * which signs in and goes through the side menu. shake picks the switch out of the settings list,
 * and ask posts a form straight to the learning server so a test can see how it answers an old
 * sid.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.android.pushclient.PushManager;
import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMSettings;

/** Settings saved and read back, clear cache, about, logout and switch user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void settingsAreSavedAndReadBackOnTheNextStart() throws Exception {
		settings("alice", "alice123");
		assertTrue(AppHarness.step("Buffer time"));
		assertTrue(AppHarness.step("60s"));
		assertTrue(AppHarness.step("Full screen mode"));
		assertTrue(AppHarness.step("Fill screen"));
		shake().performClick();   // the shake switch: off
		assertTrue(AppHarness.step("back"));   // leaving the screen saves

		// The config file is read from the app's files directory as UTF-8 text.
		String cfg = new String(Files.readAllBytes(new File(AppHarness.top().getFilesDir(), "mlplayer.cfg").toPath()),
				StandardCharsets.UTF_8);
		// Each option is matched as a whole 'key=value' line with its newline, so buftime=600
		// could not pass for 60. The Fill screen choice is stored as fullscreenmode=2.
		assertTrue(cfg, cfg.contains("buftime=60\n") && cfg.contains("fullscreenmode=2\n") && cfg.contains("shake=0\n"));

		AppHarness.launch();   // the next start, which passes the stored sign-in
		AppHarness.pass(3);
		assertTrue(AppHarness.step("menu"));
		assertTrue(AppHarness.step("#setting"));
		// The player options list shows each chosen value between angle brackets.
		List<String> texts = AppHarness.textsOnScreen(AppHarness.top().findViewById(R.id.listPlayer));
		assertTrue(texts.toString(), texts.contains("<60s>") && texts.contains("<Fill screen>"));
		// The shake switch must come back unchecked, read from the saved settings.
		assertFalse(shake().isChecked());
	}

	@Test
	public void clearCacheAndAbout() throws Exception {
		settings("bob", "bob123");
		assertTrue(AppHarness.step("Clear cache"));
		// Clear cache reports success with the clearcache_success toast.
		assertEquals(AppHarness.top().getString(R.string.clearcache_success), ShadowToast.getTextOfLatestToast());

		assertTrue(AppHarness.step("About"));
		assertTrue(CMGlobal.getInstance().mDetailFragment instanceof CMAboutFragment);
		// The about screen must show app_name followed by a space and 1.0.
		assertTrue(AppHarness.textsOnScreen(AppHarness.top().getWindow().getDecorView()).contains(
				AppHarness.top().getString(R.string.app_name) + " 1.0"));
	}

	@Test
	public void logoutReturnsToLoginAndEndsTheSession() throws Exception {
		settings("alice", "alice123");
		// The sid is kept before signing out, because signing out empties it.
		String sid = CMSettings.GetInstance().GetSID();
		assertTrue(AppHarness.step("Sign out"));

		assertTrue(AppHarness.top() instanceof CMLoginUI);
		// Signing out empties the stored sid and removes alice's push registration for
		// CMLaunchUI.appId.
		assertEquals("", CMSettings.GetInstance().GetSID());
		assertFalse(PushManager.getInstance(AppHarness.top()).hasRegister("alice", CMLaunchUI.appId,
				AppHarness.top().getPackageName()));
		// The server may end the session after the app has moved on, so myinfo is asked with the
		// old sid until its answer carries result -4.
		AppHarness.waitFor("the server to end the session", () -> ask("myinfo", "sid=" + sid).contains("\"result\":-4"));
	}

	@Test
	public void switchUserGoesBackThroughTheLauncher() throws Exception {
		settings("bob", "bob123");
		String sid = CMSettings.GetInstance().GetSID();
		assertTrue(AppHarness.step("Switch user"));
		// the launcher checks the sign-in again and logs in anew: a new session
		assertTrue(AppHarness.top().getClass().getName(), AppHarness.top() instanceof CMMainUI || AppHarness.top() instanceof CMAdvertUI);
		// A new, non-empty sid that differs from the old one shows a fresh login; the old sid must
		// already be refused, with no waiting.
		assertTrue(CMSettings.GetInstance().GetSID().length() > 0 && !sid.equals(CMSettings.GetInstance().GetSID()));
		assertTrue(ask("myinfo", "sid=" + sid).contains("\"result\":-4"));
	}

	/** Signs in and opens the settings from the side menu. */
	private static void settings(String user, String password) throws Exception {
		AppHarness.signIn(user, password);
		assertTrue(AppHarness.step("menu"));
		assertTrue(AppHarness.step("#setting"));
		assertTrue(CMGlobal.getInstance().mDetailFragment instanceof CMSettingFragment);
	}

	/** The shake switch of the settings screen on top. */
	private static CheckBox shake() {
		// getChildAt counts only the rows laid out on screen, so index 1 is the second visible
		// row, where the switch is found.
		return (CheckBox) ((ListView) AppHarness.top().findViewById(R.id.listSetting)).getChildAt(1)
				.findViewById(R.id.settingbutton);
	}

	/** The learning server's answer to an action. */
	static String ask(String action, String form) throws Exception {
		// Setting doOutput and writing a body makes HttpURLConnection send a POST with the
		// form-encoded fields.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHarness.learningPort + "/mlp/" + action).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		InputStream in = c.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies the answer in 4096-byte chunks until read returns no more bytes, then decodes it
		// as UTF-8.
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		in.close();
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}
}
