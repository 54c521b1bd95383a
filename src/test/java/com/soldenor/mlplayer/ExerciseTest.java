/*
 * Robolectric tests of the exercise screens reached from the exam centre. They reuse ExamTest's
 * setup and helpers: resetExams puts the seeded exercise progress back before each test, and
 * steps, screen and string drive the UI and format the expected texts. Tests answer questions by
 * tapping option texts, go back to the exercise intro and check its summary line, its
 * wrong-question count and the wrong-question practice. A last test opens an exercise fragment
 * directly and expects the app's refusal toast.
 */
package com.soldenor.mlplayer;

import static com.soldenor.mlplayer.ExamTest.screen;
import static com.soldenor.mlplayer.ExamTest.steps;
import static com.soldenor.mlplayer.ExamTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

/** Exercises from the exam centre: answers checked at once, progress kept, wrong questions practised again. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
		// exerciseProgress and exerciseIndex are among the fields resetExams restores, so every
		// test starts from the seed's place in the exercise.
		ExamTest.resetExams();
	}

	/** A wrong answer is marked wrong at once and then is among the exercise's wrong questions. */
	@Test
	public void wrongAnswerIsMarkedAndCollected() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// alice's progress on the server: 2 of 5 done, so the exercise goes on at the third question
		steps("Exams", "Exercises", "Sales drill", "Practise again", "B. A month");
		List<String> s = screen();
		assertTrue(s.contains("Follow up within?"));
		assertTrue(s.contains(string(R.string.exam_wrong)));
		assertTrue(s.contains(string(R.string.rightanswer) + "A"));
		steps("back");
		// The intro's count rises to 1 only because the wrong answer was collected.
		assertEquals("1", wrongCount());
		steps("Wrong questions");
		assertTrue(screen().contains("Follow up within?"));
	}

	/** Practised again and answered right, a wrong question leaves the wrong questions. */
	@Test
	public void wrongQuestionAnsweredRightIsRemoved() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// Answers the collected wrong question correctly, this time from the wrong-question list.
		steps("Exams", "Exercises", "Sales drill", "Practise again", "B. A month", "back", "Wrong questions", "A. A day");
		assertTrue(screen().contains(string(R.string.exam_right)));
		steps("back");
		// The intro hides its wrong-questions entry once none are left.
		assertFalse(screen().contains(string(R.string.wrongquestions)));
		// Going back a question and forward again reloads it from the exercise's own saved
		// answers, not from the wrong-question practice.
		steps("Practise again", "Previous", "Next");
		// the exercise itself keeps the first, wrong answer
		assertTrue(screen().contains(string(R.string.exam_wrong)));
	}

	/** Multiple choice is right only with exactly the right options, fill-in only with exactly the right text. */
	@Test
	public void multipleChoiceAndFillInAreCheckedExactly() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// Picks both A and C on the multiple-choice question. Any other set of options is marked
		// wrong.
		steps("Exams", "Exercises", "Sales drill", "Practise again", "A. A day", "Next", "A. Listen first", "C. Summarise", "Next");
		assertTrue(screen().contains(string(R.string.exam_right)));
		// "#edtanswer=Greet" types into the fill-in field. The key shown is lower case "greet", so
		// the capital letter makes the answer wrong.
		steps("Next", "#edtanswer=Greet", "Show answer");
		assertTrue(screen().contains(string(R.string.rightanswer) + "greet"));
		// The intro's summary shows the share of right answers with two decimals and a percent
		// sign, so 2 right of 3 reads 66.67%.
		steps("back");
		// 3 answered, 2 right; the fill-in ("Greet" for "greet") is wrong
		assertTrue(screen().contains(string(R.string.exam_exercise_detail, 3, 5) + "，"
				+ string(R.string.exciseright, "66.67%")));
		assertEquals("1", wrongCount());
	}

	/** Answers and place are kept; restart from the answer sheet clears the answers but not the wrong questions. */
	@Test
	public void progressIsKeptAndRestartClearsIt() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// One wrong answer, then Next and back: the intro should read 1 of 5 answered and 0.00%
		// right.
		steps("Exams", "Exercises", "Sales drill", "Practise again", "B. A month", "Next", "back");
		assertTrue(screen().contains(string(R.string.exam_exercise_detail, 1, 5) + "，"
				+ string(R.string.exciseright, "0.00%")));
		steps("Practise again");
		// Practising again resumes at the question after the one answered, not at the start.
		assertTrue(screen().contains("Good habits in a sales call?"));
		steps("Previous");
		assertTrue(screen().contains(string(R.string.exam_wrong)));
		// The first Restart is the answer sheet's button and the second confirms it.
		steps("Answer sheet", "Restart", "Restart");
		assertTrue(screen().contains("Open questions start with?"));
		steps("back");
		// After a restart the summary falls to 0 of 5 and still shows 0.00%, and the intro offers
		// a fresh start. The wrong-question entry stays.
		assertTrue(screen().contains(string(R.string.exam_exercise_detail, 0, 5) + "，"
				+ string(R.string.exciseright, "0.00%")));
		assertTrue(screen().contains(string(R.string.startexcise)));
		assertTrue(screen().contains(string(R.string.wrongquestions)));
	}

	/** The count of wrong questions the exercise's intro shows. */
	private static String wrongCount() {
		// Looks the view up by id. wrongCount is null when the intro has no such view.
		android.view.View v = AppHarness.find(R.id.wrongtext, null);
		return v == null ? null : ((android.widget.TextView) v).getText().toString();
	}

	/** An exercise of another enterprise, opened by its id (as a link does), is refused. */
	@Test
	public void exerciseOfAnotherEnterpriseIsRefused() throws Exception {
		AppHarness.signIn("alice", "alice123");
		((BaseActivity) AppHarness.top()).PushFragmentToDetails(CMSurveyMedelFragment.newInstance(1, 2, "x9", null, false));
		// Runs the pending work so the fragment's load and the refusal toast happen before the
		// toast is read.
		AppHarness.settle();
		assertEquals(string(R.string.nopowerexercise), ShadowToast.getTextOfLatestToast());
	}
}
