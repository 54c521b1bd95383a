/*
 * Robolectric tests of the course info screen reached from the Courses tab. Expected values come
 * from the course data and the seed rather than fixed numbers: course() reads a course's map from
 * BrowseTest.contents, and moaOf() derives the share targets from AppHarness.seed. openCourse()
 * then navigates to that course and checks its title and comment count, and comments() reduces a
 * list to its comment rows. Tests read counts before acting and assert the changed value
 * afterwards.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TCommentItem;
import com.soldenor.mlplayer.business.TMOAItem;
import com.soldenor.mlplayer.business.TRepalymentItem;

/** Course info, opened from the Courses tab: comments and replies, likes, sharing. */
@RunWith(RobolectricTestRunner.class)
public class CourseInfoTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void commentPostedShowsInListAndRaisesCourseCount() throws Exception {
		AppHarness.signIn("alice", "alice123");
		Map<String, Object> course = course("Selling basics");
		// The comment count is read before anything is posted and serves as the baseline for the
		// list and the course header.
		int count = ((Number) course.get("commentcount")).intValue();
		openCourse(course, count);
		assertTrue(AppHarness.step(AppHarness.top().getString(R.string.courese_comment)));
		// The same ListView is read again after posting, so its adapter has to be refreshed in
		// place for the new count to show.
		ListView comments = BrowseTest.shownList();
		assertEquals(count, comments(comments).size());
		assertTrue(AppHarness.step("#edit=Clear steps, thanks"));
		assertTrue(AppHarness.step("#replaycomit"));
		assertEquals("Clear steps, thanks", comments(comments).get(0).GetComment());   // newest first
		// If the course started with 4 comments, the list now holds 5.
		assertEquals(count + 1, comments(comments).size());

		assertTrue(AppHarness.step("back"));
		// Reopening the course checks that the header count rose too, not only the list.
		openCourse(course, count + 1);
	}

	@Test
	public void secondLikeIsRefusedAndListShowsTheLike() throws Exception {
		AppHarness.signIn("bob", "bob123");
		Map<String, Object> course = course("Negotiation");
		// The like count is captured before liking, so the row can be checked for exactly one
		// more.
		int likes = ((Number) course.get("likes")).intValue();
		openCourse(course, ((Number) course.get("commentcount")).intValue());
		assertTrue(AppHarness.step("#like"));
		assertEquals(AppHarness.top().getString(R.string.ratingsuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(AppHarness.step("#like"));
		// The second tap on like is refused with the duplicate message instead of being counted.
		assertEquals(AppHarness.top().getString(R.string.duplicaterating), ShadowToast.getTextOfLatestToast());

		assertTrue(AppHarness.step("back"));
		// Walk up from the title's view through its parents until an ancestor holds course_pv,
		// which is the row for this course.
		View row = (View) AppHarness.find(0, "Negotiation").getParent();
		while (row.findViewById(R.id.course_pv) == null) {
			row = (View) row.getParent();
		}
		// Two taps add a single like, so a course with 3 likes shows "4".
		assertEquals(String.valueOf(likes + 1), ((TextView) row.findViewById(R.id.course_pv)).getText().toString());
	}

	@Test
	public void replyToCommentShowsInItsReplies() throws Exception {
		AppHarness.signIn("bob", "bob123");
		Map<String, Object> course = course("Selling basics");
		openCourse(course, ((Number) course.get("commentcount")).intValue());
		assertTrue(AppHarness.step(AppHarness.top().getString(R.string.courese_comment)));
		// Comments are listed newest first, so item 0 is the newest.
		TCommentItem newest = comments(BrowseTest.shownList()).get(0);
		// The reply count is taken before replying, to check it rises by one.
		int replies = newest.Getreply();
		assertTrue(AppHarness.step("#replies"));   // the newest comment's replies
		assertTrue(AppHarness.step(AppHarness.top().getString(R.string.replay)));   // shows the reply box
		assertTrue(AppHarness.step("#edit=Will do"));
		assertTrue(AppHarness.step("#replaycomit"));
		String screen = AppHarness.describe(false);
		assertTrue(screen.contains(newest.GetComment()));
		// A reply appears as the author's full name, a colon and the text.
		assertTrue(screen.contains("Bob Li: Will do"));
		// The count text is the countrepaly string formatted with the new total, e.g. 2 existing
		// replies give 3.
		assertTrue(screen.contains(AppHarness.top().getString(R.string.countrepaly, replies + 1)));
	}

	@Test
	public void shareToMoaListsContactsAndGroupsAndSends() throws Exception {
		AppHarness.signIn("alice", "alice123");
		Map<String, Object> course = course("Listening well");
		openCourse(course, ((Number) course.get("commentcount")).intValue());
		assertTrue(AppHarness.step("#share"));
		assertTrue(AppHarness.step(AppHarness.top().getString(R.string.share_moa)));
		// The share picker reuses the listSearch view id.
		ListView people = (ListView) AppHarness.top().findViewById(R.id.listSearch);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < people.getAdapter().getCount(); i++) {
			// Every item is cast to TMOAItem, so any other item type here would throw
			// ClassCastException.
			names.add(((TMOAItem) people.getAdapter().getItem(i)).GetName());
		}
		// The expected names follow seed order, users first and then groups, matching the order
		// the list must have.
		assertEquals(moaOf("u1"), names);   // alice's colleagues who may sign in, and her groups
		assertTrue(AppHarness.step("Bob Li"));
		assertTrue(AppHarness.step("Sales team"));
		// One person and one group are picked before the send.
		assertTrue(AppHarness.step("#applycommit"));
		assertEquals(AppHarness.top().getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
		assertTrue(AppHarness.fragments().startsWith("CMCourseInfoFragment"));   // back at the course
	}

	// ---------------------------------------------------------------- helpers
	/** From the main screen: the Courses tab, the course's row; its info shows the course and its comment count. */
	static void openCourse(Map<String, Object> course, int comments) throws Exception {
		// The result is not asserted, as the tab may already be showing.
		AppHarness.step("Courses");   // (shown already when the info screen was left with back)
		ListView courses = BrowseTest.shownList();
		// at stays -1 when no row matches, and the loop keeps the last matching index.
		int at = -1;
		for (int i = 0; i < courses.getAdapter().getCount(); i++) {
			Object c = courses.getAdapter().getItem(i);
			at = c instanceof TBrowserItem && course.get("title").equals(((TBrowserItem) c).GetTitle()) ? i : at;
		}
		assertTrue(AppHarness.tap(BrowseTest.scrollTo(courses, at)));
		// Let pending work run before the info activity is read as the top one.
		AppHarness.settle();
		Activity info = AppHarness.top();
		assertEquals(course.get("title"), ((TextView) info.findViewById(R.id.course_title)).getText().toString());
		// The credit label is followed directly by the comment count, e.g. the label plus "5".
		assertEquals(info.getString(R.string.credit) + comments, ((TextView) info.findViewById(R.id.credit)).getText().toString());
	}

	static List<TCommentItem> comments(ListView list) {
		List<TCommentItem> out = new ArrayList<TCommentItem>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof TCommentItem) {
				out.add((TCommentItem) list.getAdapter().getItem(i));
			}
		}
		return out;
	}

	/** The MOA contacts (the enterprise's other users who may sign in) and groups of a user. */
	@SuppressWarnings("unchecked")
	static List<String> moaOf(String user) {
		List<String> out = new ArrayList<String>();
		for (Map<String, Object> u : (List<Map<String, Object>>) AppHarness.seed.get("users")) {
			// A user counts when in the "demo" enterprise, not the user asked about, and not
			// marked disabled.
			if ("demo".equals(u.get("eid")) && !user.equals(u.get("id")) && !Boolean.TRUE.equals(u.get("disabled"))) {
				out.add((String) u.get("fullname"));
			}
		}
		for (Map<String, Object> g : (List<Map<String, Object>>) AppHarness.seed.get("moaGroups")) {
			// Group membership is checked by the user's id in the members list.
			if (((List<Object>) g.get("members")).contains(user)) {
				out.add((String) g.get("name"));
			}
		}
		return out;
	}

	static Map<String, Object> course(String title) {
		for (Map<String, Object> c : BrowseTest.contents("courses", null)) {
			if (title.equals(c.get("title"))) {
				return c;
			}
		}
		// A title missing from the course data fails the test and names the title.
		throw new AssertionError("no course " + title);
	}

}
