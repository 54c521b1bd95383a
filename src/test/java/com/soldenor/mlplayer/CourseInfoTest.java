package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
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
		CMMainUI main = AppHarness.toMain(AppHarness.login(AppHarness.launchToLogin(), "alice", "alice123"));
		ListView courses = coursesList(main);
		Map<String, Object> course = course("Selling basics");
		int count = ((Number) course.get("commentcount")).intValue();
		Activity info = openCourse(main, courses, course, count);

		BrowseTest.click(info.findViewById(R.id.radiogroup), info.getString(R.string.courese_comment));
		ListView comments = shownComments(info);
		BrowseTest.waitForRows(comments, count);
		View page = (View) comments.getParent();
		((EditText) page.findViewById(R.id.edit)).setText("Clear steps, thanks");
		page.findViewById(R.id.replaycomit).performClick();
		BrowseTest.waitForRows(comments, count + 1);
		assertEquals(0, position(comments, "Clear steps, thanks") - comments.getHeaderViewsCount());   // newest first

		info.finish();
		openCourse(main, courses, course, count + 1);
	}

	@Test
	public void secondLikeIsRefusedAndListShowsTheLike() throws Exception {
		CMMainUI main = AppHarness.toMain(AppHarness.login(AppHarness.launchToLogin(), "bob", "bob123"));
		ListView courses = coursesList(main);
		Map<String, Object> course = course("Negotiation");
		int likes = ((Number) course.get("likes")).intValue();
		Activity info = openCourse(main, courses, course, ((Number) course.get("commentcount")).intValue());
		info.findViewById(R.id.like).performClick();
		waitForToast(info.getString(R.string.ratingsuccess));
		info.findViewById(R.id.like).performClick();
		waitForToast(info.getString(R.string.duplicaterating));

		info.finish();
		View row = courses.getAdapter().getView(rowOf(courses, "Negotiation"), null, courses);
		assertEquals(String.valueOf(likes + 1), ((TextView) row.findViewById(R.id.course_pv)).getText().toString());
	}

	@Test
	public void replyToCommentShowsInItsReplies() throws Exception {
		CMMainUI main = AppHarness.toMain(AppHarness.login(AppHarness.launchToLogin(), "dave", "dave123"));
		Map<String, Object> course = course("Selling basics");
		Activity info = openCourse(main, coursesList(main), course, ((Number) course.get("commentcount")).intValue());
		BrowseTest.click(info.findViewById(R.id.radiogroup), info.getString(R.string.courese_comment));
		final ListView comments = shownComments(info);
		AppHarness.waitFor("the comment", new Callable<Boolean>() {
			public Boolean call() {
				return position(comments, "Very practical") >= 0;
			}
		});
		int replies = replies("Very practical");
		scrollTo(comments, position(comments, "Very practical")).findViewById(R.id.replies).performClick();
		Activity replyScreen = AppHarness.next(info);
		final ListView list = (ListView) replyScreen.findViewById(R.id.list);
		BrowseTest.waitForRows(list, replies);
		((EditText) replyScreen.findViewById(R.id.commitrepaly).findViewById(R.id.edit)).setText("Will do");
		replyScreen.findViewById(R.id.replaycomit).performClick();
		BrowseTest.waitForRows(list, replies + 1);
		TRepalymentItem reply = (TRepalymentItem) list.getAdapter().getItem(replies);   // oldest first
		assertEquals("Dave Sun: Will do", reply.GetFullName() + ": " + reply.GetComment());
		assertEquals(replyScreen.getString(R.string.countrepaly, replies + 1),
				((TextView) replyScreen.findViewById(R.id.replaylistcount)).getText().toString());
	}

	@Test
	public void shareToMoaListsContactsAndGroupsAndSends() throws Exception {
		CMMainUI main = AppHarness.toMain(AppHarness.login(AppHarness.launchToLogin(), "alice", "alice123"));
		Map<String, Object> course = course("Listening well");
		Activity info = openCourse(main, coursesList(main), course, ((Number) course.get("commentcount")).intValue());
		info.findViewById(R.id.share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_group).performClick();
		Activity share = AppHarness.next(info);
		final ListView people = (ListView) share.findViewById(R.id.listSearch);
		BrowseTest.waitForRows(people, 3);   // alice's colleagues who may sign in, and her group
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < people.getAdapter().getCount(); i++) {
			names.add(((TMOAItem) people.getAdapter().getItem(i)).GetName());
		}
		assertEquals(Arrays.asList("Bob Li", "Dave Sun", "Sales team"), names);
		people.performItemClick(scrollTo(people, 0), 0, 0);
		people.performItemClick(scrollTo(people, 2), 2, 2);
		share.findViewById(R.id.applycommit).performClick();
		waitForToast(share.getString(R.string.share_success));
		assertTrue(share.isFinishing());
	}

	// ---------------------------------------------------------------- helpers
	static ListView coursesList(CMMainUI main) throws Exception {
		return BrowseTest.shownList(BrowseTest.tab(main, "Courses"), 10);
	}

	/** Taps the course's row and waits for its info screen to show the course and its comment count. */
	static Activity openCourse(CMMainUI main, ListView courses, Map<String, Object> course, int comments) throws Exception {
		int at = -1;
		for (int i = 0; i < courses.getAdapter().getCount(); i++) {
			Object c = courses.getAdapter().getItem(i);
			if (c instanceof TBrowserItem && course.get("title").equals(((TBrowserItem) c).GetTitle())) {
				at = i;
			}
		}
		View row = scrollTo(courses, at);
		courses.performItemClick(row, at, courses.getItemIdAtPosition(at));
		final Activity info = AppHarness.next(main);
		final String expected = info.getString(R.string.credit) + comments;
		AppHarness.waitFor("the course's comment count", new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(((TextView) info.findViewById(R.id.credit)).getText().toString());
			}
		});
		assertEquals(course.get("title"), ((TextView) info.findViewById(R.id.course_title)).getText().toString());
		return info;
	}

	static ListView shownComments(final Activity info) throws Exception {
		final ListView[] list = new ListView[1];
		AppHarness.waitFor("the comments page", new Callable<Boolean>() {
			public Boolean call() {
				CMCourseInfoFragment f = (CMCourseInfoFragment) CMGlobal.getInstance().mDetailFragment;
				for (android.support.v4.app.Fragment c : f.getChildFragmentManager().getFragments()) {
					if (c instanceof CMCommentFragment && c.getView() != null) {
						list[0] = (ListView) c.getView().findViewById(R.id.list);
					}
				}
				return list[0] != null;
			}
		});
		return list[0];
	}

	/** Scrolls the list to the position and returns the row that shows it. */
	static View scrollTo(final ListView list, final int at) throws Exception {
		assertTrue(at >= 0);
		list.setSelection(at);
		AppHarness.waitFor("row " + at, new Callable<Boolean>() {
			public Boolean call() {
				return at >= list.getFirstVisiblePosition() && at <= list.getLastVisiblePosition();
			}
		});
		return list.getChildAt(at - list.getFirstVisiblePosition());
	}

	/** The list position of the comment with this text, -1 if it has none. */
	static int position(ListView comments, String text) {
		for (int i = 0; comments.getAdapter() != null && i < comments.getAdapter().getCount(); i++) {
			Object c = comments.getAdapter().getItem(i);
			if (c instanceof TCommentItem && text.equals(((TCommentItem) c).GetComment())) {
				return i;
			}
		}
		return -1;
	}

	static int rowOf(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHarness.texts(list.getChildAt(i)).contains(text)) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	static void waitForToast(final String text) throws Exception {
		AppHarness.waitFor("the message " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static Map<String, Object> course(String title) {
		for (Map<String, Object> c : BrowseTest.contents("courses", null)) {
			if (title.equals(c.get("title"))) {
				return c;
			}
		}
		throw new AssertionError("no course " + title);
	}

	@SuppressWarnings("unchecked")
	static int replies(String comment) {
		for (Map<String, Object> m : (List<Map<String, Object>>) AppHarness.seed.get("comments")) {
			if (comment.equals(m.get("text"))) {
				return ((List<Object>) m.get("replies")).size();
			}
		}
		throw new AssertionError("no comment " + comment);
	}
}
