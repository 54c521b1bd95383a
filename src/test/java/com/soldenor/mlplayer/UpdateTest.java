package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;
import stubs.update.UpdateServer;

/** A26: the update check in settings and the update screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		CMMainUI main = MainScreenTest.mainAs("alice", "alice123");
		File apk = File.createTempFile("zel-1.1-", ".apk");
		Files.write(apk.toPath(), "zel 1.1".getBytes(StandardCharsets.UTF_8));
		AppHarness.update.publish(new UpdateServer.App(CMLaunchUI.appId, "1.1", null, apk, "zel", "Faster lists"));
		try {
			final Activity settings = SettingsTest.openSettings(main).get();
			((ListView) settings.findViewById(R.id.listOther)).getChildAt(1).performClick();
			AppHarness.waitFor("the new version's dialog", new Callable<Boolean>() {
				public Boolean call() {
					Dialog d = ShadowDialog.getLatestDialog();
					return d != null && d.isShowing() && d.findViewById(R.id.tv_new_version_number) != null;
				}
			});
			Dialog offer = ShadowDialog.getLatestDialog();
			assertEquals("1.1", ((TextView) offer.findViewById(R.id.tv_new_version_number)).getText().toString());
			assertEquals("Faster lists", ((TextView) offer.findViewById(R.id.tv_update_msg)).getText().toString());

			offer.findViewById(R.id.btn_update).performClick();
			AppHarness.waitFor("the installer", new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(settings).peekNextStartedActivity() != null;
				}
			});
			Intent install = shadowOf(settings).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals("zel 1.1", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()),
					StandardCharsets.UTF_8));
		} finally {
			AppHarness.update.publish(new UpdateServer.App(CMLaunchUI.appId, "1.0", "1.0", apk, "zel", ""));
		}
	}

	@Test
	public void sameVersionIsTheLatest() throws Exception {
		final CMMainUI main = MainScreenTest.mainAs("bob", "bob123");
		Activity settings = SettingsTest.openSettings(main).get();
		((ListView) settings.findViewById(R.id.listOther)).getChildAt(1).performClick();
		AppHarness.waitFor("the latest-version message", new Callable<Boolean>() {
			public Boolean call() {
				return main.getString(R.string.no_new_version).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void updateScreenDownloadsWhatTheLearningServerNames() throws Exception {
		final CMMainUI main = MainScreenTest.mainAs("alice", "alice123");
		// an older installed version than the server's 1.0
		File cfg = new File(main.getFilesDir(), "mlplayer.cfg");
		String settings = new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8);
		Files.write(cfg.toPath(), settings.replace("appversion=1.0", "appversion=0.9").getBytes(StandardCharsets.UTF_8));
		try {
			final Activity screen = Robolectric.buildActivity(CMUpdateUI.class,
					new Intent(main, CMUpdateUI.class).putExtra("bAsk", false)).setup().get();
			AppHarness.waitFor("the installer", new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(screen).peekNextStartedActivity() != null;
				}
			});
			Intent install = shadowOf(screen).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals("mlplayer 1.0\n", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()),
					StandardCharsets.UTF_8));
			assertEquals(String.format(screen.getString(R.string.progress), 100),
					((TextView) screen.findViewById(R.id.percent)).getText().toString());
		} finally {
			Files.write(cfg.toPath(), settings.getBytes(StandardCharsets.UTF_8));
		}
	}
}
