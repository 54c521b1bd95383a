/*
 * New-content area of the learning server replacement: what is new for the user since the app's
 * last check (the background service's notice), and the item a push message names. The rows are
 * those the user's lists give (browse, exams, exercises, surveys, qalist), with "itemtype"
 * (1 course, 2 news, 3 exam, 4 exercise, 5 survey, 6 question). Actions are listed at the top of
 * LearningServer.java.
 */
package stubs.learning;

import static stubs.learning.LearningServer.list;
import static stubs.learning.LearningServer.str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class NewContentArea implements LearningServer.Area {
	/** The push command types, by itemtype - 1. */
	private static final List<String> KINDS = Arrays.asList("course", "news", "exam", "exercise", "survey", "qa");
	/** The list action (and its parameters) that gives the user's rows of each kind. */
	private static final String[][] LISTS = {{"browse", "flag", "course"}, {"browse", "flag", "news"}, {"exams"},
			{"exercises"}, {"surveys"}, {"qalist", "mode", "new"}};
	private final LearningServer server;

	NewContentArea(LearningServer server) {
		this.server = server;
	}

	@Override
	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base,
			Map<String, Object> out) {
		if (action.equals("newcontent")) {
			String since = str(p.get("since")).isEmpty() ? str(s.user.get("newContentSince")) : str(p.get("since")), last = since;
			List<Object> items = new ArrayList<Object>();
			for (int t = 0; t < 5; t++) {   // all but questions
				List<Map<String, Object>> rows = rows(t, p, base);
				rows.sort((a, b) -> str(b.get("pubdate")).compareTo(str(a.get("pubdate"))));
				for (Map<String, Object> r : rows) {
					String date = str(r.get("pubdate"));
					if (date.compareTo(since) > 0) items.add(r);
					if (date.compareTo(last) > 0) last = date;
				}
			}
			out.put("since", last);
			out.put("items", items);
		} else if (action.equals("pushcontent")) {
			int t = KINDS.indexOf(str(p.get("cmdtype")));
			if (t < 0) {
				out.put("result", -8);
				return true;
			}
			List<Object> items = new ArrayList<Object>();
			for (Map<String, Object> r : rows(t, p, base))
				if (str(r.get("id")).equals(p.get("cmdkeys"))) items.add(r);
			out.put("items", items);
		} else {
			return false;
		}
		return true;
	}

	/** The user's rows of one kind, as the kind's list gives them (none when the server has no such list). */
	private List<Map<String, Object>> rows(int t, Map<String, String> p, String base) {
		Map<String, String> q = new HashMap<String, String>();
		q.put("sid", p.get("sid"));
		for (int i = 1; i < LISTS[t].length; i += 2) q.put(LISTS[t][i], LISTS[t][i + 1]);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		server.answer(LISTS[t][0], q, new byte[0], base, out);
		List<Map<String, Object>> rows = list(out.get("items"));
		for (Map<String, Object> r : rows) {
			r.put("itemtype", t + 1);
			if (!r.containsKey("title")) r.put("title", str(r.get("question")));
			if (!r.containsKey("description")) r.put("description", str(r.get("desc")));
			if (!r.containsKey("type")) r.put("type", KINDS.get(t));
		}
		return rows;
	}
}
