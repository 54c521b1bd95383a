/*
 * Drives the Q&A screens end to end under Robolectric against the servers AppHarness starts,
 * signing alice in and stepping through the UI by visible text or "#id" steps. Assertions read the
 * screen's texts, list rows and toasts. Some checks act as another device instead: server posts
 * form requests straight to the learning server, and user edits the seeded user records, so the
 * app meets state it did not create itself. Every test begins with qaList. request turns a
 * listener callback of the business layer into a value the test can wait for and compare.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMQuestionDetail;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TQAItem;

/** Q&A: ask with a picture, my questions, a category, another user's answer; best answer, likes, empty list. */
@RunWith(RobolectricTestRunner.class)
public class QaTest {
	/**
	 * Question text that two tests open; it is not alice's own question, so she is offered no
	 * best-answer choice on it.
	 */
	private static final String PRICE = "How do I answer a customer who says the price is too high?";

	/**
	 * Runs before each test: the servers must be up and the app pointed at them before qaList
	 * signs in.
	 */
	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void askWithPictureThenAnotherUsersAnswer() throws Exception {
		qaList();
		// The trailing space keeps the typed question apart from the "Ask Bob Li" that choosing an
		// expert appends; the next check expects both parts after trim.
		steps("#rightbutton", "Ask a question", "Choose a category", "IT help",
				"#edit=Which label printer takes the wide rolls? ", "Ask an expert", "#messageSearch", "#edit=bob", "Bob Li");
		String text = "Which label printer takes the wide rolls? Ask Bob Li";
		assertEquals(text, ((EditText) AppHarness.find(R.id.edit, null)).getText().toString().trim());
		// Attaching a picture from the album must make the preview visible, so the submitted
		// question carries it.
		steps("Camera", "Album", "gallery");
		assertEquals(View.VISIBLE, AppHarness.top().findViewById(R.id.picture_image).getVisibility());
		steps("Submit");

		// the new question heads the list, with its picture
		assertTrue(shows(text));
		assertEquals(View.VISIBLE, row(text).findViewById(R.id.qaimage).getVisibility());
		// under my questions
		steps("#rightbutton", "My Q&A");
		assertTrue(shows(text));
		// and in its category, which holds no question of another category
		steps("back", "#titletext", "IT help");
		// IT help must show both the new question and an older IT question, and must not show the
		// Model A question from another category.
		assertTrue(shows(text) && shows("How do I reset my VPN password?"));
		assertFalse(shows("Where can I find the Model A manual?"));

		// bob answers from his device; alice opens the question and sees his answer and her picture
		String sid = server("login", "eid", "demo", "user", "bob", "pass", "bob123", "dev", "bobs-phone").getString("sid");
		// The new question's id is assigned by the server at submit, so it is found by searching
		// for part of its text.
		String id = server("qalist", "sid", sid, "mode", "search", "key", "label printer").getJSONArray("items")
				.getJSONObject(0).getString("id");
		server("qaanswer", "sid", sid, "id", id, "text", "The one in room 4 does.");
		// Reopening the question must show bob's answer, which the app did not post itself.
		open(text);
		assertTrue(shows("The one in room 4 does.") && shows("Bob Li"));
		assertEquals(View.VISIBLE, AppHarness.find(R.id.questionitem, null).findViewById(R.id.qaimage).getVisibility());
	}

	@Test
	public void bestAnswerOnlyByTheAskerAndOnce() throws Exception {
		qaList();
		// 1 means "no result yet": request resets it to 1 and waits until the listener writes
		// another value, so it can only report results other than 1.
		final int[] result = {1};
		// The detail object is used without any screen, so its SetBestAnswer calls reach the
		// server directly and the server's own checks are tested.
		final CMQuestionDetail answers = new CMQuestionDetail(null, new IMCommon.IMSimpleResultListener() {
			public void OnRequestFinish(int r) {
				result[0] = r;
			}
		}, null);
		// bob's question: alice is offered no choice, and the server refuses hers
		open(PRICE);
		assertTrue(shows("Ask what they compare it with, then show what the price includes."));
		assertFalse(shows("Set as best answer"));
		// Even called directly, the server refuses alice's choice on a question that is not hers,
		// and the listener gets -33.
		assertEquals(-33, request(() -> answers.SetBestAnswer("q1", "a1"), result));

		// her own question: she chooses bob's answer, which takes the reward
		steps("back");
		open("Where can I find the Model A manual?");
		// Read from the seed before the tap, so the reward can be checked as a difference: with
		// 100 credits before, 120 are expected after.
		int credit = credit("bob");
		AppHarness.tap(row("Bob Li").findViewById(R.id.qadebest));
		AppHarness.settle();
		assertTrue(shows("Best answer"));
		assertEquals("Chapter 2 of the Product tour course.",
				((TextView) AppHarness.find(R.id.rightanswer, null).findViewById(R.id.title)).getText().toString());
		assertEquals(credit + 20, credit("bob"));
		// once only
		assertEquals(-14, request(() -> answers.SetBestAnswer("q2", "a3"), result));
	}

	@Test
	public void repeatedLikeShowsTheScreensMessage() throws Exception {
		qaList();
		open(PRICE);
		// alice likes her colleague's view of her answer on her other device, then on this screen
		String sid = server("login", "eid", "demo", "user", "alice", "pass", "alice123", "dev", "alices-tablet").getString("sid");
		server("qalike", "sid", sid, "id", "q1", "answer", "a1");
		AppHarness.tap(row("Alice Wang").findViewById(R.id.pv));
		AppHarness.settle();
		assertEquals(AppHarness.top().getString(R.string.qaanswerlikedupli), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void answerGoesWithoutThePictureRemovedAgain() throws Exception {
		qaList();
		open("How do I reset my VPN password?");
		steps("Answer", "#edit=Restart the VPN client first.", "Camera", "Album", "gallery");
		assertEquals(View.VISIBLE, AppHarness.find(R.id.picture_image, null).getVisibility());
		// Tapping the preview and choosing Delete removes the picture, so the answer row's image
		// must be GONE, not just empty.
		steps("#picture_image", "Delete", "Submit");
		assertTrue(shows("Restart the VPN client first."));
		assertEquals(View.GONE, row("Restart the VPN client first.").findViewById(R.id.qaimage).getVisibility());
	}

	@Test
	public void failedAskKeepsTheQuestion() throws Exception {
		qaList();
		String text = "Who signs the travel forms?";
		steps("#rightbutton", "Ask a question", "Choose a category", "IT help", "#edit=" + text, "#reward", "20 points");
		// meanwhile alice's coins are spent elsewhere, so the server refuses the reward
		Map<String, Object> alice = user("alice");
		// Map.put returns the old credit; it is put back in finally so later tests see the seed as
		// it was, even when the Submit step fails.
		Object coins = alice.put("credit", 0);
		try {
			steps("Submit");
		} finally {
			alice.put("credit", coins);
		}
		assertEquals(AppHarness.top().getString(R.string.networkerr), ShadowToast.getTextOfLatestToast());
		// After the refused submit the screen stays open and keeps the typed question.
		assertEquals(text, ((EditText) AppHarness.find(R.id.edit, null)).getText().toString().trim());
	}

	@Test
	public void emptyCategoryShowsNoQuestion() throws Exception {
		qaList();
		steps("#titletext", "Company life");
		// An empty category shows the empty-search message, but no toast, as an empty result is
		// not an error.
		assertTrue(shows(AppHarness.top().getString(R.string.contacts_search_fail)));
		ListView list = (ListView) AppHarness.top().findViewById(R.id.list);
		// getCount also counts header and footer views, so they are taken off to count only
		// question rows.
		assertEquals(0, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- helpers
	/** Alice's Q&A list, from the home page's shortcut. */
	private static void qaList() throws Exception {
		AppHarness.signIn("alice", "alice123");
		steps("Q&A");
		assertTrue(shows("Where can I find the Model A manual?"));
	}

	/** Opens the question from the list shown, scrolled to its row. */
	private static void open(String question) throws Exception {
		ListView list = (ListView) AppHarness.find(R.id.list, null);
		// Non-question items such as headers are skipped by the instanceof check; setSelection
		// scrolls the row into view so the step can tap it by its text.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof TQAItem && question.equals(((TQAItem) item).GetQuestion())) {
				list.setSelection(i);
				AppHarness.settle();
				steps(question);
				return;
			}
		}
		throw new AssertionError("no question " + question);
	}

	private static void steps(String... steps) throws Exception {
		for (String s : steps) {
			assertTrue(s + "\n" + AppHarness.describe(false), AppHarness.step(s));
		}
	}

	private static boolean shows(String text) {
		// Takes the texts of the whole window, so a match may be in any view, not only in a list
		// row.
		return AppHarness.texts(AppHarness.top().getWindow().getDecorView()).contains(text);
	}

	/** The shown list row holding the text (a question, or the name of whom answered). */
	private static View row(String text) {
		View v = AppHarness.find(0, text);
		// Climbs from the view holding the text to the direct child of the ListView, which is the
		// row; the text must be inside a list row.
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Runs the request and waits for its result. */
	private static int request(Runnable start, final int[] result) throws Exception {
		// Reset before starting, as the same array is reused across calls and a stale value would
		// end the wait at once.
		result[0] = 1;
		start.run();
		AppHarness.waitFor("the request", new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != 1;
			}
		});
		return result[0];
	}

	private static int credit(String user) {
		// Goes through Number so the seed's credit reads the same whichever boxed number type it
		// holds.
		return ((Number) user(user).get("credit")).intValue();
	}

	/** The learning server's record of the user. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> user(String name) {
		// Returns the map held in the seed list itself, so a put on it changes the seed.
		for (Map<String, Object> u : (List<Map<String, Object>>) AppHarness.seed.get("users")) {
			if (name.equals(u.get("name"))) {
				return u;
			}
		}
		throw new AssertionError(name);
	}

	/** An action of the learning server, as another device calls it. */
	private static JSONObject server(String action, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// kv holds alternating keys and values; only values are URL-encoded, so ("id", "q1",
			// "answer", "a1") becomes "id=q1&answer=a1". An odd count would read past the end.
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHarness.learningPort + "/mlp/" + action).openConnection();
		// Setting output makes the connection send the form body as a POST.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		// The delimiter \A matches only at the start of input, so next() returns the whole
		// response as one token.
		JSONObject j = new JSONObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		// A result other than 0 fails with the action's name as message, so the failing call is
		// named.
		assertEquals(action, 0, j.getInt("result"));
		return j;
	}
}
