package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMQuestionDetail;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.business.TQAItem;

/** Q&A: ask with a picture, my questions, a category, another user's answer; best answer, likes, empty list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QaTest {
	/** The screens opened for a result, with the screen and the start that opened them. */
	private final Map<Activity, Object[]> openers = new HashMap<Activity, Object[]>();

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void askWithPictureThenAnotherUsersAnswer() throws Exception {
		Activity list = qaList();
		click(list, R.id.rightbutton);
		clickIn(popup().getContentView(), R.id.qaask);
		Activity ask = opened(list);

		click(ask, R.id.buttonquestion);
		pick(popup(), "IT help");
		((EditText) ask.findViewById(R.id.edit)).setText("Which label printer takes the wide rolls? ");
		// an expert picked from the contacts
		click(ask, R.id.expert);
		Activity contacts = opened(ask);
		((EditText) contacts.findViewById(R.id.edit)).setText("bob");
		waitText(contacts, "Bob Li");
		pick((ListView) contacts.findViewById(R.id.listSearch), "Bob Li");
		closed(contacts);
		String text = "Which label printer takes the wide rolls? Ask Bob Li";
		assertEquals(text, ((EditText) ask.findViewById(R.id.edit)).getText().toString().trim());
		click(ask, R.id.takepicture);
		clickIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.button_album);
		answerGalleryPick(ask);
		assertEquals(View.VISIBLE, ask.findViewById(R.id.picture_image).getVisibility());
		click(ask, R.id.rightbutton);
		closed(ask);

		// the new question heads the list, with its picture
		waitText(list, text);
		// under my questions
		click(list, R.id.rightbutton);
		clickIn(popup().getContentView(), R.id.qamy);
		waitText(opened(list), text);
		// and in its category, which holds no question of another category
		click(list, R.id.titletext);
		pick(popup(), "IT help");
		waitText(list, "How do I reset my VPN password?");
		assertTrue(AppHarness.texts(list.getWindow().getDecorView()).contains(text));
		assertFalse(AppHarness.texts(list.getWindow().getDecorView()).contains("Where can I find the Model A manual?"));

		// bob answers from his device; alice opens the question and sees his answer and her picture
		String sid = server("login", "eid", "demo", "user", "bob", "pass", "bob123", "dev", "bobs-phone").getString("sid");
		String id = server("qalist", "sid", sid, "mode", "search", "key", "label printer").getJSONArray("items")
				.getJSONObject(0).getString("id");
		server("qaanswer", "sid", sid, "id", id, "text", "The one in room 4 does.");
		pick((ListView) list.findViewById(R.id.list), text);
		Activity detail = opened(list);
		waitText(detail, "The one in room 4 does.");
		assertTrue(AppHarness.texts(detail.getWindow().getDecorView()).contains("Bob Li"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.questionitem).findViewById(R.id.qaimage).getVisibility());
	}

	@Test
	public void bestAnswerOnlyByTheAskerAndOnce() throws Exception {
		Activity list = qaList();
		final int[] result = {1};
		final CMQuestionDetail answers = new CMQuestionDetail(null, new IMCommon.IMSimpleResultListener() {
			public void OnRequestFinish(int r) {
				result[0] = r;
			}
		}, null);
		// bob's question: alice is offered no choice, and the server refuses hers
		pick((ListView) list.findViewById(R.id.list), "How do I answer a customer who says the price is too high?");
		Activity detail = opened(list);
		waitText(detail, "Ask what they compare it with, then show what the price includes.");
		assertEquals(View.GONE, row(detail, "Alice Wang").findViewById(R.id.qadebest).getVisibility());
		assertEquals(-33, request(() -> answers.SetBestAnswer("q1", "a1"), result));
		detail.onBackPressed();
		closed(detail);

		// her own question: she chooses bob's answer, which takes the reward
		pick((ListView) list.findViewById(R.id.list), "Where can I find the Model A manual?");
		detail = opened(list);
		waitText(detail, "Chapter 2 of the Product tour course.");
		int credit = credit("bob");
		row(detail, "Bob Li").findViewById(R.id.qadebest).performClick();
		waitText(detail, "Best answer");
		View best = detail.findViewById(R.id.rightanswer);
		assertEquals(View.VISIBLE, best.getVisibility());
		assertEquals("Chapter 2 of the Product tour course.", ((TextView) best.findViewById(R.id.title)).getText().toString());
		assertEquals(credit + 20, credit("bob"));
		// once only
		assertEquals(-14, request(() -> answers.SetBestAnswer("q2", "a3"), result));
	}

	@Test
	public void repeatedLikeShowsTheScreensMessage() throws Exception {
		Activity list = qaList();
		pick((ListView) list.findViewById(R.id.list), "How do I answer a customer who says the price is too high?");
		final Activity detail = opened(list);
		waitText(detail, "Ask what they compare it with, then show what the price includes.");
		// alice likes the answer on her other device, then on this screen, which still offers it
		String sid = server("login", "eid", "demo", "user", "alice", "pass", "alice123", "dev", "alices-tablet").getString("sid");
		server("qalike", "sid", sid, "id", "q1", "answer", "a1");
		row(detail, "Alice Wang").findViewById(R.id.pv).performClick();
		AppHarness.waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return detail.getString(R.string.qaanswerlikedupli).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void emptyCategoryShowsNoQuestion() throws Exception {
		final Activity list = qaList();
		click(list, R.id.titletext);
		pick(popup(), "Company life");
		AppHarness.waitFor("the empty list", new Callable<Boolean>() {
			public Boolean call() {
				return list.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(list.getString(R.string.contacts_search_fail),
				((TextView) list.findViewById(R.id.emptyText)).getText().toString());
		assertEquals(0, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount()
				- ((ListView) list.findViewById(R.id.list)).getHeaderViewsCount() - ((ListView) list.findViewById(R.id.list)).getFooterViewsCount());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- helpers
	/** Runs the request and waits for its result. */
	private static int request(Runnable start, final int[] result) throws Exception {
		result[0] = 1;
		start.run();
		AppHarness.waitFor("the request", new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != 1;
			}
		});
		return result[0];
	}

	/** The shown answer row of the user. */
	private static View row(Activity detail, String name) {
		ListView answers = (ListView) detail.findViewById(R.id.list);
		for (int i = 0; i < answers.getChildCount(); i++) {
			View row = answers.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no answer of " + name);
	}

	@SuppressWarnings("unchecked")
	private static int credit(String user) {
		for (Map<String, Object> u : (List<Map<String, Object>>) AppHarness.seed.get("users")) {
			if (user.equals(u.get("name"))) {
				return ((Number) u.get("credit")).intValue();
			}
		}
		throw new AssertionError(user);
	}

	// ---------------------------------------------------------------- helpers
	/** Alice's Q&A list, opened from the main screen as its applications page opens it. */
	private Activity qaList() throws Exception {
		CMMainUI main = AppHarness.toMain(AppHarness.login(AppHarness.launchToLogin(), "alice", "alice123"));
		main.PushFragmentToDetails(CMQAListFragment.newInstance(0, null, "Q&A"));
		Activity list = opened(main);
		waitText(list, "Where can I find the Model A manual?");
		return list;
	}

	/** The screen the activity started next, created and resumed. */
	private Activity opened(final Activity from) throws Exception {
		AppHarness.waitFor("a screen to open", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		Activity a = AppHarness.next(from);
		if (r != null && r.requestCode >= 0) {
			openers.put(a, new Object[] {from, r.requestCode});
		}
		return a;
	}

	/**
	 * Waits for the screen to close and hands its result to the screen that opened it, under the
	 * request code it was opened with (Robolectric's receiveResult tells the screens apart by their
	 * intents, and the app opens every screen with the same intent).
	 */
	private void closed(final Activity a) throws Exception {
		AppHarness.waitFor("the screen to close", new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
		Object[] o = openers.remove(a);
		((BaseActivity) o[0]).onActivityResult((Integer) o[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		AppHarness.waitFor("the result to arrive", () -> true);
	}

	/** The gallery stand-in: answers the screen's pick with a picture file. */
	private static void answerGalleryPick(Activity screen) throws Exception {
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		new Canvas(bmp).drawColor(Color.rgb(200, 120, 40));
		File f = new File(screen.getCacheDir(), "gallery.png");
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		AppHarness.waitFor("the picture", () -> true);
	}

	private static PopupWindow popup() {
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static void click(Activity a, int id) throws Exception {
		clickIn(a.getWindow().getDecorView(), id);
	}

	private static void clickIn(View root, int id) throws Exception {
		root.findViewById(id).performClick();
		AppHarness.waitFor("the click", () -> true);
	}

	/** Clicks the popup's list row showing the text. */
	private static void pick(PopupWindow popup, String text) throws Exception {
		pick((ListView) popup.getContentView().findViewById(R.id.qalistview), text);
	}

	/** Clicks the list row whose item (a string or a question) shows the text. */
	private static void pick(ListView list, String text) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			String shown = item instanceof TQAItem ? ((TQAItem) item).GetQuestion()
					: item instanceof TContactsItem ? ((TContactsItem) item).GetName() : String.valueOf(item);
			if (text.equals(shown)) {
				list.performItemClick(null, i, i);
				AppHarness.waitFor("the pick", () -> true);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static void waitText(final Activity a, final String text) throws Exception {
		AppHarness.waitFor("\"" + text + "\" on " + a.getClass().getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return AppHarness.texts(a.getWindow().getDecorView()).contains(text);
			}
		});
	}

	/** An action of the learning server, as another device calls it. */
	private static JSONObject server(String action, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHarness.learningPort + "/mlp/" + action).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		JSONObject j = new JSONObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		assertEquals(action, 0, j.getInt("result"));
		return j;
	}
}
