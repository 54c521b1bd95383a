package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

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
		CMMainUI main = AppHarness.toMain(AppHarness.login(AppHarness.launchToLogin(), "alice", "alice123"));
		CMBrowserNewFragment courses = (CMBrowserNewFragment) tab(main, "Courses");
		click(courses.getView(), main.getString(R.string.course_page_title_like));
		List<Map<String, Object>> liked = contents("courses", null);
		liked.sort(Comparator.comparing((Map<String, Object> c) -> (String) c.get("pubdate")).reversed());
		liked.sort(Comparator.comparing((Map<String, Object> c) -> -((Number) c.get("likes")).intValue()));
		final ListView list = shownList(courses, 10);
		assertEquals(titles(liked.subList(0, 10)), titles(list));
		list.setSelection(list.getCount() - 1);   // scrolled to the end, the footer loads the next page
		AppHarness.waitFor("the footer", new Callable<Boolean>() {
			public Boolean call() {
				return list.getLastVisiblePosition() == list.getCount() - 1;
			}
		});
		click(list, main.getString(R.string.xlistview_footer_hint_normal));
		waitForRows(list, liked.size());
		assertEquals(titles(liked), titles(list));

		CMBrowserNewFragment news = (CMBrowserNewFragment) tab(main, "News");
		List<Map<String, Object>> company = contents("news", "n-company");
		ListView newsList = shownList(news, company.size());
		assertEquals(titles(company), titles(newsList));
		assertEquals(company.get(0).get("title"),
				((TextView) newsList.findViewById(R.id.headtitle)).getText().toString());   // the banner
	}

	@Test
	public void categoryWithoutLevelBelowShowsEmptyAndLeafOpensItsCourses() throws Exception {
		CMMainUI main = AppHarness.toMain(AppHarness.login(AppHarness.launchToLogin(), "alice", "alice123"));
		Activity empty = open(main, CMCourseCategoryFragment.newInstance(category("Exams", "exam")));
		final View emptyLayout = empty.findViewById(R.id.emptyLayout);
		AppHarness.waitFor("the empty category to say so", new Callable<Boolean>() {
			public Boolean call() {
				return emptyLayout.getVisibility() == View.VISIBLE;
			}
		});

		Activity levels = open(main, CMCourseCategoryFragment.newInstance(category("Courses", "course")));
		final ListView list = (ListView) levels.findViewById(R.id.list);
		waitForRows(list, 3);
		click(list, "Sales");
		CMSearchBrowserFragment sales = (CMSearchBrowserFragment) CMGlobal.getInstance().mDetailFragment;
		AppHarness.next(levels);
		List<Map<String, Object>> expected = contents("courses", "c-sales");
		expected.sort(Comparator.comparing((Map<String, Object> c) -> (String) c.get("pubdate")).reversed());
		assertEquals(titles(expected), titles(shownList(sales, expected.size())));
	}

	// ---------------------------------------------------------------- helpers
	static Bundle category(String title, String id) {
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("categoryid", id);
		b.putString("flag", "category");
		return b;
	}

	/** Opens a screen as the app does (PushFragmentToDetails) and returns its activity. */
	static Activity open(Activity from, BaseFragment f) {
		((BaseActivity) from).PushFragmentToDetails(f);
		return AppHarness.next(from);
	}

	/** Taps the main screen's tab with this title and returns its page once it shows. */
	static Fragment tab(final CMMainUI main, String title) throws Exception {
		click(main.findViewById(R.id.botomradio), title);
		final Fragment[] page = new Fragment[1];
		AppHarness.waitFor("the " + title + " tab", new Callable<Boolean>() {
			public Boolean call() {
				for (Fragment f : main.getSupportFragmentManager().getFragments()) {
					if (f instanceof CMBrowserNewFragment && f.getUserVisibleHint() && f.getView() != null) {
						page[0] = f;
					}
				}
				return page[0] != null;
			}
		});
		return page[0];
	}

	/** The list of the page the browser shows, once it holds count rows. */
	static ListView shownList(final Fragment browser, int count) throws Exception {
		final ListView[] list = new ListView[1];
		AppHarness.waitFor("the page's list", new Callable<Boolean>() {
			public Boolean call() {
				for (Fragment f : browser.getChildFragmentManager().getFragments()) {
					if (f.getUserVisibleHint() && f.getView() != null) {
						list[0] = (ListView) f.getView().findViewById(R.id.list);
					}
				}
				return list[0] != null;
			}
		});
		waitForRows(list[0], count);
		return list[0];
	}

	static void waitForRows(final ListView list, final int count) throws Exception {
		AppHarness.waitFor(count + " rows", new Callable<Boolean>() {
			public Boolean call() {
				int n = 0;
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					n += list.getAdapter().getItem(i) != null ? 1 : 0;
				}
				return n == count;
			}
		});
	}

	/** The contents the list holds (header and footer rows left out). */
	static List<TBrowserItem> rows(ListView list) {
		List<TBrowserItem> out = new ArrayList<TBrowserItem>();
		ListAdapter a = list.getAdapter();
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

	/** alice's enterprise's courses or news, of one category or all, in the seed's order. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> contents(String key, String category) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : (List<Map<String, Object>>) AppHarness.seed.get(key)) {
			if ("demo".equals(c.get("eid")) && (category == null || category.equals(c.get("category")))) {
				out.add(c);
			}
		}
		return out;
	}

	/**
	 * Taps what shows this text under v: a list row is clicked the way its list clicks it, any
	 * other view is clicked.
	 */
	static void click(View v, String text) throws Exception {
		View found = find(v, text);
		assertTrue("nothing shows " + text, found != null);
		for (View c = found; c.getParent() instanceof View; c = (View) c.getParent()) {
			if (c.hasOnClickListeners()) {
				c.performClick();
				return;
			}
			if (c.getParent() instanceof ListView) {
				ListView l = (ListView) c.getParent();
				int pos = l.getPositionForView(c);
				l.performItemClick(c, pos, l.getItemIdAtPosition(pos));
				return;
			}
		}
		found.performClick();
	}

	private static View find(View v, String text) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
