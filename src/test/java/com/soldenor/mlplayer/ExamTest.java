/*
 * Robolectric tests that drive the app's exam screens against the harness's local learning server.
 * They tap through the UI by named steps, then check both the texts the app renders and the user's
 * record in the shared seed map. Each test's setup restores every exam and exercise field of each
 * seeded user from the default seed, so results don't depend on test order. The helpers read that
 * seed map directly: record finds a user, user returns one of its nested maps, and list returns a
 * nested list that a test can change to mimic changes made on another device. Expected texts are
 * formatted from the app's own string resources, so they follow its formats.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;
import stubs.learning.LearningServer;

/** Exams from the exam centre: the intro, the paper, the answer sheet, the commit and the score. */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
		// Runs after the servers are up, so the exam fields are put back on every test however the
		// server state was left.
		resetExams();
	}

	/** The users' exams and exercises on the server as the seed has them, whatever earlier tests did. */
	@SuppressWarnings("unchecked")
	static void resetExams() throws Exception {
		// For each seeded user, copies each listed key onto the live record of the same name. The
		// live seed must hold every seeded name, or u is null and the put throws.
		for (Map<String, Object> fresh : (List<Map<String, Object>>) LearningServer.loadDefaultSeed().get("users")) {
			Map<String, Object> u = record((String) fresh.get("name"));
			for (String k : new String[] {"exams", "examsDone", "examScores", "examAttempts", "examAnswers", "examTimes",
					"examStarted", "exerciseProgress", "exerciseIndex"}) {
				if (fresh.containsKey(k)) {
					u.put(k, fresh.get(k));
				} else {
					// A key the seed lacks is removed, so a value an earlier test added doesn't
					// survive into this one.
					u.remove(k);
				}
			}
		}
	}

	/** Answer and commit: the score shown is the one the server computed, and the list shows the exam complete. */
	@Test
	public void committedExamShowsTheServersScoreAndIsCompleteInTheList() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// Every step must succeed for steps to return, so the three Submit taps and the OK have to
		// match the dialogs the commit actually shows, in that order.
		steps("Exams", "Listening quiz", "Start exam", "A. Waiting to talk", "Submit", "Submit", "Submit", "OK");
		// the only question answered wrong: 0, where the screen's own stand-in would be the pass mark (50)
		assertTrue(AppHarness.describe(false), screen().contains(string(R.string.exam_examlist_detail2, "0.0") + "，"
				+ string(R.string.exam_examlist_detail3, done("alice", "e3"))));
		// The list formats the same score without decimals ("0" against "0.0" on the result
		// screen). The completion time is whatever the server stored in examTimes, so the two
		// screens must agree with the server.
		steps("back");
		List<String> list = AppHarness.texts(AppHarness.top().getWindow().getDecorView());
		assertEquals(string(R.string.exam_examlist_detail2, "0") + "，" + string(R.string.exam_examlist_detail3, done("alice", "e3")),
				list.get(list.indexOf("Listening quiz") + 1));
		// The attempts counter is read as a Number because the seed may hold it as Integer or
		// Long.
		assertEquals(1L, ((Number) user("alice", "examAttempts").get("e3")).longValue());
	}

	/** Open questions stay open on the answer sheet and score nothing; one attempt is left after a fail. */
	@Test
	public void commitWithOpenQuestions() throws Exception {
		AppHarness.signIn("bob", "bob123");
		steps("Exams", "Sales certification", "Start exam", "A. What do you need?", "Submit");
		// The third text on the screen is the answer sheet's header, for example the question
		// count 3 formatted into sheetexamnum followed by the answered count 1 formatted into
		// sheetexamfinishnum.
		assertTrue(screen().get(2), screen().get(2).startsWith(string(R.string.sheetexamnum, 3) + string(R.string.sheetexamfinishnum, 1)));
		// Finds the answer sheet's cell labelled "1"; a selected cell marks an answered question.
		assertTrue(AppHarness.describe(false), AppHarness.find(0, "1").isSelected());
		assertFalse(AppHarness.find(0, "2").isSelected());
		steps("Submit", "Submit", "OK");
		// The server keeps the score as a string, hence "50" rather than a number.
		assertEquals("50", user("bob", "examScores").get("e1"));
		// 50 is under the pass mark and e1 allows one attempt: done, with its score
		assertTrue(screen().contains(string(R.string.exam_examlist_detail2, "50.0") + "，"
				+ string(R.string.exam_examlist_detail3, done("bob", "e1"))));
	}

	/** An exam whose attempts were used elsewhere since the list was loaded: the server hands out no paper. */
	@Test
	public void examWithNoAttemptsLeftGivesNoPaper() throws Exception {
		AppHarness.signIn("alice", "alice123");
		steps("Exams", "Product knowledge");
		// Changes the live seed between loading the intro and starting, so the server sees the
		// exam as done only when the paper is asked for. The user's record must already hold an
		// examsDone list, or list returns null.
		list("alice", "examsDone").add("e2");   // meanwhile on another device
		steps("Start exam");
		assertFalse(screen().contains("How many product lines?"));
		// user returns an empty map when examStarted is absent, so this holds both when the key is
		// missing and when it has no e2 entry.
		assertNull(user("alice", "examStarted").get("e2"));
	}

	/** The countdown reaching zero asks to hand the paper in and commits it. */
	@Test
	public void countdownReachingZeroCommits() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// "wait=1201" lets the harness's time run on until the countdown ends, which brings up the
		// hand-in dialog checked next.
		steps("Exams", "Product knowledge", "Start exam", "B. Three", "wait=1201");
		assertTrue(AppHarness.texts(AppHarness.dialog().getWindow().getDecorView()).contains(string(R.string.overcommitexam)));
		steps("OK");
		assertEquals(string(R.string.commitexamsuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("25", user("alice", "examScores").get("e2"));
		// one of two attempts used and failed: the exam can be taken again
		assertTrue(screen().contains(string(R.string.startexam)));
	}

	/** Leaving an exam keeps its answers and place: it continues where it was left. */
	@Test
	public void leftExamContinuesWithItsAnswers() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// Leaving mid-exam changes the intro's button from start to "Continue exam". That step
		// fails if the answers and place were dropped.
		steps("Exams", "Product knowledge", "Start exam", "B. Three", "back", "Continue exam");
		assertTrue(screen().contains("Which are our products?"));
		// Going back to the first question shows whether its earlier choice was kept: B must be
		// checked and A not.
		steps("Previous");
		assertTrue(((CompoundButton) AppHarness.find(0, "B. Three")).isChecked());
		assertFalse(((CompoundButton) AppHarness.find(0, "A. Two")).isChecked());
	}

	/** A complete exam that shows its answers: each question with the user's answer, right or wrong, and the key. */
	@Test
	public void reviewShowsTheCommittedAnswers() throws Exception {
		AppHarness.signIn("alice", "alice123");
		steps("Exams", "Sales certification");
		// The seed has this exam complete for the user, so the intro offers review instead of a
		// start button.
		assertFalse(screen().contains(string(R.string.startexam)));
		// The two Next taps move from the first question to the third.
		steps("Review answers", "Next", "Next");
		List<String> s = screen();
		assertTrue(s.contains("A customer who says no once will never buy."));
		assertTrue(s.contains(string(R.string.exam_wrong)));
		assertTrue(s.contains(string(R.string.rightanswer) + "B"));
		// The user's committed choice stays checked even though the key names B, so wrong answers
		// are shown as given.
		assertTrue(((CompoundButton) AppHarness.find(0, "A. True")).isChecked());
	}

	/**
	 * Runs the steps in order and stops at the first one that fails. The message names that step
	 * and describes the screen it failed on.
	 */
	static void steps(String... steps) throws Exception {
		for (String s : steps) {
			assertTrue("step " + s + " on\n" + AppHarness.describe(false), AppHarness.step(s));
		}
	}

	static List<String> screen() {
		return AppHarness.textsOnScreen(AppHarness.top().getWindow().getDecorView());
	}

	static String string(int id, Object... args) {
		// Formats the resource with the given arguments, the same way the app does, so expected
		// texts follow the resource's format.
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	private static String done(String name, String exam) {
		// The completion time the server recorded for that exam, or null if it has none.
		return (String) user(name, "examTimes").get(exam);
	}

	/** The user's record on the server. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> record(String name) {
		// Searches the shared seed's users by name; returns null when none matches, so callers
		// that use the result throw on an unknown name.
		for (Map<String, Object> u : (List<Map<String, Object>>) AppHarness.seed.get("users")) {
			if (name.equals(u.get("name"))) {
				return u;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> user(String name, String key) {
		Object m = record(name).get(key);
		// A missing or non-map value gives a fresh empty map, so reads return null instead of
		// throwing. Writes to that map never reach the seed.
		return m instanceof Map ? (Map<String, Object>) m : new java.util.HashMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(String name, String key) {
		// Null when the key is absent. The list is the live one, so changing it changes what the
		// server serves.
		return (List<Object>) record(name).get(key);
	}
}
