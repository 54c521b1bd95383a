/*
 * Tests of course media. A video plays to its end, with the controller's times and the progress
 * events checked. A damaged file shows the screen's failure message. Flash courseware is handed to
 * the FlashPlayer activity, or the app shows its toast once that package is removed. record puts a
 * logging observer on the play utility; it passes every event on to the video screen, so the
 * screen keeps updating while the test watches the event order.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

/** Video, audio and Flash courseware, opened from their course's info page. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void videoPlaysToTheEndWithProgressAndPositionShown() throws Exception {
		AppHarness.signIn("alice", "alice123");
		assertTrue(AppHarness.step("Courses"));
		assertTrue(AppHarness.step("Negotiation"));
		assertTrue(AppHarness.step("Role play: the price talk"));
		CMVideoUI video = (CMVideoUI) AppHarness.top();
		// Set after the screen opened, so only events from this point on are logged.
		List<String> events = record(video);
		assertTrue(AppHarness.step("#videoctrl"));   // the controller over the video
		// The controller is a popup. Its time view shows the length and time_current shows the
		// position.
		TextView position = (TextView) AppHarness.popup().getContentView().findViewById(R.id.time_current);
		assertEquals("00:12", ((TextView) AppHarness.popup().getContentView().findViewById(R.id.time)).getText().toString());
		int shown = seconds(position.getText().toString());
		assertTrue(shown > 0 && shown < 12);
		// The play utility reports milliseconds; integer division truncates them to the whole
		// seconds shown.
		assertEquals(shown, CMGlobal.getInstance().GetPlayUtility().GetPosition() / 1000);

		// Lets the harness's time run on past the 12-second length, so playback reaches its end.
		AppHarness.pass(15);
		assertEquals("OnAllCompleted", events.get(events.size() - 1));
		int last = -1, progress = 0;
		for (String e : events) {
			if (e.startsWith("ProgressChange ")) {
				// The 15 characters cut off are "ProgressChange ", which leaves the position in
				// milliseconds.
				int at = Integer.parseInt(e.substring(15));
				assertTrue(at >= last);
				last = at;
				progress++;
			}
		}
		assertTrue(progress >= 3);
		// The last position is 12000 milliseconds, which matches the "00:12" length.
		assertEquals(12000, last);
		assertEquals(video.getString(R.string.playerend), ((TextView) video.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void damagedMediaFileFailsWithTheScreensMessage() throws Exception {
		AppHarness.signIn("alice", "alice123");
		openProductTour();
		assertTrue(AppHarness.step("Model B teaser"));   // its file is cut off before the movie's header
		CMVideoUI video = (CMVideoUI) AppHarness.top();
		assertEquals(video.getString(R.string.playerfailed), ((TextView) video.findViewById(R.id.text)).getText().toString());
		// The play utility must not be playing after the failure.
		assertFalse(CMGlobal.getInstance().GetPlayUtility().IsPlaying());
	}

	@Test
	public void flashCoursewareGoesToTheFlashPlayerOrTellsThereIsNone() throws Exception {
		AppHarness.signIn("alice", "alice123");
		openProductTour();
		// played is never cleared, so the test counts from its current size.
		int played = FlashPlayer.played.size();
		assertTrue(AppHarness.step("Model A in motion"));
		assertEquals(played + 1, FlashPlayer.played.size());
		String url = FlashPlayer.played.get(played).toString();
		assertTrue(url, url.startsWith("http://127.0.0.1:" + AppHarness.learningPort + "/") && url.contains("/file/model-a.swf"));
		assertTrue(AppHarness.fragments().startsWith("CMCourseInfoFragment"));   // the player returned, the Flash screen closed

		// With the package gone the app finds no player: it shows its toast and hands over no URL.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(FlashPlayer.PACKAGE);
		assertTrue(AppHarness.step("Model A in motion"));
		assertEquals(AppHarness.top().getString(R.string.notflash), ShadowToast.getTextOfLatestToast());
		assertEquals(played + 1, FlashPlayer.played.size());
	}

	// ---------------------------------------------------------------- helpers
	private static void openProductTour() throws Exception {
		assertTrue(AppHarness.step("#leftbutton"));
		assertTrue(AppHarness.step("Courses"));
		assertTrue(AppHarness.step("Products"));
		assertTrue(AppHarness.step("Product tour"));
	}

	/** The player's events from now on, as they reach the screen. */
	private static List<String> record(final CMVideoUI video) {
		final List<String> events = new ArrayList<String>();
		// Replaces whatever observer the play utility had.
		CMGlobal.getInstance().GetPlayUtility().SetObserver(new IMDataInter.IMPlayerUtilityObserver() {
			public void StateChange(int nNew, int nOld) {
				events.add("StateChange " + nNew);
				video.StateChange(nNew, nOld);
			}

			public void ProgressChange(int nBufPer, int nPlayPos) {
				events.add("ProgressChange " + nPlayPos);
				video.ProgressChange(nBufPer, nPlayPos);
			}

			public void OnError(int nErrorCode) {
				events.add("OnError " + nErrorCode);
				video.OnError(nErrorCode);
			}

			public void OnAllCompleted() {
				events.add("OnAllCompleted");
				video.OnAllCompleted();
			}

			// Frames are passed on but not logged, so the list holds only state, progress, error
			// and completion events.
			public void VideoDraw(int[] pData, int nWidth, int nHeight) {
				video.VideoDraw(pData, nWidth, nHeight);
			}
		});
		return events;
	}

	private static int seconds(String mmss) {
		// Reads "mm:ss" as two-digit minutes before the colon and seconds after it; for example
		// "01:05" gives 65.
		return Integer.parseInt(mmss.substring(0, 2)) * 60 + Integer.parseInt(mmss.substring(3));
	}
}
