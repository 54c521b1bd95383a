/*
 * Tests of the side menu's favourites, learning records and feedback screens, each driven through
 * AppHarness steps against local servers. Favourites are added from a course screen, listed, and
 * removed through the fragment's context-menu handler with a fake menu item. Learning records are
 * created by fetching a course page with alice's session. Feedback is checked both through the
 * toasts and through the entries the server has stored in AppHarness.seed. The shared rows helper
 * reads the list rows as title and category pairs.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMSettings;

/** Favourites, learning records and feedback, opened from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class MyRecordsTest {

	/**
	 * Runs before each test, so every test starts with servers running and the app pointed at
	 * them.
	 */
	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void favouriteAddedFromAContentIsListedAndRemoved() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// the course screen's favourite button
		assertTrue(AppHarness.step("Courses"));
		assertTrue(AppHarness.step("Selling basics"));
		assertTrue(AppHarness.step("Favorite"));
		// The toast confirms that the favourite request succeeded before the list is opened.
		assertEquals(AppHarness.top().getString(R.string.favoritesuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(AppHarness.step("back"));

		assertTrue(AppHarness.step("menu"));
		assertTrue(AppHarness.step("My favorites"));
		// The favourites screen is taken from the main screen's detail fragment, so its list can
		// be read and its handler called directly.
		final CMFavoriteFragment favourites = (CMFavoriteFragment) CMGlobal.getInstance().mDetailFragment;
		final ListView list = (ListView) favourites.getView().findViewById(R.id.list);
		// Each row adds its title and its category, so the single favourite gives these two
		// entries.
		assertEquals(Arrays.asList("Selling basics", "Courses"), rows(list));

		// a long press offers delete
		favourites.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The menu info names the first row after the header views, at a position equal to
				// the header count, so the item removed is the first favourite.
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(list.getHeaderViewsCount()),
						list.getHeaderViewsCount(), 0);
			}
		});
		// Lets the removal request finish and the list refresh before the toast and the rows are
		// checked.
		AppHarness.settle();
		assertEquals(AppHarness.top().getString(R.string.unfavoritesuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(new ArrayList<String>(), rows(list));
	}

	@Test
	public void noFavouritesShowsTheEmptyView() throws Exception {
		// Bob has no favourites in the servers' data, so his list has no rows.
		CMFavoriteFragment favourites = (CMFavoriteFragment) MainScreenTest.fromMenu("bob", "bob123", "My favorites");
		// A ListView shows its empty view only when its adapter holds no items.
		View empty = ((ListView) favourites.getView().findViewById(R.id.list)).getEmptyView();
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void learningRecordsNewestFirst() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// alice opens a course page (the page view asks the server with her session)
		InputStream page = new URL("http://127.0.0.1:" + AppHarness.learningPort + "/mlp/page/course?id=k4&sid="
				+ CMSettings.GetInstance().GetSID()).openStream();
		// Opening the stream sends the request that records alice's visit; the body is never read.
		page.close();

		assertTrue(AppHarness.step("menu"));
		assertTrue(AppHarness.step("Learning record"));
		ListView list = (ListView) CMGlobal.getInstance().mDetailFragment.getView().findViewById(R.id.list);
		// the course just opened first, the seed's records after it
		List<String> rows = rows(list);
		// The course fetched just above must be the first row, ahead of records from the seed.
		assertEquals(Arrays.asList("Listening well", "Courses"), rows.subList(0, 2));
		assertTrue(rows.toString(), rows.contains("New office opens"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void feedbackGoesToTheServer() throws Exception {
		AppHarness.signIn("alice", "alice123");
		assertTrue(AppHarness.step("menu"));
		assertTrue(AppHarness.step("#feedback"));
		assertTrue(AppHarness.step("#rightbutton"));
		// Submitting with an empty suggestion is refused with a toast, and the screen stays open
		// for the next steps.
		assertEquals(AppHarness.top().getString(R.string.suggestion_isempty), ShadowToast.getTextOfLatestToast());

		// A step of the form #id=text types the text into the view with that id.
		assertTrue(AppHarness.step("#EditSuggestion=More sales courses please"));
		assertTrue(AppHarness.step("#edit=alice@demo.example"));
		assertTrue(AppHarness.step("#rightbutton"));
		// A successful submit returns to the main screen.
		assertTrue(AppHarness.top() instanceof CMMainUI);
		assertEquals(AppHarness.top().getString(R.string.suggestion_success), ShadowToast.getTextOfLatestToast());
		// The server appends to this seed list, so the last entry is the feedback just sent.
		List<Map<String, Object>> stored = (List<Map<String, Object>>) AppHarness.seed.get("feedback");
		Map<String, Object> last = stored.get(stored.size() - 1);
		// The server stores the sender as u1, along with the suggestion text and the contact
		// exactly as typed.
		assertEquals(Arrays.asList("u1", "More sales courses please", "alice@demo.example"),
				Arrays.asList(last.get("user"), last.get("content"), last.get("contact")));
	}

	/** The title and kind of each row the list shows, in order. */
	static List<String> rows(ListView list) {
		List<String> shown = new ArrayList<String>();
		// Only child views that are currently laid out are read, so rows scrolled off screen are
		// missing from the result.
		for (int i = 0; i < list.getChildCount(); i++) {
			View title = list.getChildAt(i).findViewById(R.id.course_title);
			// Child views without a course_title, such as header or footer views, are skipped; for
			// any row that has a title, a course_category view is expected as well.
			if (title != null) {
				shown.add(((TextView) title).getText().toString());
				shown.add(((TextView) list.getChildAt(i).findViewById(R.id.course_category)).getText().toString());
			}
		}
		return shown;
	}
}
