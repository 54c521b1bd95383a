/*
 * Drives the app's search screens through AppHarness and checks what lists, toasts, stored history
 * and the search business classes show afterwards. Each test signs in and walks the UI with steps,
 * which stops at the first step that cannot be taken. List contents are read through titles and
 * rows, which leave out the ListView's header and footer views. The hot key test reads the
 * server's search counters from AppHarness.seed, so its loop ends only once that map changes as
 * the taps it makes are counted.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMSearch;
import com.soldenor.mlplayer.business.CMSearchHotKey;
import com.soldenor.mlplayer.business.TBrowserItem;

/** Search: courses and news by key, paging, recent keys and their history, hot keys, the course search's words. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Runs before every test, so each one starts with the servers up and the app pointed at them.
	 */
	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void keyShowsMatchingCoursesAndNewsAndBecomesARecentKey() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// Opens the search from the title bar, enters 'pricing' in search_et and submits it with
		// rightbutton.
		steps("#titlebar_search", "#search_et=pricing", "#rightbutton");
		assertTrue(AppHarness.fragments().endsWith("CMSearchListFragment"));
		// the news by its tag, the course by its title, newest first; nothing else
		assertEquals(Arrays.asList("Market report", "Pricing rules"), titles((ListView) AppHarness.top().findViewById(R.id.listSearch)));
		// Tapping the course title opens its course info, which must show text belonging to that
		// course.
		steps("Pricing rules");
		assertTrue(AppHarness.fragments().contains("CMCourseInfoFragment"));
		assertTrue(shows("Discounts and approvals"));

		// the key is the native core's recent key and the search box's history, until cleared
		assertEquals("pricing", new CMSearch(null).GetRecentKeyItem(0));
		// Two backs leave the course info and the result list, landing on the search screen, whose
		// list row 0 is the stored history entry.
		steps("back", "back");
		assertTrue(AppHarness.fragments().endsWith("CMSearchCourseAndNewsFragment"));
		assertEquals("pricing", ((ListView) AppHarness.top().findViewById(R.id.list)).getItemAtPosition(0));
		// Clearing hides the history container and empties the 'data' entry of the search_history
		// preferences; because getString defaults to empty, a removed entry passes the check too.
		steps("Clear search history");
		assertEquals(View.GONE, AppHarness.top().findViewById(R.id.history_container).getVisibility());
		assertEquals("", AppHarness.top().getSharedPreferences("search_history", 0).getString("data", ""));
	}

	@Test
	public void noMatchShowsTheEmptyMessage() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// Here the search is reached from the Courses tab instead of the title bar, with a key
		// that nothing matches.
		steps("Courses", "Search", "#search_et=zebra", "#rightbutton");
		assertTrue(AppHarness.fragments().endsWith("CMSearchListFragment"));
		// No match gives the searchempty toast and a list with zero rows once header and footer
		// are left out.
		assertEquals(AppHarness.top().getString(R.string.searchempty), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows((ListView) AppHarness.top().findViewById(R.id.listSearch)));
	}

	@Test
	public void emptyKeyIsNotSearched() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// A key of two spaces counts as empty: the app stays on the search screen, shows the
		// search_empty toast and records no recent key.
		steps("#titlebar_search", "#search_et=  ", "#rightbutton");
		assertTrue(AppHarness.fragments().endsWith("CMSearchCourseAndNewsFragment"));
		assertEquals(AppHarness.top().getString(R.string.search_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new CMSearch(null).GetRecentKeyCount());
	}

	@Test
	public void manyResultsComeAPageAtATime() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// The one-letter key matches more than a page, so the first load holds exactly 10 rows.
		steps("#titlebar_search", "#search_et=s", "#rightbutton");
		ListView list = (ListView) AppHarness.top().findViewById(R.id.listSearch);
		assertEquals(10, rows(list));
		// Pulling up loads the next page into the same list, and once every page is in, the footer
		// shows the no-more hint.
		steps("up");
		assertTrue(rows(list) > 10);
		assertTrue(AppHarness.textsOnScreen(list).contains(AppHarness.top().getString(R.string.xlistview_footer_hint_nomore)));
	}

	/** The news search's hot keys are the keys searched most often, counted by the server. */
	@Test
	@SuppressWarnings("unchecked")
	public void hotKeysFollowTheSearchesMade() throws Exception {
		// The demo enterprise's news counters, keyed by search word.
		Map<String, Object> counts = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) AppHarness.seed
				.get("searchCounts")).get("demo")).get("news");
		AppHarness.signIn("alice", "alice123");
		steps("News", "Search");
		assertTrue(AppHarness.fragments().endsWith("CMSearchFragment"));
		// Before any tapping, market leads the hot keys and office is offered as well.
		assertEquals("market", CMSearchHotKey.GetInstance().GetNewsHotKeyItem(0));
		assertTrue(shows("office"));
		// office searched from its hot key until it leads
		while (((Number) counts.get("office")).intValue() <= ((Number) counts.get("market")).intValue()) {
			steps("office");
			assertTrue(shows("New office opens"));
			steps("back");
		}
		// Leaving and opening the search again reloads the hot keys, now ordered office, then
		// market.
		steps("back", "Search");
		assertEquals("office", CMSearchHotKey.GetInstance().GetNewsHotKeyItem(0));
		assertEquals("market", CMSearchHotKey.GetInstance().GetNewsHotKeyItem(1));
	}

	/** A course category's search: its words in two groups, a category word lists the category's courses. */
	@Test
	public void courseSearchWordsOfACategory() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// Opens the Sales category from the side menu's courses and taps rightbutton to reach that
		// category's search.
		steps("#leftbutton", "Courses", "Sales", "#rightbutton");
		assertTrue(AppHarness.fragments().endsWith("CMSearchNewFragment"));
		// The category's words fill the flow layout with exactly three children.
		assertEquals(3, ((android.view.ViewGroup) AppHarness.top().findViewById(R.id.id_flowlayout)).getChildCount());
		assertTrue(shows("communication") && shows("planning"));
		// Tapping a category word lists that category's four courses in this order.
		steps("Soft skills");
		List<String> titles = titles((ListView) AppHarness.top().findViewById(R.id.listSearch));
		assertEquals(Arrays.asList("Listening well", "Writing clear mails", "Handling complaints", "Time management"), titles);
	}

	private static void steps(String... steps) throws Exception {
		for (String s : steps) {
			// The failure message carries the step and AppHarness.describe(false), so a failed
			// step shows what the screen held.
			assertTrue(s + "\n" + AppHarness.describe(false), AppHarness.step(s));
		}
	}

	private static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		// Visits only the adapter positions between the headers and the footers. With 1 header, 1
		// footer and a count of 5, that is positions 1 to 3, each cast to TBrowserItem.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			out.add(((TBrowserItem) list.getItemAtPosition(i)).GetTitle());
		}
		return out;
	}

	private static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static boolean shows(String text) {
		// Searches the whole window of the top activity, so text in any fragment shown there
		// counts.
		return AppHarness.texts(AppHarness.top().getWindow().getDecorView()).contains(text);
	}
}
