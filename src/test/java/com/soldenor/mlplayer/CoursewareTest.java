/*
 * Robolectric tests of courseware and news pages, offline downloads and their pause, resume and
 * delete, and the WE tool and WE app. Each test signs in and then drives the app with
 * AppHarness.step strings, checking the text dump from screen(). Download state is read from the
 * CMCourseDownload singleton, and the files on disk are checked through downloaded(). The WE app's
 * replies are collected in AppHarness.weAnswers in the order they arrive.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMCourseDownload;
import com.soldenor.mlplayer.business.CMSettings;

/** Courseware and news pages, downloads for offline study, the WE tool. */
@RunWith(RobolectricTestRunner.class)
public class CoursewareTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	private static String screen() {
		return AppHarness.describe(false);
	}

	private static File downloaded(String courseware, String file) {
		return new File(CMGlobal.getInstance().GetDataDir() + "/dld/download/" + courseware + "/" + file);
	}

	@Test
	public void coursewarePageOpensWithTheSessionAndItsLinkLeadsToACourse() throws Exception {
		AppHarness.signIn("alice", "alice123");
		for (String step : new String[] {"Courses", "Selling basics", "What customers want"}) {
			// Each step is passed as the message, so a failure names the step that did not run.
			assertTrue(step, AppHarness.step(step));
		}
		String shown = screen();
		assertTrue(shown, shown.contains("CMWmlFragment"));
		// The page is requested with the current session id in its URL.
		assertTrue(shown, shown.contains("/page/courseware?id=cw1&sid=" + CMSettings.GetInstance().GetSID()));
		assertTrue(shown, shown.contains("| Customers buy answers") && shown.contains("| Signed in as Alice Wang"));

		// a ulp:// link of the page opens the course in the app
		assertTrue(AppHarness.step("link=Next: the Negotiation course"));
		shown = screen();
		assertTrue(shown, shown.contains("CMCourseInfoFragment") && shown.contains("Win-win deals"));
	}

	@Test
	public void downloadedCourseOpensOfflineThroughTheLocalServer() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// The wifi step comes before Download; without it, as the off-Wi-Fi test shows, Download
		// first asks the user.
		for (String step : new String[] {"wifi", "Courses", "Selling basics", "Download"}) {
			assertTrue(step, AppHarness.step(step));
		}
		assertEquals("Added to downloads", ShadowToast.getTextOfLatestToast());
		for (String step : new String[] {"back", "menu", "My downloads", "Selling basics"}) {
			assertTrue(step, AppHarness.step(step));
		}
		String shown = screen();
		// The course's row shows the courseware size, 810B, and its downloaded state.
		assertTrue(shown, shown.contains("CMCourseDownloadFragment") && shown.contains("The first call\n  810B\n  Downloaded"));
		assertTrue(downloaded("cw2", "imsmanifest.xml").isFile());

		// the SCORM course: the local web server's frame page around the downloaded entry page
		assertTrue(AppHarness.step("The first call"));
		shown = screen();
		assertTrue(shown, shown.matches("(?s).*Page: http://127\\.0\\.0\\.1:\\d+/cw2/index\\.html/\n.*"));
		// The page must not come from the learning server's port, so the course is shown from the
		// local copy.
		assertFalse(shown, shown.contains(":" + AppHarness.learningPort + "/"));
		assertTrue(shown, shown.contains("| Plan the first call"));
	}

	@Test
	public void pausedDownloadResumesAndADeletedOneLeavesNoFiles() throws Exception {
		AppHarness.signIn("alice", "alice123");
		for (String step : new String[] {"wifi", "Courses", "Selling basics"}) {
			assertTrue(step, AppHarness.step(step));
		}
		// the download starts; its first progress waits for the main thread, and the download is paused there
		assertTrue(AppHarness.tap(AppHarness.top().findViewById(R.id.download)));
		CMCourseDownload downloads = CMCourseDownload.GetInstance();
		// Poll the downloaded size of item 0, part 0, until it is nonzero or 20 seconds pass.
		for (long end = System.currentTimeMillis() + 20000; Long.parseLong(downloads.GetCourseWareDownedSize(0, 0)) == 0
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(10);   // the main looper stands still meanwhile
		}
		downloads.Stop();
		AppHarness.settle();
		assertEquals(2, downloads.Status(0));
		// The course's second courseware has not arrived yet, so the pause came before the whole
		// course was downloaded.
		assertFalse(downloaded("cw2", "index.html").exists());

		for (String step : new String[] {"back", "menu", "My downloads", "Selling basics"}) {
			assertTrue(step, AppHarness.step(step));
		}
		String shown = screen();
		assertTrue(shown, shown.contains("Resume") && shown.contains("The first call\n  Paused"));
		assertTrue(AppHarness.step("Resume"));
		assertEquals(3, downloads.Status(0));
		// After resuming, files of both coursewares are on disk.
		assertTrue(downloaded("cw1", "style.css").isFile() && downloaded("cw2", "index.html").isFile());

		// a long press on the course offers delete
		assertTrue(AppHarness.step("hold=Selling basics"));
		assertTrue(AppHarness.step("Delete"));
		// Deleting removes the files asynchronously, so the test waits until the courseware's
		// directory is gone.
		AppHarness.waitFor("the files removed", () -> !downloaded("cw1", "index.html").getParentFile().exists());
		assertEquals(0, downloads.GetItemCount());
		assertFalse(screen().contains("Selling basics"));
	}

	@Test
	public void downloadOffWifiWaitsForTheUsersYesAndNeedsANetwork() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// Choosing Wait for Wi-Fi adds nothing to the downloads and leaves no dialog open.
		for (String step : new String[] {"Courses", "Selling basics", "Download", "Wait for Wi-Fi"}) {
			assertTrue(step, AppHarness.step(step));
		}
		assertEquals(0, CMCourseDownload.GetInstance().GetItemCount());
		assertNull(AppHarness.dialog());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.CONNECTIVITY_SERVICE);
		// With no active network, Download only shows a network error toast and again adds
		// nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(AppHarness.step("Download"));
		assertEquals("Network error, please try again", ShadowToast.getTextOfLatestToast());
		assertEquals(0, CMCourseDownload.GetInstance().GetItemCount());
	}

	@Test
	public void weToolIsDownloadedAndHandedToTheInstaller() throws Exception {
		AppHarness.signIn("alice", "alice123");
		for (String step : new String[] {"More", "WE tools"}) {
			assertTrue(step, AppHarness.step(step));
		}
		String shown = screen();
		assertTrue(shown, shown.contains("WE Tools 2.1\n  Size: 0.25 MB\n  Download"));
		assertTrue(AppHarness.step("Download"));
		assertTrue(screen(), AppHarness.step("Install"));
		// The last intent recorded is the one handed to the package installer.
		Intent install = AppHarness.outside.get(AppHarness.outside.size() - 1);
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// 256 * 1024 = 262144 bytes, which the list showed as 0.25 MB.
		assertTrue(apk.getName(), apk.getName().startsWith("wetools") && apk.length() == 256 * 1024);
	}

	@Test
	public void weAppGetsTheAccountWhenAllowedAndChecksItsSession() throws Exception {
		AppHarness.signIn("alice", "alice123");
		assertTrue(AppHarness.step("we"));
		assertTrue(screen(), screen().contains("asks to use your Mobile Learning account"));
		assertTrue(AppHarness.step("OK"));
		String sid = CMSettings.GetInstance().GetSID();
		// Once the user allows access, the first answer carries the current session id and the
		// user name.
		assertTrue(AppHarness.weAnswers.toString(), AppHarness.weAnswers.get(0).startsWith("3 {")
				&& AppHarness.weAnswers.get(0).contains("sessionid=" + sid) && AppHarness.weAnswers.get(0).contains("username=alice"));
		// Cleared so that index 0 below is the answer to weupload alone.
		AppHarness.weAnswers.clear();
		assertTrue(AppHarness.step("weupload"));
		assertEquals("-1", AppHarness.weAnswers.get(0));

		// after the session ended the WE app's ask goes through the app's sign-in and back
		assertTrue(AppHarness.step("we=kicked"));
		assertTrue(screen(), screen().contains("You are not signed in"));
		assertTrue(AppHarness.step("Sign in"));
		assertTrue(AppHarness.step("OK"));
		// Signing in again yields a new session id.
		assertFalse(sid.equals(CMSettings.GetInstance().GetSID()));
		// Index 1 follows the "-1" answer at index 0, and it carries the new session id.
		assertTrue(AppHarness.weAnswers.toString(), AppHarness.weAnswers.get(1).contains("sessionid=" + CMSettings.GetInstance().GetSID()));
	}
}
