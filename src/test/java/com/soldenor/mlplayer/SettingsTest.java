package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.android.pushclient.PushManager;
import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.phone.DetailActivity;

/** A25: settings saved and read back, clear cache, about, logout and switch user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void settingsAreSavedAndReadBack() throws Exception {
		CMMainUI main = MainScreenTest.mainAs("alice", "alice123");
		ActivityController<Activity> settings = openSettings(main);
		Activity screen = settings.get();
		ListView player = (ListView) screen.findViewById(R.id.listPlayer);
		player.getChildAt(0).performClick();   // buffer time: 60 s
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		player.getChildAt(1).performClick();   // full screen: fill the screen
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ListView options = (ListView) screen.findViewById(R.id.listSetting);
		options.getChildAt(1).findViewById(R.id.settingbutton).performClick();   // shake off
		settings.pause();

		String cfg = new String(Files.readAllBytes(new File(screen.getFilesDir(), "mlplayer.cfg").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(cfg, cfg.contains("buftime=60\n") && cfg.contains("fullscreenmode=2\n") && cfg.contains("shake=0\n"));
		List<String> texts = AppHarness.texts(openSettings(main).get().findViewById(R.id.listPlayer));
		assertTrue(texts.toString(), texts.contains("<60" + screen.getString(R.string.second) + ">")
				&& texts.contains("<" + screen.getString(R.string.fillfull) + ">"));
	}

	@Test
	public void clearCacheAndAbout() throws Exception {
		CMMainUI main = MainScreenTest.mainAs("bob", "bob123");
		Activity screen = openSettings(main).get();
		((ListView) screen.findViewById(R.id.listOther)).getChildAt(0).performClick();
		assertEquals(screen.getString(R.string.clearcache_success), ShadowToast.getTextOfLatestToast());

		((ListView) screen.findViewById(R.id.listAbout)).getChildAt(0).performClick();
		Activity about = AppHarness.next(screen);
		assertTrue(AppHarness.texts(about.getWindow().getDecorView()).contains(
				screen.getString(R.string.app_name) + " 1.0"));
	}

	@Test
	public void logoutReturnsToLoginAndEndsTheSession() throws Exception {
		CMMainUI main = MainScreenTest.mainAs("alice", "alice123");
		String sid = CMSettings.GetInstance().GetSID();
		Activity screen = openSettings(main).get();
		((ListView) screen.findViewById(R.id.listOther)).getChildAt(2).performClick();

		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(CMLoginUI.class.getName(), next.getComponent().getClassName());
		assertEquals("", CMSettings.GetInstance().GetSID());
		assertFalse(PushManager.getInstance(screen).hasRegister("alice", CMLaunchUI.appId, screen.getPackageName()));
		AppHarness.waitFor("the server to end the session", () -> ask("myinfo", "sid=" + sid).contains("\"result\":-4"));
	}

	@Test
	public void switchUserGoesBackThroughTheLauncher() throws Exception {
		CMMainUI main = MainScreenTest.mainAs("bob", "bob123");
		Activity screen = openSettings(main).get();
		View row = ((ListView) screen.findViewById(R.id.listOther)).getChildAt(3);
		assertEquals(screen.getString(R.string.switch_user), AppHarness.texts(row).get(0));
		row.performClick();

		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(CMLaunchUI.class.getName(), next.getComponent().getClassName());
		assertEquals("", CMSettings.GetInstance().GetSID());
		assertFalse(CMGlobal.getInstance().mLoginUIData.mblogin);
	}

	/** The learning server's answer to an action. */
	static String ask(String action, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHarness.learningPort + "/mlp/" + action).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		in.close();
		return b.toByteArray();
	}

	/** The side menu's settings entry, in a screen whose lifecycle the test drives. */
	static ActivityController<Activity> openSettings(CMMainUI main) throws Exception {
		MainScreenTest.openMenu(main).findViewById(R.id.setting).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ActivityController<Activity> c = (ActivityController<Activity>) (ActivityController<?>)
				Robolectric.buildActivity(DetailActivity.class, intent);
		return c.setup();
	}
}
