package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start: launcher, SSO check, login screen, loading, main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void launcherReachesMain() throws Exception {
		CMLoginUI login = AppHarness.launchToLogin();
		Activity next = AppHarness.login(login, "alice", "alice123");
		System.out.println("NEXT: " + next + " toast=" + ShadowToast.getTextOfLatestToast());
	}
}
