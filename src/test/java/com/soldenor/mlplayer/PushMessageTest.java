package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.soldenor.mlplayer.phone.TransitionActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Push messages, new-content notices and MOA links. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void pushedCourseMessageNotifiesAndOpensTheCourseUntilLogout() throws Exception {
		AppHarness.signIn("alice", "alice123");
		AppHarness.push("{\"alert\":\"New course: Selling basics\",\"cmdtype\":\"course\",\"cmdkeys\":\"k1\"}");
		assertTrue(notified("New course: Selling basics"));

		assertTrue(AppHarness.step("New course: Selling basics"));
		assertEquals("k1", shown(CMCourseInfoFragment.class).getString("id"));
		assertTrue(AppHarness.textsOnScreen(AppHarness.top().getWindow().getDecorView()).contains("Selling basics"));

		// signed out, the app is no longer registered: the push client refuses the next message
		go("back");
		CMGlobal.getInstance().LogOut(AppHarness.top());   // what the settings' Sign out does
		AppHarness.settle();
		final String mid = AppHarness.push("{\"alert\":\"New course: Negotiation\",\"cmdtype\":\"course\",\"cmdkeys\":\"k2\"}");
		assertEquals("0002", AppHarness.pushServer.getFeedback(mid)[0]);
		assertFalse(notified("New course: Negotiation"));
	}

	@Test
	public void eachCommandTypeReachesItsScreenWithItsItem() throws Exception {
		AppHarness.signIn("alice", "alice123");
		assertEquals("CMWorkingFragment", command("position_course", "-"));
		assertEquals("CMSignInfoFragment sg1", command("signin", "sg1"));
		assertEquals("CMApplyInfoFragment ap1", command("apply", "ap1"));
		assertEquals("CMMyTrainTabStripFragment t1", command("trainclass", "t1"));
		assertEquals("CMSurveyMedelFragment e2 3", command("exam", "e2"));
		assertEquals("CMQDetailFragment q1", command("qa", "q1"));
		assertEquals("CMSurveyMedelFragment s1 1", command("survey", "s1"));
		assertEquals("CMCourseInfoFragment k1", command("course", "k1"));
		assertEquals("CMWmlFragment w1", command("news", "w1"));

		// an item the user may not see (another enterprise's course) opens nothing
		Activity main = AppHarness.top();
		handOver("course", "k9");
		assertEquals(main, AppHarness.top());
		assertEquals(RuntimeEnvironment.getApplication().getString(cn.com.talletia.app.zel.R.string.getpushmessagerror),
				ShadowToast.getTextOfLatestToast());

		// new categories: the category list is reloaded at the next login
		handOver("item_category", "-");
		assertTrue(AppHarness.top() instanceof CMLoginUI);
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("cat_info", 0).getString("update_date", null));
	}

	@Test
	public void newContentNoticeShowsTheNewestCourseAndOpensIt() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// the notice shows each new item in turn, every 15 s, the newest course first
		tapNotice("Listening well");
		assertEquals("k4", shown(CMCourseInfoFragment.class).getString("id"));
	}

	@Test
	public void newContentNoticeOpensTheItemItShowsNow() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// the second notice (the newest news) replaces the first one, which was not tapped
		tapNotice("Market report");
		assertEquals("w2", shown(CMWmlFragment.class).getString("sId"));
	}

	@Test
	public void noNewContentNoticeWithTheSettingOff() throws Exception {
		FileOutputStream cfg = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mlplayer.cfg"), true);
		cfg.write("\nnewcontent=0\n".getBytes("UTF-8"));
		cfg.close();
		AppHarness.signIn("alice", "alice123");
		assertTrue(AppHarness.top() instanceof CMMainUI);
		assertNull(AppHarness.services.get(CMBackService.class.getName()));   // nothing checks for new content
	}

	@Test
	public void moaLinkOpensTheCourseItNamesAndNotAMissingOne() throws Exception {
		AppHarness.signIn("alice", "alice123");
		go("moa=course;k1");
		assertEquals("k1", shown(CMCourseInfoFragment.class).getString("id"));
		assertTrue(AppHarness.textsOnScreen(AppHarness.top().getWindow().getDecorView()).contains("Selling basics"));
		go("back", "moa=course;k0");
		assertEquals("k0", shown(CMCourseInfoFragment.class).getString("id"));
		assertFalse(AppHarness.textsOnScreen(AppHarness.top().getWindow().getDecorView()).contains("Selling basics"));
		assertEquals(RuntimeEnvironment.getApplication().getString(cn.com.talletia.app.zel.R.string.networkerr),
				ShadowToast.getTextOfLatestToast());   // the server knows no such course
	}

	@Test
	public void moaLinkWithoutDataIsRefused() throws Exception {
		AppHarness.signIn("alice", "alice123");
		Activity main = AppHarness.top();
		main.startActivity(new Intent(main, MOAActivity.class));
		AppHarness.settle();
		assertEquals(RuntimeEnvironment.getApplication().getString(cn.com.talletia.app.zel.R.string.moa_error),
				ShadowToast.getTextOfLatestToast());
	}

	private static void go(String... steps) throws Exception {
		for (String s : steps) {
			assertTrue("step " + s + " on\n" + AppHarness.describe(false), AppHarness.step(s));
		}
	}

	/** Taps the new-content notice once it shows the item: it rotates every 15 s. */
	private static void tapNotice(String title) throws Exception {
		boolean tapped = false;
		for (int i = 0; i < 4 && !tapped; i++) {
			tapped = AppHarness.tapNotification(title);
		}
		assertTrue(tapped);
		AppHarness.settle();
	}

	private static boolean notified(String text) {
		for (android.app.Notification n : AppHarness.notifications()) {
			if (AppHarness.text(n).contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** The push command handed over as the launcher does when the user is signed in. */
	private static void handOver(String type, String id) throws Exception {
		Bundle b = new Bundle();
		b.putString("cmdtype", type);
		b.putString("cmdkeys", id);
		TransitionActivity.actionStart(RuntimeEnvironment.getApplication(), b);
		AppHarness.settle();
	}

	/** The screen a push command opens: its fragment and the item (and type) it was given; then back. */
	private static String command(String type, String id) throws Exception {
		handOver(type, id);
		Fragment f = ((FragmentActivity) AppHarness.top()).getSupportFragmentManager().getFragments().get(0);
		Bundle a = f.getArguments();
		String item = a.containsKey("id") ? a.getString("id") : a.containsKey("sId") ? a.getString("sId") : a.getString("questionid");
		String shown = f.getClass().getSimpleName() + (item == null ? "" : " " + item)
				+ (a.get("type") instanceof Integer ? " " + a.getInt("type") : "");
		AppHarness.step("back");
		return shown;
	}

	/** The arguments of the fragment of that class the top screen shows. */
	private static Bundle shown(Class<? extends Fragment> cls) {
		for (Fragment f : ((FragmentActivity) AppHarness.top()).getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return f.getArguments();
			}
		}
		throw new AssertionError(cls.getSimpleName() + " not shown on\n" + AppHarness.describe(false));
	}
}
