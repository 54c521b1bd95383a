package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.talletia.app.zel.R;

/** A2: the main screen's side menu and applications page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void menuShowsProfileAndApplicationsOpenTheirScreens() throws Exception {
		final CMMainUI main = mainAs("alice", "alice123");

		// the side menu: alice's profile as the server computes it (credit 120: level Learner, 100 to 300)
		final View menu = openMenu(main);
		AppHarness.waitFor("the menu to show the profile", new Callable<Boolean>() {
			public Boolean call() {
				return AppHarness.texts(menu).contains("Alice Wang");
			}
		});
		List<String> texts = AppHarness.texts(menu);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Learner", "120/299")));

		// the home page's message entry is marked: alice has unread messages
		final View unread = page(main, CMHomePageFragment.class).getView().findViewById(R.id.wrongtext);
		AppHarness.waitFor("the unread mark", new Callable<Boolean>() {
			public Boolean call() {
				return unread.getVisibility() == View.VISIBLE;
			}
		});

		// the applications page: the "More" category's children but settings and feedback, with
		// alice's undone exams (2), surveys (1) and sign-ins (1) as badges
		final CMApplicationFragment apps = page(main, CMApplicationFragment.class);
		final ListView list = (ListView) apps.getView().findViewById(R.id.list);
		AppHarness.waitFor("the badges", new Callable<Boolean>() {
			public Boolean call() {
				return AppHarness.texts(list).contains("2");
			}
		});
		assertEquals(Arrays.asList("Exams", "2", "Surveys", "1", "Sign in", "1"), AppHarness.texts(list).subList(0, 6));
		assertEquals(6, list.getAdapter().getCount());   // and Q&A, Favorites, Downloads

		// a row opens its screen
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail = AppHarness.next(main);
		assertTrue(CMGlobal.getInstance().mDetailFragment instanceof CMExamCenterFragment);
		assertEquals("Exams", ((android.widget.TextView) detail.findViewById(R.id.titletext)).getText().toString());
	}

	static CMMainUI mainAs(String user, String password) throws Exception {
		return AppHarness.toMain(AppHarness.login(AppHarness.launchToLogin(), user, password));
	}

	/** Swipes the side menu open: the drawer slides as the screen is drawn. */
	static View openMenu(final CMMainUI main) throws Exception {
		((DrawerLayout) main.findViewById(R.id.mainLayout)).openDrawer(Gravity.START);
		final View menu = main.findViewById(R.id.menu);
		AppHarness.waitFor("the menu to open", new Callable<Boolean>() {
			public Boolean call() {
				main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				return menu.getVisibility() == View.VISIBLE;
			}
		});
		return menu;
	}

	/** Taps the side menu's row of this title and returns the screen it opens. */
	static Fragment openFromMenu(CMMainUI main, int title) throws Exception {
		ListView list = (ListView) openMenu(main).findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (((MainMenuFragment.CMMyCenterItem) list.getItemAtPosition(i)).title.equals(main.getString(title))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				AppHarness.next(main);
				return CMGlobal.getInstance().mDetailFragment;
			}
		}
		throw new AssertionError("no menu row " + main.getString(title));
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T page(CMMainUI main, Class<T> cls) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return (T) f;
			}
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}
}
