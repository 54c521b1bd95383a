/*
 * Plays challenge levels through the UI with seed accounts. The tests check the level map's
 * grades, the result screen, the ranking and likes. openMap signs in and taps through to the map
 * with SurveyTest.go. grade reads a LevelImageView found by its tag on the map's window, so the
 * map activity must still exist behind the level screens. The failed-level test also reads the
 * grade the server stored through SurveyTest.user.
 */
package com.soldenor.mlplayer;

import static com.soldenor.mlplayer.AppHarness.find;
import static com.soldenor.mlplayer.AppHarness.step;
import static com.soldenor.mlplayer.SurveyTest.go;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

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
	private static Activity openMap(String user, String password) throws Exception {
		AppHarness.signIn(user, password);
		go("Challenges", "Sales challenge");
		return AppHarness.top();
	}

	/** The grade a level of the map shows: -1 closed, 0 open, 1-3 stars. */
	private static int grade(Activity map, String tag) {
		// A tag that is not on the map gives a null view and a NullPointerException here.
		return ((LevelImageView) map.getWindow().getDecorView().findViewWithTag(tag)).getFlag();
	}

	/** Passing a level opens the next one on the map, and the rank shows the user's new score. */
	@Test
	public void passedLevelOpensTheNext() throws Exception {
		Activity map = openMap("alice", "alice123");
		assertEquals(-1, grade(map, "0,1"));
		go("First call", "Start challenge");
		assertNotNull(find(0, "[Single choice] 1. What do you ask first?"));
		go("What do you need?", "True", "Next", "What matters to you?", "How do you use it?",
				"Submit", "Got it");
		assertNotNull(find(0, "Pts: 100"));
		assertNotNull(find(0, "Right answers: 3"));
		// Three right answers out of three give the level three stars, and the next level opens.
		assertEquals(3, grade(map, "0,0"));
		assertEquals(0, grade(map, "0,1"));

		assertTrue(step("Ranking"));
		assertNotNull(find(0, "Alice Wang"));
		assertEquals("1", ((TextView) AppHarness.top().findViewById(R.id.textMyRank)).getText().toString());
		assertNotNull(find(0, "100"));
	}

	/** A failed level keeps the one behind it closed: the map refuses it and the server keeps the grade. */
	@Test
	@SuppressWarnings("unchecked")
	public void failedLevelKeepsTheNextClosed() throws Exception {
		Activity map = openMap("bob", "bob123");
		// This account begins with level 0,1 already open.
		assertEquals(0, grade(map, "0,1"));
		go("The offer", "Start challenge", "Give 20% off", "False", "Submit", "Got it");
		assertNotNull(find(0, "Pts: 0"));
		// The map stays on top and explains with a toast instead of opening the level.
		assertTrue(step("Next challenge"));        // the map opens the next level, which stays closed
		assertEquals(map, AppHarness.top());
		assertEquals("Finish the previous level to unlock this one", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, grade(map, "1,0"));
		Map<String, Object> results = (Map<String, Object>) SurveyTest.user("bob").get("challengeResults");
		// The server keeps the failed grade 0 under this account's challengeResults for l2.
		assertEquals(0, ((Number) ((Map<String, Object>) results.get("l2")).get("grade")).intValue());
	}

	/** A rank entry takes one like from a user; a second is refused (-14). */
	@Test
	public void secondLikeIsRefused() throws Exception {
		openMap("bob", "bob123");
		assertTrue(step("Ranking"));
		View row = find(0, "Bob Li");
		while (row.findViewById(R.id.butLike) == null) row = (View) row.getParent();
		Button like = (Button) row.findViewById(R.id.butLike);
		AppHarness.tap(like);
		AppHarness.settle();
		// After the first like the count reads 1 and the button is disabled; the second tap must
		// then produce the refusal toast.
		assertEquals("1", like.getText().toString());
		assertFalse(like.isEnabled());
		AppHarness.tap(like);
		AppHarness.settle();
		assertEquals("You have already liked this", ShadowToast.getTextOfLatestToast());
	}
}
