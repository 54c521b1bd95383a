/*
 * Tests of the personal centre, opened from the side menu's profile: the profile texts, one grid
 * cell per menu title, the honour, rank and Z-coin web pages, and an avatar upload. The web pages
 * are checked by fetching again the URL the web view last loaded, so the assertions read the
 * server's HTML without rendering it. The upload test compares the head image URL held by CMMyInfo
 * before and after the upload, then reads the new picture from the server.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMMyInfo;

/** The personal centre, its honour, rank and Z-coin pages, and the avatar upload. */
@RunWith(RobolectricTestRunner.class)
public class MyCenterTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void centreShowsTheProfileAndOpensTheHonourAndRankPages() throws Exception {
		openCentre("alice", "alice123");
		List<String> texts = AppHarness.texts(AppHarness.top().getWindow().getDecorView());
		// Passing the collected texts as the message shows what was actually found when the check
		// fails; the score appears both alone and as 120/299.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Alice Wang", "Learner", "120", "120/299")));
		GridView grid = (GridView) AppHarness.top().findViewById(R.id.list);
		// The grid must have exactly one cell for each entry in the myinfo_menu_list_title array.
		assertEquals(AppHarness.top().getResources().obtainTypedArray(R.array.myinfo_menu_list_title).length(), grid.getCount());

		// honour: the server's page for alice (her session in the URL)
		assertTrue(AppHarness.step("#honor"));
		assertTrue(page().contains("Alice Wang: Learner"));
		// its right button: the enterprise's rank, alice (120) after dave (900)
		assertTrue(AppHarness.step("#rightbutton"));
		String rank = page();
		// Dave's line must come before Alice's bolded line, and Erin must not appear on the page
		// at all.
		assertTrue(rank, rank.indexOf("Dave Sun 900") < rank.indexOf("<b>Alice Wang 120</b>") && !rank.contains("Erin"));

		// The first back leaves the rank page and the second leaves the honour page, which returns
		// to the centre where the z_money view can be tapped.
		assertTrue(AppHarness.step("back"));
		assertTrue(AppHarness.step("back"));
		assertTrue(AppHarness.step("#z_money"));
		assertTrue(page().contains("Alice Wang holds 120 Z-coins"));
	}

	@Test
	public void avatarPickedFromTheGalleryIsUploaded() throws Exception {
		openCentre("bob", "bob123");
		String before = CMMyInfo.GetInstance().GetHeadimage();
		assertTrue(AppHarness.step("#headimage"));
		assertTrue(AppHarness.step("#button_album"));
		// The gallery step answers the picker with a picture, which starts the upload.
		assertTrue(AppHarness.step("gallery"));   // the gallery answers with a picture
		assertEquals(AppHarness.top().getString(R.string.uploadheadsuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, AppHarness.top().findViewById(R.id.dialog_view).getVisibility());   // no longer waiting

		String now = CMMyInfo.GetInstance().GetHeadimage();
		// The old URL must not already be an uploaded file, so a changed URL proves the upload;
		// the new one must point at the server's /file/ path with the head_u2_ prefix.
		assertTrue(before + " " + now, !before.contains("/file/") && now.contains("/file/head_u2_"));
		InputStream head = new URL(now).openStream();
		// Reading one byte that is not end of stream is enough to show that the URL serves
		// content.
		assertTrue(head.read() >= 0);   // the server serves the uploaded picture
		head.close();
	}

	/** The side menu's profile opens the personal centre. */
	private static void openCentre(String user, String password) throws Exception {
		AppHarness.signIn(user, password);
		assertTrue(AppHarness.step("menu"));
		assertTrue(AppHarness.step("#center_layout"));
		// mDetailFragment is the fragment the main screen shows, so this confirms that the centre
		// opened.
		assertTrue(CMGlobal.getInstance().mDetailFragment instanceof CMMyCenterNewFragment);
	}

	/** What the screen's web view shows: the page at the URL it loads. */
	private static String page() throws Exception {
		// The shadow records the last URL handed to the web view, and it is fetched again here
		// without any page rendering.
		String url = shadowOf((WebView) AppHarness.top().findViewById(R.id.webview)).getLastLoadedUrl();
		InputStream in = new URL(url).openStream();
		// The \A delimiter makes Scanner return the whole stream as one token; an empty body would
		// make next() throw.
		String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
		in.close();
		return html;
	}
}
