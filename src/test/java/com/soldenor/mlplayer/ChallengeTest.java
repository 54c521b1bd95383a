package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;
import com.soldenor.mlplayer.ui.LevelImageView;

/** Challenges: the list from the home page's shortcut, the level map, a level's questions, the result, the rank. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	/** Signs in and opens the level map of the seed's challenge; returns the map's screen. */
	private static Activity openMap(Screens s) throws Exception {
		s.waitForText("Challenges");
		s.tap("Challenges");
		s.waitForText("Sales challenge");
		s.tap("Sales challenge");
		s.waitForText("Warm-up");
		return s.top();
	}

	private static LevelImageView level(Activity map, String tag) {
		return (LevelImageView) map.getWindow().getDecorView().findViewWithTag(tag);
	}

	/** Opens a level's brief page from the map and starts its questions once the page has loaded. */
	private static void startLevel(Screens s, Activity map, String tag) throws Exception {
		level(map, tag).performClick();
		s.waitFor("the level's brief page", new Callable<Boolean>() {
			public Boolean call() {
				return s.top() != map && s.top().findViewById(R.id.webview) != null;
			}
		});
		WebView page = (WebView) s.top().findViewById(R.id.webview);   // the page loads: the WebView tells its client
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		s.waitForText("Start challenge");
		s.tap("Start challenge");
	}

	/** Passing a level opens the next one on the map, and the rank shows the user's new score. */
	@Test
	public void passedLevelOpensTheNext() throws Exception {
		final Screens s = Screens.login("alice", "alice123");
		final Activity map = openMap(s);
		assertEquals(-1, level(map, "0,1").getFlag());
		startLevel(s, map, "0,0");
		s.waitForText("[Single choice] 1. What do you ask first?");
		s.tap("What do you need?");
		s.tap("True");
		s.tap("Next");
		s.waitForText("[Multiple choice] 1. Which are open questions?");
		s.tap("What matters to you?");
		s.tap("How do you use it?");
		s.tap("Submit");
		s.tap("Got it");
		s.waitForText("Score: 100");
		assertTrue(s.texts().contains("Right answers: 3"));
		assertEquals(3, level(map, "0,0").getFlag());
		assertEquals(0, level(map, "0,1").getFlag());

		s.tap("Ranking");
		s.waitForText("Alice Wang");
		assertEquals("1", ((android.widget.TextView) s.top().findViewById(R.id.textMyRank)).getText().toString());
		assertTrue(s.texts().contains("100"));
	}

	/** A failed level keeps the one behind it closed: the map refuses it and the server keeps the grade. */
	@Test
	@SuppressWarnings("unchecked")
	public void failedLevelKeepsTheNextClosed() throws Exception {
		final Screens s = Screens.login("bob", "bob123");
		final Activity map = openMap(s);
		assertEquals(0, level(map, "0,1").getFlag());
		startLevel(s, map, "0,1");
		s.waitForText("[Single choice] 1. A first answer to a discount request?");
		s.tap("Give 20% off");
		s.tap("False");
		s.tap("Submit");
		s.tap("Got it");
		s.waitForText("Score: 0");
		s.tap("Next challenge");
		s.waitFor("the map", new Callable<Boolean>() {
			public Boolean call() {
				return s.top() == map;
			}
		});
		assertEquals(-1, level(map, "1,0").getFlag());
		level(map, "1,0").performClick();
		assertEquals("Finish the previous level to unlock this one", ShadowToast.getTextOfLatestToast());
		Map<String, Object> results = (Map<String, Object>) SurveyTest.user("bob").get("challengeResults");
		assertEquals(0L, ((Number) ((Map<String, Object>) results.get("l2")).get("grade")).longValue());
	}

	/** A rank entry takes one like from a user; a second is refused (-14). */
	@Test
	public void secondLikeIsRefused() throws Exception {
		final Screens s = Screens.login("bob", "bob123");
		openMap(s);
		s.tap("Ranking");
		s.waitForText("Bob Li");
		android.view.View row = s.find("Bob Li");
		while (row.findViewById(R.id.butLike) == null) row = (android.view.View) row.getParent();
		final android.widget.Button like = (android.widget.Button) row.findViewById(R.id.butLike);
		Screens.tap(like);
		s.waitFor("the like to count", new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(like.getText().toString()) && !like.isEnabled();
			}
		});
		Screens.tap(like);
		s.waitFor("the like to be refused", new Callable<Boolean>() {
			public Boolean call() {
				return "You have already liked this".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
