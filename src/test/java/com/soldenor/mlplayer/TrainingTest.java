/*
 * Exercises training end to end: applying for a class and cancelling, signing in by button and by
 * QR scan, and a class's tabs and members. Each test signs in through AppHarness, walks screens
 * with go, reads the visible texts with shown, and checks server data in AppHarness.seed through
 * records and trainsOf. call and field act as a second client that posts straight to the learning
 * server over HTTP. That lets a test change server state between two of the app's steps, as the
 * full-class test does when bob takes the last place.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.soldenor.mlplayer.hudong.CMChatFragment;
import com.soldenor.mlplayer.zxing.CaptureActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

/** Training: enrolment, sign-in with QR scan, my training classes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")   // the "More" page shows its training entries without scrolling
public class TrainingTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void applyMovesTheClassToAppliedAndTakesAPlace() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// The apply button is named by its label, which carries the applied count, so the step
		// text includes "(0 applied)".
		go("More", "Enrolment", "Product workshop", "Online", "Apply (0 applied)");
		assertTrue(shown().contains("Your application was approved"));
		// ap1's applied list holds one record per applicant. Alice's record stores her user id u1
		// and the address id ad2 that the Online choice led to.
		Map<String, Object> record = records("trainApplies", "ap1", "applied").get(0);
		assertEquals("u1", record.get("user"));
		assertEquals("ad2", record.get("address"));

		go("back");
		assertFalse(shown().contains("Product workshop"));
		go("Applied");
		List<String> applied = shown();
		// In the Applied list each class's status text sits two entries after its name in screen
		// order, hence indexOf + 2.
		assertEquals("Approved", applied.get(applied.indexOf("Product workshop") + 2));
		assertTrue(trainsOf("alice").contains("t2"));   // approved at once: a member of the class

		// cancelled, the place is free again and alice leaves the class
		go("Product workshop", "Cancel application", "Got it");
		assertEquals("Application cancelled", ShadowToast.getTextOfLatestToast());
		// The list must be empty, not missing: records gives null only when no ap1 record exists
		// at all.
		assertTrue(records("trainApplies", "ap1", "applied").isEmpty());
		assertFalse(trainsOf("alice").contains("t2"));
		go("back");
		assertFalse(shown().contains("Product workshop"));
	}

	@Test
	public void aClassFilledMeanwhileIsRefusedAsFull() throws Exception {
		AppHarness.signIn("alice", "alice123");
		go("More", "Enrolment", "Product workshop (evening)");
		// bob takes the last place while alice reads the details
		String sid = field(call("login", "eid", "demo", "user", "bob", "pass", "bob123", "dev", "bobs"), "sid");
		assertEquals("0", field(call("trainapplyjoin", "sid", sid, "id", "ap7", "address", ""), "result"));

		// The details screen still shows the place bob just took, so the refusal comes from the
		// server when alice applies. Afterwards her button is disabled and ap7 holds only bob's
		// record.
		go("Apply (0 applied)");
		assertTrue(shown().contains("The class is full"));
		assertEquals("The class is full", ShadowToast.getTextOfLatestToast());
		assertFalse(AppHarness.top().findViewById(R.id.btn_apply).isEnabled());
		assertEquals(1, records("trainApplies", "ap7", "applied").size());
	}

	@Test
	public void aQrScanOfAnOpenSignInSignsTheUserIn() throws Exception {
		AppHarness.signIn("alice", "alice123");
		go("More", "Sign in", "#rightbutton", "scan=sg2");
		assertTrue(AppHarness.fragments().endsWith("CMSignInfoFragment"));
		assertTrue(shown().contains("Bootcamp day 1 afternoon"));
		assertTrue(shown().contains("Signed in"));
		// Only the prefix is compared, because the time shown depends on when the test runs.
		assertTrue(((TextView) AppHarness.top().findViewById(R.id.my_signin_time)).getText().toString().startsWith("Signed in at: "));
		assertEquals(1, records("trainSignins", "sg2", "signed").size());
		go("back");
		assertFalse(shown().contains("Bootcamp day 1 afternoon"));
	}

	@Test
	public void signInOutsideItsWindowRepeatedOrUnknownIsRefused() throws Exception {
		AppHarness.signIn("alice", "alice123");
		// Four refusals follow, each read from the latest toast: a sign-in not yet open, a closed
		// one (sg4), an unknown code, and one alice already signed (sg5).
		go("More", "Sign in", "Bootcamp day 2", "Sign in (0 signed in)");
		assertEquals("The sign-in has not started yet", ShadowToast.getTextOfLatestToast());

		go("#rightbutton", "scan=sg4");
		assertEquals("The sign-in has ended", ShadowToast.getTextOfLatestToast());
		go("scan=no-such-sign-in");
		assertEquals("This sign-in does not exist", ShadowToast.getTextOfLatestToast());
		go("scan=sg5");
		assertEquals("You have already signed in", ShadowToast.getTextOfLatestToast());
		// the scanned sign-in is another one: its own screen opens
		assertTrue(shown().contains("Pre-course call"));

		// Clears Robolectric's camera list, so the capture screen finds no camera. After previewUp
		// and settle it has closed, and the scan prompt shows as a toast.
		ShadowCamera.clearCameraInfo();
		go("#rightbutton");
		assertTrue(AppHarness.top() instanceof CaptureActivity);
		CameraStandIn.previewUp(AppHarness.top());
		AppHarness.settle();
		assertFalse(AppHarness.top() instanceof CaptureActivity);
		assertEquals(AppHarness.top().getString(R.string.scan_prompt), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aClassShowsItsTabsAndItsMembers() throws Exception {
		AppHarness.signIn("alice", "alice123");
		go("More", "My classes", "Sales bootcamp");
		assertTrue(shown().contains("Selling basics"));   // the first tab: the class's courses
		ViewPager pager = (ViewPager) AppHarness.top().findViewById(R.id.contentViewPagerExam);
		FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
		// Titles in pager order; the adapter must hold exactly these six pages.
		String[] titles = {"Courses", "News", "Group chat", "Exams", "Exercises", "Surveys"};
		assertEquals(titles.length, tabs.getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], tabs.getPageTitle(i));
		}
		assertTrue(tabs.getItem(2) instanceof CMChatFragment);
		for (int tab : new int[] {1, 3, 4}) {   // news, exams, exercises: the class's own
			// News, exams and exercises each get the class id t1 in their arguments under "id".
			// Tabs 0 and 5 are not checked this way.
			assertEquals("t1", tabs.getItem(tab).getArguments().getString("id"));
		}

		go("#rightbutton");
		List<String> details = shown();
		// The whole text list is the failure message, so a miss shows everything that was on
		// screen.
		assertTrue(details.toString(), details.contains("Room 301, head office") && details.contains("TR-2026-01"));
		// Taps the text "2" on the details screen, which leads to the member list checked below.
		go("2");
		List<String> members = shown();
		assertTrue(AppHarness.fragments().endsWith("CMMyTrainMemberFragment"));
		// Members are listed as name then role, so the manager's name and role sit two and one
		// entries before Alice Wang.
		assertEquals("Bob Li", members.get(members.indexOf("Alice Wang") - 2));   // the class's manager first
		assertEquals("Group manager", members.get(members.indexOf("Alice Wang") - 1));
		go("Bob Li");
		assertTrue(AppHarness.fragments().endsWith("CMPersonInfoFragment"));
		assertTrue(shown().contains("Bob Li"));
	}

	@Test
	public void withoutClassesTheEmptyListLeadsToEnrolment() throws Exception {
		AppHarness.signIn("dave", "dave123");
		go("More", "My classes", "Apply");
		// The fragment list is the failure message. Here the list must start with
		// CMApplyListFragment, not end with it as elsewhere.
		assertTrue(AppHarness.fragments(), AppHarness.fragments().startsWith("CMApplyListFragment"));
	}

	private static void go(String... steps) throws Exception {
		for (String step : steps) {
			// Unlike SurveyTest.go, this uses describe(false) and reports through assertTrue.
			assertTrue("nothing to act on for " + step + "\n" + AppHarness.describe(false), AppHarness.step(step));
		}
	}

	private static List<String> shown() {
		// Reads only the top activity's window, so texts in a separate dialog window are not
		// included.
		return AppHarness.textsOnScreen(AppHarness.top().getWindow().getDecorView());
	}

	/** A list of the record with the id in the learning server's data. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> records(String key, String id, String list) {
		// Gives null when no record in seed[key] has that id. A value that is not a list of maps
		// fails on the casts.
		for (Map<String, Object> r : (List<Map<String, Object>>) AppHarness.seed.get(key)) {
			if (id.equals(r.get("id"))) {
				return (List<Map<String, Object>>) r.get(list);
			}
		}
		return null;
	}

	/** Another client's call to the learning server: its answer. */
	private static String call(String action, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// Pairs sit at even and odd positions, values are URL-encoded as UTF-8, and pairs are
			// joined by "&". For example, ("sid", "x y", "id", "ap7") gives sid=x+y&id=ap7. An odd
			// count throws ArrayIndexOutOfBoundsException on kv[i + 1].
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(java.net.URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		java.net.URLConnection c = new java.net.URL("http://127.0.0.1:" + AppHarness.learningPort + "/mlp/" + action).openConnection();
		// With output enabled, an HTTP connection sends the body as a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		// The \A delimiter makes Scanner return the whole response as one token. An empty body
		// would throw NoSuchElementException.
		return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> trainsOf(String user) {
		for (Map<String, Object> u : (List<Map<String, Object>>) AppHarness.seed.get("users")) {
			if (user.equals(u.get("name"))) {
				return (List<Object>) u.get("trains");
			}
		}
		return null;
	}

	private static String field(String json, String key) {
		// A regex, not a JSON parser. It takes what follows "key": after an optional quote, up to
		// the next quote, comma or brace. For {"result":0,"sid":"ab"}, sid gives ab and result
		// gives 0. Only the first match counts, and a missing key gives null.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + key + "\":\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1) : null;
	}
}
