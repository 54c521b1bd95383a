package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.soldenor.mlplayer.hudong.CMChatFragment;
import com.soldenor.mlplayer.hudong.CMPersonInfoFragment;
import com.soldenor.mlplayer.train.CMApplyListFragment;
import com.soldenor.mlplayer.train.CMMyTrainMemberFragment;
import com.soldenor.mlplayer.zxing.CaptureActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

/** Training: enrolment (A20), sign-in with QR scan (A21), my training classes (A22). */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
	/** Who started each activity for a result, and with which intent. */
	private final Map<Activity, Object[]> callers = new HashMap<Activity, Object[]>();

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
		CameraStandIn.install();
	}

	@Test
	public void applyMovesTheClassToAppliedAndTakesAPlace() throws Exception {
		Activity list = fromMore("alice", "Enrolment");
		waitShows(list, "Product workshop");
		Activity info = open(list, "Product workshop");
		waitShows(info, "Apply (0 applied)");
		tap(info, "Online");
		tap(info, "Apply (0 applied)");
		waitShows(info, "Your application was approved");
		Map<String, Object> record = offer("ap1").get(0);
		assertEquals("u1", record.get("user"));
		assertEquals("ad2", record.get("address"));

		back(info);
		waitGone(list, "Product workshop");
		tap(list, "Applied");
		final View applied = page(list, 1);
		AppHarness.waitFor("the applied tab to list the class", new Callable<Boolean>() {
			public Boolean call() {
				return AppHarness.texts(applied).contains("Product workshop");
			}
		});
		assertTrue(AppHarness.texts(applied).contains("Approved"));
	}

	@Test
	public void aClassFilledMeanwhileIsRefusedAsFull() throws Exception {
		Activity list = fromMore("alice", "Enrolment");
		waitShows(list, "Product workshop (evening)");
		Activity info = open(list, "Product workshop (evening)");
		waitShows(info, "Apply (0 applied)");
		// bob takes the last place while alice reads the details
		String sid = field(call("login", "eid", "demo", "user", "bob", "pass", "bob123", "dev", "other"), "sid");
		assertEquals("0", field(call("trainapplyjoin", "sid", sid, "id", "ap7", "address", ""), "result"));

		tap(info, "Apply (0 applied)");
		waitShows(info, "The class is full");
		assertEquals("The class is full", ShadowToast.getTextOfLatestToast());
		assertFalse(info.findViewById(R.id.btn_apply).isEnabled());
		assertEquals(1, offer("ap7").size());
	}

	@Test
	public void aQrScanOfAnOpenSignInSignsTheUserIn() throws Exception {
		Activity list = fromMore("alice", "Sign in");
		waitShows(list, "Bootcamp day 1 afternoon");
		list.findViewById(R.id.rightbutton).performClick();
		Activity capture = open(list, null);
		CameraStandIn.sees(capture, "sg2");
		waitFinished(capture);
		Activity info = open(list, null);
		waitShows(info, "Bootcamp day 1 afternoon");
		waitShows(info, "Signed in");
		assertTrue(((TextView) info.findViewById(R.id.my_signin_time)).getText().toString().startsWith("Signed in at: "));
		assertEquals(1, signatures("sg2").size());
		waitGone(list, "Bootcamp day 1 afternoon");
	}

	@Test
	public void signInOutsideItsWindowRepeatedOrUnknownIsRefused() throws Exception {
		Activity list = fromMore("alice", "Sign in");
		waitShows(list, "Bootcamp day 2");
		Activity info = open(list, "Bootcamp day 2");
		tap(info, "Sign in (0 signed in)");
		waitToast("The sign-in has not started yet");

		info.findViewById(R.id.rightbutton).performClick();
		Activity capture = open(info, null);
		CameraStandIn.sees(capture, "sg4");
		waitToast("The sign-in has ended");
		CameraStandIn.sees(capture, "no-such-sign-in");
		waitToast("This sign-in does not exist");
		CameraStandIn.sees(capture, "sg5");
		waitToast("You have already signed in");
		waitFinished(capture);
		// the scanned sign-in is another one: its own screen opens
		Activity other = open(info, null);
		waitShows(other, "Pre-course call");

		ShadowCamera.clearCameraInfo();
		info.findViewById(R.id.rightbutton).performClick();
		capture = open(info, null);
		CameraStandIn.previewUp(capture);
		assertTrue(capture.isFinishing());
		assertEquals(capture.getString(R.string.scan_prompt), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aClassShowsItsTabsAndItsMembers() throws Exception {
		Activity list = fromMore("alice", "My classes");
		waitShows(list, "Sales bootcamp");
		Activity cls = open(list, "Sales bootcamp");
		waitShows(cls, "Selling basics");   // the first tab: the class's courses
		ViewPager pager = (ViewPager) cls.findViewById(R.id.contentViewPagerExam);
		String[] titles = {"Courses", "News", "Group chat", "Exams", "Exercises", "Surveys"};
		assertEquals(titles.length, pager.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
		}
		Fragment chat = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2);
		assertTrue(chat instanceof CMChatFragment);
		for (int tab : new int[] {1, 3, 4}) {   // news, exams, exercises: the class's own
			assertEquals("t1", ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getArguments().getString("id"));
		}

		cls.findViewById(R.id.rightbutton).performClick();
		Activity details = open(cls, null);
		List<String> shown = AppHarness.texts(details.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Room 301, head office") && shown.contains("TR-2026-01") && shown.contains("2"));
		tap(details, "2");
		Activity members = open(details, null);
		assertTrue(shown(members) instanceof CMMyTrainMemberFragment);
		waitShows(members, "Alice Wang");
		List<String> rows = AppHarness.texts(members.findViewById(R.id.listSearch));
		assertEquals("Bob Li", rows.get(rows.indexOf("Alice Wang") - 2));   // the class's manager first
		assertEquals("Group manager", rows.get(rows.indexOf("Alice Wang") - 1));
		tap(members, "Bob Li");
		Activity card = open(members, null);
		assertTrue(shown(card) instanceof CMPersonInfoFragment);
		waitShows(card, "Bob Li");
	}

	@Test
	public void withoutClassesTheEmptyListLeadsToEnrolment() throws Exception {
		Activity list = fromMore("dave", "My classes");
		waitShows(list, "Apply");
		tap(list, "Apply");
		Activity apply = open(list, null);
		assertTrue(shown(apply) instanceof CMApplyListFragment);
	}

	// ---------------------------------------------------------------- the way a user goes

	/** The fragment a detail screen shows. */
	private static Fragment shown(Activity a) {
		List<Fragment> l = ((BaseActivity) a).getSupportFragmentManager().getFragments();
		return l.isEmpty() ? null : l.get(0);
	}

	/** The page of a tabbed screen, which must be the one selected. */
	private static View page(Activity a, int index) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.contentViewPagerExam);
		assertEquals(index, pager.getCurrentItem());
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
	}

	/** Logs in and opens an entry of the main screen's "More" page. */
	private Activity fromMore(String user, String entry) throws Exception {
		CMMainUI main = AppHarness.toMain(AppHarness.login(AppHarness.launchToLogin(), user, user + "123"));
		tap(main.findViewById(R.id.botomradio), "More");
		waitShows(main, "Sign in");
		return open(main, entry);
	}

	/** Taps what shows text (null: what was tapped already) and follows to the screen it starts. */
	private Activity open(final Activity from, String text) throws Exception {
		if (text != null) {
			tap(from, text);
		}
		AppHarness.waitFor("a screen to start from " + from, new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (forResult != null && forResult.intent.filterEquals(intent)) {
			shadowOf(from).getNextStartedActivityForResult();
		} else {
			forResult = null;
		}
		Activity a = AppHarness.start(intent);
		if (forResult != null) {
			callers.put(a, new Object[] {from, forResult.intent});
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return a;
	}

	/** Presses Back and hands the screen's result to the one that asked for it. */
	private void back(Activity a) throws Exception {
		a.onBackPressed();
		waitFinished(a);
	}

	private void waitFinished(final Activity a) throws Exception {
		AppHarness.waitFor(a + " to finish", new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
		Object[] caller = callers.remove(a);
		if (caller != null) {
			shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadowOf(a).getResultCode(),
					shadowOf(a).getResultIntent());
		}
	}

	/** Taps the view that shows text; a list row is clicked the way its list clicks it. */
	private static void tap(Activity a, String text) {
		tap(a.getWindow().getDecorView(), text);
	}

	private static void tap(View root, String text) {
		View v = find(root, text, true);
		if (v == null && rowOffScreen(root, text)) {
			return;
		}
		assertNotNull("nothing shows " + text + " in " + AppHarness.textsOnScreen(root), v);
		for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
			if (c.hasOnClickListeners()) {
				c.performClick();
				break;
			}
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
				break;
			}
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Clicks the row of a list on the screen whose row view (scrolled to) would show text. */
	private static boolean rowOffScreen(View v, String text) {
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
			return false;
		}
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int pos = 0; list.getAdapter() != null && pos < list.getAdapter().getCount(); pos++) {
				View row = list.getAdapter().getView(pos, null, list);
				if (row != null && find(row, text, false) != null) {
					list.setSelection(pos);
					list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
					shadowOf(android.os.Looper.getMainLooper()).idle();
					return true;
				}
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (rowOffScreen(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static View find(View v, String text) {
		return find(v, text, true);
	}

	private static View find(View v, String text, boolean onScreen) {
		if (v.getVisibility() != View.VISIBLE || onScreen && !v.getGlobalVisibleRect(new android.graphics.Rect())) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text, onScreen);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static void waitShows(final Activity a, final String text) throws Exception {
		try {
			AppHarness.waitFor(text, new Callable<Boolean>() {
				public Boolean call() {
					return find(a.getWindow().getDecorView(), text) != null;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(a.getClass().getSimpleName() + " does not show " + text + ": "
					+ AppHarness.textsOnScreen(a.getWindow().getDecorView()));
		}
	}

	private static void waitGone(final Activity a, final String text) throws Exception {
		AppHarness.waitFor(text + " to go", new Callable<Boolean>() {
			public Boolean call() {
				return find(a.getWindow().getDecorView(), text) == null;
			}
		});
	}

	private static void waitToast(final String text) throws Exception {
		AppHarness.waitFor("the toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	// ---------------------------------------------------------------- the server's records

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> offer(String id) {
		return (List<Map<String, Object>>) record("trainApplies", id).get("applied");
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> signatures(String id) {
		return (List<Map<String, Object>>) record("trainSignins", id).get("signed");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> record(String key, String id) {
		for (Map<String, Object> r : (List<Map<String, Object>>) AppHarness.seed.get(key)) {
			if (id.equals(r.get("id"))) {
				return r;
			}
		}
		return null;
	}

	/** Another client's call to the learning server. */
	private static String call(String action, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(java.net.URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHarness.learningPort + "/mlp/" + action).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return answer;
	}

	private static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\":\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1) : null;
	}
}
