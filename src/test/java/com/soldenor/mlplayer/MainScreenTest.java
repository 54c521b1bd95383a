/*
 * Tests of the main screen after sign-in. They check the home page's unread mark, the side menu's
 * profile texts, and the applications list. The expected list is built from the seed's "demo"
 * categories: the children of "app" categories, in seed order, without settings and feedback. Its
 * badges come from the counts CMUnDone holds. The test ends by tapping a row and checking the
 * detail screen it opens. page finds a tab's fragment by class, and fromMenu signs in and opens a
 * side-menu entry for other tests.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMUnDone;
import com.soldenor.mlplayer.phone.DetailActivity;

/** The main screen's side menu, home page message mark and applications page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void menuShowsProfileAndApplicationsOpenTheirScreens() throws Exception {
		// The cast holds because sign-in lands on the main activity.
		CMMainUI main = (CMMainUI) AppHarness.signIn("alice", "alice123");
		// the home page's message entry is marked: alice has unread messages
		assertEquals(View.VISIBLE, page(main, CMHomePageFragment.class).getView().findViewById(R.id.wrongtext).getVisibility());

		// the side menu: alice's profile as the server computes it (credit 120: level Learner, 100 to 300)
		assertTrue(AppHarness.step("menu"));
		List<String> texts = AppHarness.texts(main.findViewById(R.id.menu));
		// containsAll checks only that the texts are present, not their order.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Alice Wang", "Learner", "120/299")));
		assertTrue(AppHarness.step("back"));

		// the applications page: the "More" category's children but settings and feedback, with
		// alice's undone exams, surveys and sign-ins as the server counts them (CMUnDone) as badges
		assertTrue(AppHarness.step("More"));
		ListView list = (ListView) page(main, CMApplicationFragment.class).getView().findViewById(R.id.list);
		Map<String, String> types = new LinkedHashMap<String, String>();
		// Only "app" categories contribute; any other type gives an empty list. The LinkedHashMap
		// keeps the seed's order, and a repeated title keeps its first position.
		for (Map<String, Object> c : (List<Map<String, Object>>) ((Map<String, Object>) AppHarness.seed.get("categories")).get("demo")) {
			for (Map<String, Object> k : "app".equals(c.get("type")) ? (List<Map<String, Object>>) c.get("children")
					: new ArrayList<Map<String, Object>>()) {
				if (!"setting".equals(k.get("type")) && !"feedback".equals(k.get("type"))) {
					types.put((String) k.get("title"), (String) k.get("type"));
				}
			}
		}
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((CMCategoryItem) list.getItemAtPosition(i)).GetTitle());
		}
		// Titles come from the adapter's items, so every row counts, including those not laid out.
		assertEquals(new ArrayList<String>(types.keySet()), titles);
		// getChildCount covers only the rows laid out, so badges are checked for those rows only.
		for (int i = 0; i < list.getChildCount(); i++) {
			String title = ((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString();
			TextView badge = (TextView) list.getChildAt(i).findViewById(R.id.value);
			// Only exam, survey and train_signin rows carry counts. For example, a count of 0
			// expects null, which means the badge must be hidden.
			int count = Arrays.asList("exam", "survey", "train_signin").contains(types.get(title)) ? undone(types.get(title)) : 0;
			// A hidden badge is read as null, so it matches a zero count.
			assertEquals(title, count > 0 ? String.valueOf(count) : null,
					badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null);
		}

		// a row opens its screen
		assertTrue(AppHarness.step("Exams"));
		assertTrue(AppHarness.top() instanceof DetailActivity);
		assertTrue(CMGlobal.getInstance().mDetailFragment instanceof CMExamCenterFragment);
		assertEquals("Exams", AppHarness.texts(AppHarness.top().findViewById(R.id.titletext)).get(0));
	}

	/** The count CMUnDone holds for this type. */
	private static int undone(String type) {
		// Returns the first entry of that type, or 0 when CMUnDone has none.
		for (int i = 0; i < CMUnDone.GetInstance().size(); i++) {
			if (CMUnDone.GetInstance().get(i).GetType().equals(type)) {
				return CMUnDone.GetInstance().get(i).GetItemCount();
			}
		}
		return 0;
	}

	/** The page of this kind among the main screen's tabs. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T page(CMMainUI main, Class<T> cls) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return (T) f;
			}
		}
		// Fails the calling test and names the missing fragment class.
		throw new AssertionError("no " + cls.getSimpleName());
	}

	/** Signs in, opens the side menu and taps the entry showing this text. */
	static Fragment fromMenu(String user, String password, String entry) throws Exception {
		AppHarness.signIn(user, password);
		assertTrue(AppHarness.step("menu"));
		assertTrue(entry + "\n" + AppHarness.describe(false), AppHarness.step(entry));
		// Returns whichever detail fragment the entry opened, for the caller to check.
		return CMGlobal.getInstance().mDetailFragment;
	}
}
