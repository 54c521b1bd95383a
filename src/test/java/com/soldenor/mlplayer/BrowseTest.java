/*
 * Exercises the Courses and News tabs and the category menu. What the lists show is compared with
 * titles computed from AppHarness.seed. contents filters the seed to the demo enterprise and a
 * category, newestFirst orders by pubdate, and the first test re-sorts by likes. shownList finds
 * the visible list by walking nested fragment managers from the top activity, and titles reads the
 * adapter's TBrowserItem rows. The helpers are package-private statics so other tests in the
 * package can call them.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.talletia.app.zel.R;
import com.soldenor.mlplayer.business.TBrowserItem;

/** Browsing: the Courses and News tabs of the main screen, and the course category screens. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void courseOrderAndNewsCategoryShowServersListsAndNextPageAddsToThem() throws Exception {
		AppHarness.signIn("alice", "alice123");
		assertTrue(AppHarness.step("Courses"));
		assertTrue(AppHarness.step(AppHarness.top().getString(R.string.course_page_title_like)));
		// newestFirst runs first and List.sort is stable, so two courses with equal likes keep the
		// newer one first after the descending likes sort on the next line.
		List<Map<String, Object>> liked = newestFirst(contents("courses", null));
		liked.sort(Comparator.comparing((Map<String, Object> c) -> -((Number) c.get("likes")).intValue()));
		ListView list = shownList();
		// Only the first ten rows are loaded at first; the "up" step at the list's end brings in
		// the rest.
		assertEquals(titles(liked.subList(0, 10)), titles(list));
		assertTrue(AppHarness.step("up"));   // pulled up at its end, the list loads the next page
		assertEquals(titles(liked), titles(list));

		assertTrue(AppHarness.step("News"));
		List<Map<String, Object>> company = newestFirst(contents("news", "n-company"));
		ListView news = shownList();
		assertEquals(titles(company), titles(news));
		// The headtitle view shows the newest company news item.
		assertEquals(company.get(0).get("title"), ((TextView) news.findViewById(R.id.headtitle)).getText().toString());
	}

	@Test
	public void categoryWithoutLevelBelowShowsEmptyAndLeafOpensItsCourses() throws Exception {
		AppHarness.signIn("alice", "alice123");
		assertTrue(AppHarness.step("#leftbutton"));   // the home page's category menu
		assertTrue(AppHarness.step("Exams"));
		// A category with no level below shows the contacts_search_fail text as its empty notice.
		assertTrue(AppHarness.describe(false).contains(AppHarness.top().getString(R.string.contacts_search_fail)));
		assertTrue(AppHarness.step("back"));

		assertTrue(AppHarness.step("#leftbutton"));
		assertTrue(AppHarness.step("Courses"));
		assertTrue(AppHarness.step("Sales"));
		assertEquals(titles(newestFirst(contents("courses", "c-sales"))), titles(shownList()));
	}

	// ---------------------------------------------------------------- helpers
	/** The list of the page on top of the screen. */
	static ListView shownList() {
		ListView found = null;
		// Each later visible fragment overwrites found, so the innermost page's list wins, since
		// shownFragments lists outermost first.
		for (Fragment f : shownFragments()) {
			View v = f.getView().findViewById(R.id.list);
			if (v instanceof ListView) {
				found = (ListView) v;
			}
		}
		assertTrue("no list shows", found != null);
		return found;
	}

	/** The fragments the user sees, outermost first. */
	static List<Fragment> shownFragments() {
		List<Fragment> out = new ArrayList<Fragment>();
		android.support.v4.app.FragmentManager fm = ((android.support.v4.app.FragmentActivity) AppHarness.top())
				.getSupportFragmentManager();
		// One level is handled per pass: the last fragment at that level that is visible,
		// user-visible and has a non-empty visible rectangle is kept, and then its child manager
		// is searched. Hidden pager pages fail these checks, and the walk stops at a level with
		// none.
		while (fm != null && fm.getFragments() != null) {
			Fragment seen = null;
			for (Fragment f : fm.getFragments()) {
				if (f != null && f.isVisible() && f.getUserVisibleHint() && f.getView() != null
						&& f.getView().getGlobalVisibleRect(new android.graphics.Rect())) {
					seen = f;
				}
			}
			if (seen == null) {
				break;
			}
			out.add(seen);
			fm = seen.getChildFragmentManager();
		}
		return out;
	}

	/** Scrolls the list to the position, as a finger would, and returns the row that shows it. */
	static View scrollTo(ListView list, int at) throws Exception {
		assertTrue(at >= 0);
		list.setSelection(at);
		AppHarness.settle();
		// getChildAt counts only laid-out rows, so the first visible position is subtracted:
		// selecting 25 with row 23 first on screen returns child 2.
		return list.getChildAt(at - list.getFirstVisiblePosition());
	}

	/** The contents the list holds (header and footer rows left out). */
	static List<TBrowserItem> rows(ListView list) {
		List<TBrowserItem> out = new ArrayList<TBrowserItem>();
		ListAdapter a = list.getAdapter();
		// Header and footer rows are not TBrowserItem and are skipped by the instanceof test; a
		// list without an adapter gives an empty result.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i) instanceof TBrowserItem) {
				out.add((TBrowserItem) a.getItem(i));
			}
		}
		return out;
	}

	static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		for (TBrowserItem item : rows(list)) {
			out.add(item.GetTitle());
		}
		return out;
	}

	static List<String> titles(List<Map<String, Object>> contents) {
		List<String> out = new ArrayList<String>();
		for (Map<String, Object> c : contents) {
			out.add((String) c.get("title"));
		}
		return out;
	}

	static List<Map<String, Object>> newestFirst(List<Map<String, Object>> l) {
		// Sorts the given list in place, descending by pubdate compared as strings, and returns
		// that same list.
		l.sort(Comparator.comparing((Map<String, Object> c) -> (String) c.get("pubdate")).reversed());
		return l;
	}

	/** alice's enterprise's courses or news, of one category or all, in the seed's order. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> contents(String key, String category) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : (List<Map<String, Object>>) AppHarness.seed.get(key)) {
			// Only entries whose eid is demo count, and a null category keeps every category.
			if ("demo".equals(c.get("eid")) && (category == null || category.equals(c.get("category")))) {
				out.add(c);
			}
		}
		return out;
	}
}
