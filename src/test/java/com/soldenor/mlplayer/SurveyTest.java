package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

/** Surveys: the open list from the home page's shortcut, the intro, the questions, the commit. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	private static Screens openSurvey(String user, String password, String title) throws Exception {
		Screens s = Screens.login(user, password);
		s.waitForText("Surveys");
		s.tap("Surveys");
		s.waitForText(title);
		s.tap(title);
		s.waitForText("Start survey");
		s.tap("Start survey");
		return s;
	}

	/** An answered survey, committed, leaves the open list; the server holds the answers. */
	@Test
	@SuppressWarnings("unchecked")
	public void committedSurveyLeavesTheList() throws Exception {
		final Screens s = openSurvey("alice", "alice123", "Course feedback");
		s.waitForText("How useful were the courses?");
		s.tap("Very useful");                 // a single choice moves on by itself
		s.waitForText("Which topics should come next?");
		s.tap("Negotiation");
		s.tap("Listening");
		s.tap("Next");
		s.waitForText("The courses were the right length.");
		s.tap("False");
		s.waitForText("What else would you like to learn?");
		View page = s.find("What else would you like to learn?");
		while (page.findViewById(R.id.edtanswer) == null) page = (View) page.getParent();
		((EditText) page.findViewById(R.id.edtanswer)).setText("Pricing");
		s.tap("Submit");                      // the last page's button, then the dialog's
		s.tap("Submit");
		s.waitForText("Submitted");
		s.tap("OK");
		s.waitFor("the list to reload without the survey", new Callable<Boolean>() {
			public Boolean call() {
				return s.find("Course feedback") == null && s.find("Class t1 feedback") != null;
			}
		});

		Map<String, Object> alice = user("alice");
		assertTrue(((List<Object>) alice.get("surveysDone")).contains("s1"));
		List<Map<String, Object>> answers = (List<Map<String, Object>>) ((Map<String, Object>) alice.get("surveyAnswers")).get("s1");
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
		final Screens s = openSurvey("alice", "alice123", "Class t1 feedback");
		s.waitForText("How was the trainer?");
		s.tap("Next");
		assertEquals("Please answer this question first", ShadowToast.getTextOfLatestToast());
		assertNull(s.find("One thing to improve?"));
		s.tap("Fair");
		s.waitForText("One thing to improve?");
		s.tap("Submit");
		s.tap("Submit");
		s.waitForText("Submit failed");
		assertTrue(((List<?>) user("alice").get("surveys")).contains("s3"));
		assertTrue(!((List<?>) user("alice").get("surveysDone")).contains("s3"));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> user(String name) {
		for (Map<String, Object> u : (List<Map<String, Object>>) AppHarness.seed.get("users"))
			if (name.equals(u.get("name"))) return u;
		return null;
	}
}
