/*
 * Tests the shake feature. From the More tab, a shake on CMShakeFragment must list up to three
 * distinct demo courses taken from the seed. On the main screen, a shake opens the shake course
 * screen only while the settings switch is on. The second test turns the switch off through a
 * settings fragment pushed directly, then checks that a shake leaves the main screen and its
 * browser fragment in place.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.TBrowserItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.talletia.app.zel.R;

/** Shake for a course: the accelerometer, the shake screens, the settings' shake switch. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aShakeListsCoursesFromTheServer() throws Exception {
		AppHarness.signIn("alice", "alice123");
		assertTrue(AppHarness.step("More"));
		assertTrue(AppHarness.step("Shake"));
		assertTrue(AppHarness.fragments().endsWith("CMShakeFragment"));
		assertTrue(AppHarness.step("shake"));
		assertTrue(AppHarness.fragments().endsWith("CMShakeCourseFragment"));

		// Titles of the seed courses whose eid is demo; every listed item must be one of them.
		List<String> demoCourses = new ArrayList<String>();
		for (Map<String, Object> c : (List<Map<String, Object>>) AppHarness.seed.get("courses")) {
			if ("demo".equals(c.get("eid"))) {
				demoCourses.add((String) c.get("title"));
			}
		}
		ListView list = (ListView) AppHarness.top().findViewById(R.id.list);
		// At most three are listed: 5 demo courses give 3 rows, 2 give only 2.
		assertEquals(Math.min(3, demoCourses.size()), list.getAdapter().getCount());
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TBrowserItem item = (TBrowserItem) list.getAdapter().getItem(i);
			assertTrue(item.GetTitle(), demoCourses.contains(item.GetTitle()));
			// No course may appear twice, and each item's model must be 0.
			assertFalse("picked twice: " + item.GetTitle(), shown.contains(item.GetTitle()));
			assertEquals(0, item.GetModel());
			shown.add(item.GetTitle());
		}
		// The first picked course must show as text in the list.
		assertTrue(AppHarness.textsOnScreen(list).contains(shown.get(0)));
	}

	/** The main screen opens the shake screen on a shake while the setting is on, and no more once it is switched off. */
	@Test
	public void shakeSwitchedOffInSettingsLeavesTheMainScreen() throws Exception {
		AppHarness.signIn("bob", "bob123");
		assertTrue(AppHarness.step("Courses"));
		assertTrue(AppHarness.step("shake"));
		assertTrue(AppHarness.fragments().endsWith("CMShakeCourseFragment"));
		assertTrue(AppHarness.step("back"));

		// the side menu's settings row
		((BaseActivity) AppHarness.top()).PushFragmentToDetails(CMSettingFragment.newInstance(new Bundle()));
		AppHarness.settle();
		assertTrue(CMSettings.GetInstance().GetShake());
		// The ymove label may sit deeper than its row, so the search climbs parents until a view
		// holds settingbutton.
		View row = AppHarness.find(0, AppHarness.top().getString(R.string.ymove));
		while (row.findViewById(R.id.settingbutton) == null) {
			row = (View) row.getParent();
		}
		assertTrue(AppHarness.tap(row.findViewById(R.id.settingbutton)));   // the row's switch
		AppHarness.settle();
		// The setting reads off right after the tap.
		assertFalse(CMSettings.GetInstance().GetShake());
		assertTrue(AppHarness.step("back"));

		assertTrue(AppHarness.top() instanceof CMMainUI);
		// With shake off, the same step keeps CMMainUI on top with its CMBrowserNewFragment.
		assertTrue(AppHarness.step("shake"));
		assertTrue(AppHarness.top() instanceof CMMainUI);
		assertTrue(AppHarness.fragments().contains("CMBrowserNewFragment"));
	}
}
