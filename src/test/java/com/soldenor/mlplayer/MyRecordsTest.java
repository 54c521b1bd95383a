package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.TClassItem;

/** A24: favourites, learning records, feedback and about, opened from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class MyRecordsTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void favouriteAddedFromAContentIsListedAndRemoved() throws Exception {
		CMMainUI main = MainScreenTest.mainAs("alice", "alice123");
		// a content screen's favourite button (CMGlobal.FavoriteItem) on a course
		TClassItem course = new TClassItem();
		course.SetID("k2");
		course.SetTitle("Negotiation");
		course.SetFlag("course");
		CMGlobal.getInstance().FavoriteItem(main, course);
		assertEquals(main.getString(R.string.favoritesuccess), ShadowToast.getTextOfLatestToast());
		CMGlobal.getInstance().FavoriteItem(main, course);
		assertEquals(main.getString(R.string.favoritehave), ShadowToast.getTextOfLatestToast());

		CMFavoriteFragment favourites = (CMFavoriteFragment) MainScreenTest.openFromMenu(main, R.string.myfavorite);
		final ListView list = (ListView) favourites.getView().findViewById(R.id.list);
		waitForRows(list, Arrays.asList("Negotiation", "Courses"));

		// a long press offers delete
		favourites.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(list.getHeaderViewsCount()), list.getHeaderViewsCount(), 0);
			}
		});
		assertEquals(main.getString(R.string.unfavoritesuccess), ShadowToast.getTextOfLatestToast());
		AppHarness.waitFor("the list to empty", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount();
			}
		});
	}

	@Test
	public void noFavouritesShowsTheEmptyView() throws Exception {
		CMMainUI main = MainScreenTest.mainAs("bob", "bob123");
		final CMFavoriteFragment favourites = (CMFavoriteFragment) MainScreenTest.openFromMenu(main, R.string.myfavorite);
		AppHarness.waitFor("the empty view", new Callable<Boolean>() {
			public Boolean call() {
				View empty = ((ListView) favourites.getView().findViewById(R.id.list)).getEmptyView();
				return empty != null && empty.getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void learningRecordsNewestFirst() throws Exception {
		CMMainUI main = MainScreenTest.mainAs("alice", "alice123");
		// alice opens a course page (the page view asks the server with her session)
		InputStream page = new URL("http://127.0.0.1:" + AppHarness.learningPort + "/mlp/page/course?id=k4&sid="
				+ CMSettings.GetInstance().GetSID()).openStream();
		page.close();

		CMRecentContentFragment recent = (CMRecentContentFragment) MainScreenTest.openFromMenu(main, R.string.mylearnfile);
		ListView list = (ListView) recent.getView().findViewById(R.id.list);
		// the course just opened, then the seed's records: the news of Dec 6, the course of Dec 1
		waitForRows(list, Arrays.asList("Listening well", "Courses", "New office opens", "News", "Negotiation", "Courses"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void feedbackGoesToTheServer() throws Exception {
		CMMainUI main = MainScreenTest.mainAs("alice", "alice123");
		MainScreenTest.openMenu(main);
		main.findViewById(R.id.menu).findViewById(R.id.feedback).performClick();
		final Activity screen = AppHarness.next(main);
		EditText suggestion = (EditText) screen.findViewById(R.id.EditSuggestion);
		screen.findViewById(R.id.rightbutton).performClick();
		assertEquals(screen.getString(R.string.suggestion_isempty), ShadowToast.getTextOfLatestToast());

		suggestion.setText("More sales courses please");
		((EditText) screen.findViewById(R.id.edit)).setText("alice@demo.example");
		screen.findViewById(R.id.rightbutton).performClick();
		AppHarness.waitFor("the screen to close", new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertEquals(screen.getString(R.string.suggestion_success), ShadowToast.getTextOfLatestToast());
		List<Map<String, Object>> stored = (List<Map<String, Object>>) AppHarness.seed.get("feedback");
		Map<String, Object> last = stored.get(stored.size() - 1);
		assertEquals(Arrays.asList("u1", "More sales courses please", "alice@demo.example"),
				Arrays.asList(last.get("user"), last.get("content"), last.get("contact")));
	}

	/** Waits until the list's rows show these titles and kinds, in this order. */
	private static void waitForRows(final ListView list, final List<String> titlesAndKinds) throws Exception {
		AppHarness.waitFor("rows " + titlesAndKinds, new Callable<Boolean>() {
			public Boolean call() {
				List<String> shown = new ArrayList<String>();
				for (int i = 0; i < list.getChildCount(); i++) {
					View title = list.getChildAt(i).findViewById(R.id.course_title);
					if (title != null) {
						shown.add(((TextView) title).getText().toString());
						shown.add(((TextView) list.getChildAt(i).findViewById(R.id.course_category)).getText().toString());
					}
				}
				return shown.equals(titlesAndKinds);
			}
		});
	}
}
