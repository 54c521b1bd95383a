/*
 * The challenges area of the learning server replacement (see LearningServer): an enterprise's
 * challenges, each a map of sections with levels of questions. A level opens when the level
 * before it (in map order) is passed; a commit grades the answers, keeps the user's best grade
 * and score of the level ("challengeResults"), and a challenge's rank orders the users by the sum
 * of their best scores. Users like a rank entry once ("challengeLikes").
 */
package stubs.learning;

import static stubs.learning.LearningServer.enc;
import static stubs.learning.LearningServer.img;
import static stubs.learning.LearningServer.list;
import static stubs.learning.LearningServer.map;
import static stubs.learning.LearningServer.num;
import static stubs.learning.LearningServer.str;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Challenges implements LearningServer.Area {
	private final LearningServer server;

	Challenges(LearningServer server) { this.server = server; }

	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base,
			Map<String, Object> out) {
		Map<String, Object> u = s.user;
		String id = str(p.get("id"));
		synchronized (server.seed) {
			if (action.equals("challenges")) out.put("items", challenges(u, base));
			else if (action.equals("challengelevels")) levels(u, id, base, out);
			else if (action.equals("challengeexam")) exam(u, id, base, out);
			else if (action.equals("challengecommit")) commit(u, id, str(p.get("answers")), out);
			else if (action.equals("challengerank")) rank(u, id, base, out);
			else if (action.equals("challengelike")) like(u, id, str(p.get("target")), out);
			else return false;
		}
		return true;
	}

	/** The brief page of a level (challenge?id=<level>&sid=...) and the shared rank (challengerank?id=). */
	public String page(String name, Map<String, String> p, String base) {
		if (name.equals("challengerank")) {
			StringBuilder h = new StringBuilder("<html><body><ol>");
			synchronized (server.seed) {
				for (Map<String, Object> c : list(server.seed.get("challenges")))
					if (str(p.get("id")).equals(c.get("id")))
						for (Map<String, Object> x : players(c, str(c.get("eid"))))
							h.append("<li>").append(esc(str(x.get("fullname")))).append(": ").append(integral(x, c)).append("</li>");
			}
			return h.append("</ol></body></html>").toString();
		}
		if (!name.equals("challenge")) return null;
		LearningServer.Session s = p.get("sid") == null ? null : server.sessions.get(p.get("sid"));
		Map<String, Object> lv = level(str(p.get("id")));
		if (s == null || lv == null) return "<html><body><p>No such level</p></body></html>";
		int count = 0;
		for (Map<String, Object> pg : list(lv.get("pages"))) count += list(pg.get("questions")).size();
		synchronized (server.seed) {
			return "<html><body><h3>" + esc(str(lv.get("title"))) + "</h3><p>" + esc(str(lv.get("brief"))) + "</p><p>"
					+ count + " questions, pass mark " + num(lv.get("pass")) + "%</p><p>Your grade: "
					+ grade(s.user, lv) + "</p></body></html>";
		}
	}

	private List<Object> challenges(Map<String, Object> u, String base) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> c : list(server.seed.get("challenges"))) {
			if (!str(u.get("eid")).equals(c.get("eid"))) continue;
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("id", c.get("id"));
			o.put("title", c.get("title"));
			o.put("brief", c.get("brief"));
			o.put("image", img(base, str(c.get("title"))));
			o.put("number", levelsOf(c).size());
			l.add(o);
		}
		return l;
	}

	private void levels(Map<String, Object> u, String id, String base, Map<String, Object> out) {
		Map<String, Object> c = challenge(u, id);
		if (c == null) { out.put("result", -8); return; }
		List<Object> secs = new ArrayList<Object>();
		for (Map<String, Object> sec : list(c.get("sections"))) {
			List<Object> kids = new ArrayList<Object>();
			for (Map<String, Object> lv : list(sec.get("levels"))) {
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				o.put("id", lv.get("id"));
				o.put("title", lv.get("title"));
				o.put("image", img(base, str(lv.get("title"))));
				o.put("briefurl", base + "/page/challenge?id=" + enc(str(lv.get("id"))));
				o.put("grade", String.valueOf(grade(u, lv)));
				kids.add(o);
			}
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("title", sec.get("title"));
			o.put("children", kids);
			secs.add(o);
		}
		out.put("items", secs);
	}

	/** The questions of an open level, in pages; the right answers stay on the server. */
	private void exam(Map<String, Object> u, String id, String base, Map<String, Object> out) {
		Map<String, Object> lv = level(id);
		if (lv == null || challenge(u, str(challengeOf(lv).get("id"))) == null || grade(u, lv) < 0) {
			out.put("result", -8);
			return;
		}
		List<Object> pages = new ArrayList<Object>();
		int n = 0;
		for (Map<String, Object> pg : list(lv.get("pages"))) {
			List<Object> qs = new ArrayList<Object>();
			for (Map<String, Object> q : list(pg.get("questions"))) {
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				o.put("id", id + "-" + n++);
				o.put("type", num(q.get("type")));
				o.put("question", q.get("q"));
				List<Object> opts = new ArrayList<Object>();
				for (Object text : (List<?>) list(q.get("options"))) opts.add(LearningServer.one("text", text));
				o.put("children", opts);
				qs.add(o);
			}
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("id", id + "-p" + pages.size());
			o.put("title", pg.get("title"));
			o.put("brief", pg.get("brief"));
			o.put("image", pg.get("image") == null ? "" : img(base, str(pg.get("image"))));
			o.put("children", qs);
			pages.add(o);
		}
		out.put("items", pages);
	}

	/**
	 * answers: a JSON list with the chosen option indexes of each question, in order. A question
	 * is right when exactly its answer's options are chosen; the score is the sum of the right
	 * questions' scores. Grade: 0 below the level's pass mark (in % of right questions), 3 all
	 * right, 2 at least two thirds right, else 1.
	 */
	private void commit(Map<String, Object> u, String id, String answers, Map<String, Object> out) {
		Map<String, Object> lv = level(id);
		if (lv == null || challenge(u, str(challengeOf(lv).get("id"))) == null || grade(u, lv) < 0) {
			out.put("result", -8);
			return;
		}
		List<?> given;
		try {
			given = (List<?>) LearningServer.Json.parse(answers);
		} catch (RuntimeException e) {
			out.put("result", -8);
			return;
		}
		List<Object> rights = new ArrayList<Object>();
		int right = 0, score = 0, total = 0;
		for (Map<String, Object> pg : list(lv.get("pages")))
			for (Map<String, Object> q : list(pg.get("questions"))) {
				List<Long> want = new ArrayList<Long>(), got = new ArrayList<Long>();
				for (Object o : (List<?>) list(q.get("answer"))) want.add((long) num(o));
				if (total < given.size() && given.get(total) instanceof List)
					for (Object o : (List<?>) given.get(total)) if (!got.contains((long) num(o))) got.add((long) num(o));
				boolean ok = got.size() == want.size() && got.containsAll(want);
				rights.add(ok ? 1 : 0);
				if (ok) { right++; score += num(q.get("score")); }
				total++;
			}
		int grade = total == 0 || right * 100 < num(lv.get("pass")) * total ? 0 : right == total ? 3 : right * 3 >= total * 2 ? 2 : 1;
		Map<String, Object> results = map(u.get("challengeResults"));
		Map<String, Object> best = map(results.get(id));
		if (!results.containsKey(id) || grade > num(best.get("grade"))) best.put("grade", grade);
		if (!results.containsKey(id) || score > num(best.get("score"))) best.put("score", score);
		results.put(id, best);
		u.put("challengeResults", results);
		out.put("grade", String.valueOf(grade));
		out.put("score", String.valueOf(score));
		out.put("right", right);
		out.put("total", total);
		out.put("rights", rights);
	}

	/** Users of the enterprise who played the challenge, by the sum of their best scores. */
	private void rank(Map<String, Object> u, String id, String base, Map<String, Object> out) {
		Map<String, Object> c = challenge(u, id);
		if (c == null) { out.put("result", -8); return; }
		List<Map<String, Object>> users = players(c, str(u.get("eid")));
		List<Object> items = new ArrayList<Object>();
		int my = 0;
		for (Map<String, Object> x : users) {
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("id", x.get("id"));
			o.put("name", x.get("fullname"));
			o.put("department", str(x.get("dep")).isEmpty() ? str(x.get("position")) : str(x.get("dep")));
			o.put("integral", integral(x, c));
			int likes = 0;
			for (Map<String, Object> y : list(server.seed.get("users")))
				if (list(y.get("challengeLikes")).contains(id + "/" + x.get("id"))) likes++;
			o.put("pv", likes);
			o.put("isliked", list(u.get("challengeLikes")).contains(id + "/" + x.get("id")) ? 1 : 0);
			o.put("rank", items.size() + 1);
			items.add(o);
			if (x == u) my = items.size();
		}
		out.put("items", items);
		out.put("myrank", my);
		out.put("shareurl", base + "/page/challengerank?id=" + enc(id));
	}

	/** The user likes the rank entry of target in challenge id, once (-14 when liked before). */
	private void like(Map<String, Object> u, String id, String target, Map<String, Object> out) {
		Map<String, Object> c = challenge(u, id);
		boolean ranked = false;
		if (c != null) for (Map<String, Object> x : players(c, str(u.get("eid")))) ranked |= target.equals(x.get("id"));
		if (!ranked) { out.put("result", -8); return; }
		List<Object> likes = new ArrayList<Object>(list(u.get("challengeLikes")));
		if (likes.contains(id + "/" + target)) { out.put("result", -14); return; }
		likes.add(id + "/" + target);
		u.put("challengeLikes", likes);
	}

	// ---------------------------------------------------------------- rules
	/** -1 while the level is closed, else the user's best grade (0 when not passed yet). */
	private int grade(Map<String, Object> u, Map<String, Object> lv) {
		Map<String, Object> results = map(u.get("challengeResults"));
		List<Map<String, Object>> order = levelsOf(challengeOf(lv));
		int i = order.indexOf(lv);
		if (i > 0 && num(map(results.get(str(order.get(i - 1).get("id")))).get("grade")) < 1) return -1;
		return num(map(results.get(str(lv.get("id")))).get("grade"));
	}

	private List<Map<String, Object>> players(Map<String, Object> c, String eid) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> x : list(server.seed.get("users"))) {
			if (!eid.equals(x.get("eid"))) continue;
			boolean played = false;
			for (Map<String, Object> lv : levelsOf(c)) played |= map(x.get("challengeResults")).containsKey(str(lv.get("id")));
			if (played) l.add(x);
		}
		l.sort((a, b) -> integral(b, c) != integral(a, c) ? integral(b, c) - integral(a, c) : str(a.get("name")).compareTo(str(b.get("name"))));
		return l;
	}

	private static int integral(Map<String, Object> x, Map<String, Object> c) {
		int sum = 0;
		for (Map<String, Object> lv : levelsOf(c)) sum += num(map(map(x.get("challengeResults")).get(str(lv.get("id")))).get("score"));
		return sum;
	}

	private static List<Map<String, Object>> levelsOf(Map<String, Object> c) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> sec : list(c.get("sections"))) l.addAll(list(sec.get("levels")));
		return l;
	}

	private Map<String, Object> challenge(Map<String, Object> u, String id) {
		for (Map<String, Object> c : list(server.seed.get("challenges")))
			if (id.equals(c.get("id")) && str(u.get("eid")).equals(c.get("eid"))) return c;
		return null;
	}

	private Map<String, Object> challengeOf(Map<String, Object> lv) {
		for (Map<String, Object> c : list(server.seed.get("challenges"))) if (levelsOf(c).contains(lv)) return c;
		return null;
	}

	private Map<String, Object> level(String id) {
		for (Map<String, Object> c : list(server.seed.get("challenges")))
			for (Map<String, Object> lv : levelsOf(c)) if (id.equals(lv.get("id"))) return lv;
		return null;
	}

	private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;"); }
}
