/*
 * New-content area of the learning server replacement: what is new for the user since the app's
 * last check (the background service's notice), and the item a push message names. Rows carry
 * "itemtype" (1 course, 2 news, 3 exam, 4 exercise, 5 survey, 6 question) with the fields of the
 * lists they come from. Actions are listed at the top of LearningServer.java.
 */
package stubs.learning;

import static stubs.learning.LearningServer.list;
import static stubs.learning.LearningServer.num;
import static stubs.learning.LearningServer.str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class NewContentArea implements LearningServer.Area {
	private static final String[] KINDS = {"course", "news", "exam", "exercise", "survey", "qa"};
	private final LearningServer server;

	NewContentArea(LearningServer server) {
		this.server = server;
	}

	@Override
	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base,
			Map<String, Object> out) {
		Map<String, Object> u = s.user;
		if (action.equals("newcontent")) {
			String since = str(p.get("since")).isEmpty() ? str(u.get("newContentSince")) : str(p.get("since")), last = since;
			List<Object> items = new ArrayList<Object>();
			for (int t = 0; t < 5; t++) {   // all but questions
				List<Map<String, Object>> rows = rows(KINDS[t], u, base);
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
			String kind = str(p.get("cmdtype"));
			if (!Arrays.asList(KINDS).contains(kind)) {
				out.put("result", -8);
				return true;
			}
			List<Object> items = new ArrayList<Object>();
			for (Map<String, Object> r : rows(kind, u, base))
				if (str(r.get("id")).equals(p.get("cmdkeys"))) items.add(r);
			out.put("items", items);
		} else {
			return false;
		}
		return true;
	}

	/** The rows of one kind that are the user's: of the user's enterprise, or given to the user. */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> rows(String kind, Map<String, Object> u, String base) {
		List<Object> l = new ArrayList<Object>();
		String eid = str(u.get("eid"));
		synchronized (server.seed) {
			if (kind.equals("course") || kind.equals("news"))
				for (Map<String, Object> c : server.contents(kind, null, eid)) l.add(server.browserItem(c, kind, base));
			else if (kind.equals("exam")) l = server.exams(u, "", base);
			else if (kind.equals("exercise")) l = server.exercises(u, "");
			else if (kind.equals("survey"))
				for (Map<String, Object> v : list(server.seed.get("surveys"))) {
					if (!list(u.get("surveys")).contains(v.get("id"))) continue;
					Map<String, Object> o = new LinkedHashMap<String, Object>();
					for (String k : new String[] {"id", "title", "desc", "expiredate", "pubdate"}) o.put(k, str(v.get(k)));
					int invited = 0, done = 0;
					for (Map<String, Object> x : list(server.seed.get("users"))) {
						if (list(x.get("surveys")).contains(v.get("id"))) invited++;
						if (list(x.get("surveysDone")).contains(v.get("id"))) done++;
					}
					o.put("invitecount", invited);
					o.put("completecount", done);
					l.add(o);
				}
			else
				for (Map<String, Object> q : list(server.seed.get("questions"))) {
					if (!eid.equals(q.get("eid"))) continue;
					Map<String, Object> o = new LinkedHashMap<String, Object>(), asker = null;
					for (Map<String, Object> x : list(server.seed.get("users"))) if (x.get("id").equals(q.get("asker"))) asker = x;
					o.put("id", q.get("id"));
					o.put("title", q.get("text"));
					o.put("question", q.get("text"));
					o.put("pubdate", str(q.get("pubdate")));
					o.put("questioner_username", asker == null ? "" : str(asker.get("name")));
					o.put("questioner_fullname", asker == null ? "" : str(asker.get("fullname")));
					o.put("value", num(q.get("value")));
					o.put("pv", num(q.get("views")));
					o.put("answercount", list(q.get("answers")).size());
					l.add(o);
				}
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		int type = Arrays.asList(KINDS).indexOf(kind) + 1;
		for (Object o : l) {
			Map<String, Object> r = (Map<String, Object>) o;
			r.put("itemtype", type);
			if (!r.containsKey("description")) r.put("description", str(r.get("desc")));
			if (!r.containsKey("type")) r.put("type", kind);
			out.add(r);
		}
		return out;
	}
}
