/*
 * Checks live broadcasts against the test servers. The tests cover the list's order and its
 * description toggle, and opening a broadcast's web page. They also push CMBroadcastFragment
 * directly for a broadcast the user may not watch and for one that has ended. Finally they call
 * CMBroadcastInfo.GetDetailByID with a listener for a broadcast of another enterprise. Every test
 * gets freshly started servers and signs in with a seed account.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.soldenor.mlplayer.business.CMBroadcastInfo;
import com.soldenor.mlplayer.business.IMCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

/** Live broadcasts: the list, a broadcast's page, the answers the detail screen names. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

	@Before
	public void servers() throws Exception {
		// The servers are started before the app is pointed at them, so each test begins against
		// running servers.
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void theListShowsLiveThenComingThenEndedAndOpensAPage() throws Exception {
		AppHarness.signIn("alice", "alice123");
		assertTrue(AppHarness.step("More"));
		assertTrue(AppHarness.step("Live"));
		List<String> shown = AppHarness.textsOnScreen(AppHarness.top().findViewById(R.id.list));
		// Every occurrence of the description2 string is removed first, so only the alternating
		// title and state texts are compared in order.
		assertEquals(Arrays.asList("Quarterly sales review", "Live", "Model B launch", "Coming soon", "Year-end kickoff", "Ended"),
				without(shown, AppHarness.top().getString(R.string.description2)));
		assertFalse(shown.contains("Managers' briefing"));   // for managers only

		assertTrue(AppHarness.step("Show description"));
		// After the toggle, index 2 holds the first broadcast's description, placed after its
		// title and state.
		assertTrue(AppHarness.textsOnScreen(AppHarness.top().findViewById(R.id.list)).get(2)
				.startsWith("The quarter's numbers, live from head office; "));

		assertTrue(AppHarness.step("Quarterly sales review"));
		assertTrue(AppHarness.fragments().endsWith("CMBroadcastFragment"));
		WebView page = (WebView) AppHarness.top().findViewById(R.id.webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/page/live?id=b1"));
	}

	/** A broadcast the user's position may not watch is answered -17, which the screen names and closes on. */
	@Test
	public void aBroadcastTheUserMayNotWatchIsRefused() throws Exception {
		AppHarness.signIn("alice", "alice123");
		((BaseActivity) AppHarness.top()).PushFragmentToDetails(CMBroadcastFragment.newInstance("b4", null, "Managers' briefing"));
		AppHarness.settle();
		assertTrue(AppHarness.texts(AppHarness.dialog().getWindow().getDecorView())
				.contains(AppHarness.top().getString(R.string.nopowercourseware)));
		assertTrue(AppHarness.step("OK"));
		assertTrue(AppHarness.top() instanceof CMMainUI);

		// one that is over shows its page and says there is no live broadcast now
		((BaseActivity) AppHarness.top()).PushFragmentToDetails(CMBroadcastFragment.newInstance("b3", null, "Year-end kickoff"));
		AppHarness.settle();
		assertEquals(AppHarness.top().getString(R.string.broadcast_nothing), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf((WebView) AppHarness.top().findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/page/live?id=b3"));
	}

	/** A broadcast of another enterprise is unknown to the user: nothing (4), no row. */
	@Test
	public void anotherEnterprisesBroadcastIsNothing() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// -100 means "no answer yet", and waitFor polls until the listener overwrites it. A
		// one-element array is used because the anonymous listener can only capture an effectively
		// final local.
		final int[] result = {-100};
		CMBroadcastInfo info = new CMBroadcastInfo(new IMCommon.IMUpdateDataListener() {
			public void OnUpdateDataProgress(int nPercent) {
			}

			public void OnUpdateDataFinish(int r) {
				result[0] = r;
			}
		});
		// Only the call is asserted here; the outcome is read from the code the listener receives.
		assertTrue(info.GetDetailByID("b5"));
		AppHarness.waitFor("the detail", () -> result[0] != -100);
		assertEquals(4, result[0]);
		assertEquals(0, info.size());
	}

	private static List<String> without(List<String> l, String s) {
		// Works on a copy so the caller's list stays unchanged, and removeAll drops every equal
		// entry, not only the first.
		List<String> out = new ArrayList<String>(l);
		out.removeAll(Arrays.asList(s));
		return out;
	}
}
