/*
 * Drives the survey screens through AppHarness steps against the local servers, then checks both
 * the screen and the user records the server keeps in AppHarness.seed. Each test signs in, opens a
 * survey from the Surveys list with openSurvey, and walks it with go, which fails at the first
 * step that finds nothing to act on. user reads a record straight from the seed, so the asserts
 * see what the server stored after a commit rather than what the app shows.
 */
package com.soldenor.mlplayer;

import static com.soldenor.mlplayer.AppHarness.find;
import static com.soldenor.mlplayer.AppHarness.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Surveys: the open list from the home page's shortcut, the intro, the questions, the commit. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	private static void openSurvey(String user, String password, String title) throws Exception {
		AppHarness.signIn(user, password);
		go("Surveys", title, "Start survey");
	}

	/** An answered survey, committed, leaves the open list; the server holds the answers. */
	@Test
	@SuppressWarnings("unchecked")
	public void committedSurveyLeavesTheList() throws Exception {
		openSurvey("alice", "alice123", "Course feedback");
		assertNotNull(find(0, "How useful were the courses?"));
		// a single choice moves on by itself; a multiple choice waits for Next
		go("Very useful", "Negotiation", "Listening", "Next", "False");
		assertNotNull(find(0, "What else would you like to learn?"));
		go("#edtanswer=Pricing", "Submit", "Submit", "OK");
		assertTrue(AppHarness.fragments().endsWith("CMSurveyListFragment"));
		assertNull(find(0, "Course feedback"));

		Map<String, Object> alice = user("alice");
		assertTrue(((List<Object>) alice.get("surveysDone")).contains("s1"));
		List<Map<String, Object>> answers = (List<Map<String, Object>>) ((Map<String, Object>) alice.get("surveyAnswers")).get("s1");
		// Options are zero-based choice indices. The single choice took its first option, the
		// multiple choice its two picks as [0, 2], and the true/false question its second (False).
		// The text question keeps its answer under text, not options.
		assertEquals("[0]", answers.get(0).get("options").toString());
		assertEquals("[0, 2]", answers.get(1).get("options").toString());
		assertEquals("[1]", answers.get(2).get("options").toString());
		assertEquals("Pricing", answers.get(3).get("text"));
	}

	/**
	 * Next on an unanswered question stays on it, as GetCurIsAchieve decides, and an answer lets
	 * it on; the server takes no commit with a question left empty.
	 */
	@Test
	public void unansweredQuestionHoldsTheSurvey() throws Exception {
		openSurvey("bob", "bob123", "Class t1 feedback");
		// step returns true because a Next button was found and tapped; the toast and the
		// unchanged question show that the tap did not advance.
		assertTrue(step("Next"));
		assertEquals("Please answer this question first", ShadowToast.getTextOfLatestToast());
		assertNotNull(find(0, "How was the trainer?"));
		assertNull(find(0, "One thing to improve?"));
		assertTrue(step("Fair"));
		assertNotNull(find(0, "One thing to improve?"));
		go("Submit", "Submit");
		assertNotNull(find(0, "Submit failed"));
		assertFalse(((List<?>) user("bob").get("surveysDone")).contains("s3"));
	}

	/** A survey left before its commit comes back where it was, with its answers (SaveStatus). */
	@Test
	public void leftSurveyResumesWithItsAnswers() throws Exception {
		openSurvey("bob", "bob123", "Class t1 feedback");
		// Answers and types text, goes back to the first question, leaves with back, and reopens
		// from the intro. The checked Good and the kept text below show that the answers came back
		// with the survey.
		go("Good", "#edtanswer=More practice", "Previous", "back", "Start survey");
		assertTrue(((android.widget.CompoundButton) find(0, "Good")).isChecked());
		go("Next");
		assertNotNull(find(0, "More practice"));
	}

	/** Takes the start's steps, each of which must find what it acts on. */
	static void go(String... steps) throws Exception {
		for (String s : steps) {
			// The failure message adds AppHarness.describe(true), so a step that found nothing
			// also reports what the screen held at that moment.
			if (!step(s)) throw new AssertionError("nothing to act on for " + s + " in\n" + AppHarness.describe(true));
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> user(String name) {
		// The asserts read server-side results through this map. A name that matches no user gives
		// null, and callers then fail on the cast or the get.
		for (Map<String, Object> u : (List<Map<String, Object>>) AppHarness.seed.get("users"))
			if (name.equals(u.get("name"))) return u;
		return null;
	}
}
