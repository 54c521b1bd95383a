/*
 * Checks the update path: the settings screen's check against the release the server publishes,
 * the download and its handoff to the installer, and the update screen started directly. The
 * installer intent is read as the last entry of AppHarness.outside, the intents the app sent out.
 * The downloaded file is read back through the intent's path to show which package was fetched.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

/** The update check in settings and the update screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		settings("alice", "alice123");
		try {
			// The release step changes the version the server publishes. The finally block
			// restores 1.0, which the other tests expect.
			assertTrue(AppHarness.step("release=1.1"));
			assertTrue(AppHarness.step("Check for updates"));
			List<String> offer = AppHarness.texts(AppHarness.dialog().getWindow().getDecorView());
			assertTrue(offer.toString(), offer.contains("1.1") && offer.contains("Version 1.1"));

			assertTrue(AppHarness.step("#btn_update"));   // downloads, then hands the package to the installer
			Intent install = AppHarness.outside.get(AppHarness.outside.size() - 1);
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The file's content identifies the package that was fetched; here it must be the 1.1
			// one.
			assertEquals("zel 1.1", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()),
					StandardCharsets.UTF_8));
		} finally {
			AppHarness.release("1.0");
		}
	}

	@Test
	public void sameVersionIsTheLatest() throws Exception {
		settings("bob", "bob123");
		assertTrue(AppHarness.step("Check for updates"));
		// With the server's version equal to the installed one, the check ends in the
		// no-new-version toast rather than a dialog.
		assertEquals(AppHarness.top().getString(R.string.no_new_version), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateScreenDownloadsWhatTheLearningServerNames() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// an older installed version than the server's 1.0
		File cfg = new File(AppHarness.top().getFilesDir(), "mlplayer.cfg");
		String settings = new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8);
		// Rewrites the stored settings so the installed version reads 0.9. The edit relies on the
		// file holding exactly "appversion=1.0"; otherwise replace changes nothing.
		Files.write(cfg.toPath(), settings.replace("appversion=1.0", "appversion=0.9").getBytes(StandardCharsets.UTF_8));
		Activity main = AppHarness.top();
		// Started from the main activity with bAsk false; settle then lets the screen run until
		// the installer intent is out.
		main.startActivity(new Intent(main, CMUpdateUI.class).putExtra("bAsk", false));
		AppHarness.settle();

		Intent install = AppHarness.outside.get(AppHarness.outside.size() - 1);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("mlplayer 1.0\n", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()),
				StandardCharsets.UTF_8));
	}

	/** Signs in and opens the settings from the side menu. */
	private static void settings(String user, String password) throws Exception {
		AppHarness.signIn(user, password);
		assertTrue(AppHarness.step("menu"));
		assertTrue(AppHarness.step("#setting"));
	}
}
