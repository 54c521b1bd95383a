/*
 * Robolectric tests of the message inbox, run against local servers, which walk the app's screens
 * and read the red dot shown on each category row. The first test shows that opening one category
 * clears only that category's dot the next time the categories load from the server. The second
 * shows that bob's home-page wrongtext mark stays visible until every category has been opened,
 * and disappears only after the home list is refreshed.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import me.maxwin.view.XListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.talletia.app.zel.R;

/** The message inbox: categories with their new counts, a category's messages, the home page's mark. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/**
	 * Runs before each test, so every test signs in to servers that are started and that the app
	 * is set to reach.
	 */
	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void aMessageReadDropsItsCategorysNewCount() throws Exception {
		AppHarness.signIn("alice", "alice123");
		assertTrue(AppHarness.step("#rightbutton"));   // the home page's message button
		assertEquals(View.VISIBLE, redDot("Course notices"));
		assertEquals(View.VISIBLE, redDot("Exam notices"));

		// Opening the category is the read that the later counts depend on; only its first two
		// rows are checked, in order.
		assertTrue(AppHarness.step("Course notices"));
		assertEquals(Arrays.asList("New course: Negotiation", "Selling basics was updated"),
				AppHarness.textsOnScreen(AppHarness.top().findViewById(R.id.list)).subList(0, 2));
		// The first back returns to the category list and the second to the home page, so the next
		// tap loads the categories again instead of reusing the ones shown.
		assertTrue(AppHarness.step("back"));
		assertTrue(AppHarness.step("back"));

		assertTrue(AppHarness.step("#rightbutton"));   // the categories as the server counts them now
		assertEquals(View.GONE, redDot("Course notices"));
		assertEquals(View.VISIBLE, redDot("Exam notices"));
	}

	/** Once every message is read the home page's mark goes with its next load; a message opens what it is about. */
	@Test
	public void theHomeMarkFollowsAndABroadcastMessageOpensTheBroadcast() throws Exception {
		AppHarness.signIn("bob", "bob123");
		// Bob starts with unread messages, so the home page shows its mark before anything is
		// opened.
		assertEquals(View.VISIBLE, AppHarness.top().findViewById(R.id.wrongtext).getVisibility());
		assertTrue(AppHarness.step("#rightbutton"));
		assertTrue(AppHarness.step("Live broadcasts"));
		assertTrue(AppHarness.step("Live now: Quarterly sales review"));
		// Only the end of the fragment chain is checked, so any fragments opened earlier do not
		// matter.
		assertTrue(AppHarness.fragments().endsWith("CMBroadcastFragment"));
		assertTrue(AppHarness.step("back"));
		assertTrue(AppHarness.step("back"));
		// The Pushed and News categories are opened as well, so that none of bob's categories
		// keeps unread messages.
		assertTrue(AppHarness.step("Pushed"));
		assertTrue(AppHarness.step("News"));
		assertTrue(AppHarness.step("back"));
		assertTrue(AppHarness.step("Live broadcasts"));
		assertTrue(AppHarness.step("back"));
		assertTrue(AppHarness.step("back"));

		// The mark is recomputed only when the home page reloads, so the pull-down refresh is
		// triggered by hand and settle lets the reload finish before the check.
		assertTrue(AppHarness.top() instanceof CMMainUI);
		((XListView) AppHarness.top().findViewById(R.id.list)).showHeadViewForRefresh();   // pulled down
		AppHarness.settle();
		assertEquals(View.GONE, AppHarness.top().findViewById(R.id.wrongtext).getVisibility());
	}

	/** The red dot of the category row showing the title. */
	private static int redDot(String title) {
		View row = AppHarness.find(0, title);
		// Climbs from the title text to the view whose parent is the list, which is the whole
		// category row.
		while (!(row.getParent() instanceof android.widget.AdapterView)) {
			row = (View) row.getParent();
		}
		// Checking the title confirms that the climb stopped at the row that owns this text, and
		// not at one that only contains it.
		assertEquals(title, ((TextView) row.findViewById(R.id.message_title)).getText().toString());
		// The result is a visibility constant, VISIBLE or GONE, so callers compare it with View
		// constants.
		return ((ViewGroup) row).findViewById(R.id.message_redhit).getVisibility();
	}
}
