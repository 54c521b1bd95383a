/*
 * Walks the app's start path, from launcher and SSO check through login and loading to the main
 * screen, and compares what the main screen shows with AppHarness.seed. enterprise and
 * topCategories look up a user's enterprise id and its top categories in the seed, giving the
 * expected tab titles and home page shortcuts. Other tests relaunch CMLaunchUI after a login to
 * see the login screen skipped, and have the learning server end a session to bring up the
 * kicked-out dialog.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.talletia.app.zel.R;

/** The start: launcher, SSO check, login screen, loading, main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void launcherReachesMain() throws Exception {
		// Each harness call returns the screen that follows, which feeds the next call.
		CMLoginUI login = AppHarness.launchToLogin();
		Activity next = AppHarness.login(login, "alice", "alice123");
		final CMMainUI main = AppHarness.toMain(next);

		// the tabs are the top categories the server holds for alice's enterprise
		List<Map<String, Object>> top = topCategories("alice");
		final String eid = enterprise("alice");
		List<String> titles = new ArrayList<String>();
		for (Map<String, Object> c : top) {
			titles.add((String) c.get("title"));
		}
		// The bottom tabs must match the top category titles in the same order.
		assertEquals(titles, AppHarness.texts(main.findViewById(R.id.botomradio)));

		// the home page shows the server's content: the first banner entry and the shortcuts
		final List<String> expected = new ArrayList<String>();
		for (Map<String, Object> c : (List<Map<String, Object>>) AppHarness.seed.get("courses")) {
			// Only the first banner course of the enterprise counts, since expected stays empty
			// only until it is added: banners A then B expect A alone.
			if (Boolean.TRUE.equals(c.get("banner")) && eid.equals(c.get("eid")) && expected.isEmpty()) {
				expected.add((String) c.get("title"));
			}
		}
		for (Map<String, Object> c : top) {
			// Each category of type app adds all its children's titles as shortcuts.
			if ("app".equals(c.get("type"))) {
				for (Map<String, Object> k : (List<Map<String, Object>>) c.get("children")) {
					expected.add((String) k.get("title"));
				}
			}
		}
		// The home page fills in later, so the check is polled. containsAll ignores order and any
		// extra texts on the page.
		AppHarness.waitFor("the home page to show the server's content", new Callable<Boolean>() {
			public Boolean call() {
				for (Fragment f : main.getSupportFragmentManager().getFragments()) {
					if (f instanceof CMHomePageFragment && f.getView() != null) {
						return AppHarness.texts(f.getView()).containsAll(expected);
					}
				}
				return false;
			}
		});
	}

	/** A later start passes the SSO check with the stored sign-in and only reloads the categories. */
	@Test
	public void relaunchAfterLoginSkipsLoginScreen() throws Exception {
		AppHarness.toMain(AppHarness.login(AppHarness.launchToLogin(), "bob", "bob123"));
		// mblogin is reset before a new launcher is built from scratch.
		CMGlobal.getInstance().mLoginUIData.mblogin = false;
		final Activity launch = Robolectric.buildActivity(CMLaunchUI.class).setup().get();
		AppHarness.waitFor("the launcher to hand over", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(launch).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(launch).getNextStartedActivity();
		assertEquals(CMLoadingUI.class.getName(), next.getComponent().getClassName());
		// The extra defaults to true here, so a missing isLogin fails the check as well.
		assertFalse(next.getBooleanExtra("isLogin", true));
	}

	/** A request the server answers -4 (the session ended elsewhere) brings the kicked-out dialog; OK leads to login. */
	@Test
	public void endedSessionKicksOutToLogin() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// Once alice's session is ended, any request answers -4; opening Exams makes one.
		AppHarness.learning.kick("alice");
		AppHarness.step("Exams");
		android.app.Dialog dialog = AppHarness.dialog();
		assertTrue(AppHarness.texts(dialog.getWindow().getDecorView()).contains(
				org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.kickout)));
		assertTrue(AppHarness.step("OK"));
		assertTrue(AppHarness.top() instanceof CMLoginUI);
		// After OK, no dialog may remain open.
		assertEquals(null, AppHarness.dialog());
	}

	@SuppressWarnings("unchecked")
	private static String enterprise(String user) {
		// Linear search of the seed users by name; null when none matches.
		for (Map<String, Object> u : (List<Map<String, Object>>) AppHarness.seed.get("users")) {
			if (user.equals(u.get("name"))) {
				return (String) u.get("eid");
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> topCategories(String user) {
		// The seed's categories map is keyed by enterprise id.
		return (List<Map<String, Object>>) ((Map<String, Object>) AppHarness.seed.get("categories")).get(enterprise(user));
	}
}
