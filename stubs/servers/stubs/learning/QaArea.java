/*
 * Q&A area of the learning server replacement: question categories, question lists, asking,
 * answering, following, liking answers and choosing the best answer, over the seed's
 * "qaCategories" (per enterprise) and "questions". Actions are listed at the top of
 * LearningServer.java.
 */
package stubs.learning;

import static stubs.learning.LearningServer.img;
import static stubs.learning.LearningServer.list;
import static stubs.learning.LearningServer.map;
import static stubs.learning.LearningServer.num;
import static stubs.learning.LearningServer.parseInt;
import static stubs.learning.LearningServer.str;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class QaArea implements LearningServer.Area {
	private final LearningServer server;
	private int nextId = 0;

	QaArea(LearningServer server) {
		this.server = server;
	}

	@Override
	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base,
			Map<String, Object> out) {
		if (!action.startsWith("qa") && !action.equals("hotkeys")) {
			return false;
		}
		synchronized (server.seed) {
			Map<String, Object> u = s.user;
			if (action.equals("qacategories")) out.put("items", categories(u));
			else if (action.equals("qalist")) questions(u, p, base, out);
			else if (action.equals("qadetail")) detail(u, p, base, out);
			else if (action.equals("qaask")) ask(u, p, body, out);
			else if (action.equals("qaanswer")) reply(u, p, body, out);
			else if (action.equals("qafollow")) follow(u, p, out);
			else if (action.equals("qalike")) like(u, p, out);
			else if (action.equals("qabest")) best(u, p, out);
			else if (action.equals("hotkeys")) out.put("qa", hotKeys(u));
			else return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- categories
	private List<Map<String, Object>> categoryTree(Map<String, Object> u) {
		return list(map(server.seed.get("qaCategories")).get(str(u.get("eid"))));
	}

	private List<Object> categories(Map<String, Object> u) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> c : categoryTree(u)) l.add(category(u, c));
		return l;
	}

	private Map<String, Object> category(Map<String, Object> u, Map<String, Object> c) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("id", c.get("id"));
		o.put("title", c.get("title"));
		List<String> ids = new ArrayList<String>();
		collectIds(c, ids);
		int count = 0;
		for (Map<String, Object> q : enterpriseQuestions(u)) if (ids.contains(str(q.get("category")))) count++;
		o.put("questioncount", count);
		List<Object> kids = new ArrayList<Object>();
		for (Map<String, Object> k : list(c.get("children"))) kids.add(category(u, k));
		o.put("children", kids);
		return o;
	}

	private static void collectIds(Map<String, Object> c, List<String> out) {
		out.add(str(c.get("id")));
		for (Map<String, Object> k : list(c.get("children"))) collectIds(k, out);
	}

	/** The category of this id in the tree, or null. */
	private static Map<String, Object> findCategory(List<Map<String, Object>> tree, String id) {
		for (Map<String, Object> c : tree) {
			if (str(c.get("id")).equals(id)) return c;
			Map<String, Object> k = findCategory(list(c.get("children")), id);
			if (k != null) return k;
		}
		return null;
	}

	// ---------------------------------------------------------------- lists
	private List<Map<String, Object>> enterpriseQuestions(Map<String, Object> u) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> q : list(server.seed.get("questions"))) if (str(u.get("eid")).equals(q.get("eid"))) l.add(q);
		return l;
	}

	private Map<String, Object> question(Map<String, Object> u, String id) {
		for (Map<String, Object> q : enterpriseQuestions(u)) if (str(q.get("id")).equals(id)) return q;
		return null;
	}

	/** mode: new, hot, mine, answered, followed, category (all=1 takes its subcategories too), id, search (key). */
	private void questions(Map<String, Object> u, Map<String, String> p, String base, Map<String, Object> out) {
		String mode = str(p.get("mode")), me = str(u.get("id"));
		List<String> cats = new ArrayList<String>();
		if (mode.equals("category")) {
			Map<String, Object> c = findCategory(categoryTree(u), str(p.get("category")));
			if (c == null) { out.put("result", -8); return; }
			if ("1".equals(p.get("all"))) collectIds(c, cats);
			else cats.add(str(c.get("id")));
		}
		String key = str(p.get("key")).trim().toLowerCase();
		if (mode.equals("search") && !key.isEmpty()) {
			Map<String, Object> counts = searches(u);
			counts.put(key, num(counts.get(key)) + 1);
		}
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> q : enterpriseQuestions(u)) {
			boolean keep;
			if (mode.equals("mine")) keep = me.equals(q.get("asker"));
			else if (mode.equals("answered")) keep = answerOf(q, me) != null;
			else if (mode.equals("followed")) keep = list(q.get("followers")).contains(me);
			else if (mode.equals("category")) keep = cats.contains(str(q.get("category")));
			else if (mode.equals("id")) keep = str(q.get("id")).equals(p.get("id"));
			else if (mode.equals("search")) keep = !key.isEmpty() && str(q.get("text")).toLowerCase().contains(key)
					&& (str(p.get("category")).isEmpty() || str(p.get("category")).equals(q.get("category")));
			else keep = mode.equals("new") || mode.equals("hot");
			if (keep) l.add(q);
		}
		l.sort(new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return str(b.get("pubdate")).compareTo(str(a.get("pubdate")));
			}
		});
		if (mode.equals("hot")) {
			l.sort(new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					int d = list(b.get("answers")).size() - list(a.get("answers")).size();
					return d != 0 ? d : num(b.get("views")) - num(a.get("views"));
				}
			});
		}
		int page = Math.max(1, parseInt(str(p.get("page")))), size = parseInt(str(p.get("size")));
		if (size <= 0) size = l.size();
		List<Object> items = new ArrayList<Object>();
		for (int i = (page - 1) * size; i < l.size() && i < page * size; i++) items.add(item(u, l.get(i), base));
		out.put("total", l.size());
		out.put("items", items);
	}

	/** How often each key was searched in the Q&A of the user's enterprise. */
	private Map<String, Object> searches(Map<String, Object> u) {
		Map<String, Object> all = map(server.seed.get("qaSearches"));
		server.seed.put("qaSearches", all);
		if (!(all.get(str(u.get("eid"))) instanceof Map)) all.put(str(u.get("eid")), new LinkedHashMap<String, Object>());
		return map(all.get(str(u.get("eid"))));
	}

	/** The eight keys searched most often in the enterprise's Q&A. */
	private List<Object> hotKeys(Map<String, Object> u) {
		final Map<String, Object> counts = searches(u);
		List<Object> keys = new ArrayList<Object>(counts.keySet());
		keys.sort(new Comparator<Object>() {
			public int compare(Object a, Object b) {
				return num(counts.get(b)) - num(counts.get(a));
			}
		});
		return keys.subList(0, Math.min(8, keys.size()));
	}

	/** A question as the viewer u sees it (an anonymous asker shows to others without name or picture). */
	private Map<String, Object> item(Map<String, Object> u, Map<String, Object> q, String base) {
		Map<String, Object> asker = user(str(q.get("asker")));
		boolean hidden = Boolean.TRUE.equals(q.get("anonymous")) && asker != u;
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("id", q.get("id"));
		o.put("question", q.get("text"));
		o.put("questioner_username", hidden ? "anonymous" : str(asker.get("name")));
		o.put("questioner_fullname", hidden ? "Anonymous" : str(asker.get("fullname")));
		o.put("questioner_icon", hidden ? img(base, "?") : icon(asker, base));
		Map<String, Object> c = findCategory(categoryTree(u), str(q.get("category")));
		o.put("qcategoryid", q.get("category"));
		o.put("qcategorytitle", c == null ? "" : c.get("title"));
		o.put("pubdate", q.get("pubdate"));
		o.put("value", num(q.get("value")));
		o.put("answercount", list(q.get("answers")).size());
		o.put("pv", list(q.get("followers")).size());
		o.put("vc", num(q.get("views")));
		o.put("attention", list(q.get("followers")).contains(u.get("id")) ? 1 : 0);
		o.put("isresolved", q.get("best") != null ? 1 : 0);
		o.put("isanonymity", Boolean.TRUE.equals(q.get("anonymous")) ? 1 : 0);
		putPicture(o, q, base);
		return o;
	}

	private static void putPicture(Map<String, Object> o, Map<String, Object> x, String base) {
		String pic = str(x.get("picture"));
		o.put("pic_url", pic.isEmpty() ? "" : base + "/file/" + pic);
		o.put("thumburl", pic.isEmpty() ? "" : base + "/file/" + pic);
	}

	private Map<String, Object> user(String id) {
		for (Map<String, Object> x : list(server.seed.get("users"))) if (str(x.get("id")).equals(id)) return x;
		return new LinkedHashMap<String, Object>();
	}

	private static String icon(Map<String, Object> x, String base) {
		return x.containsKey("headimage") ? str(x.get("headimage")) : img(base, str(x.get("fullname")));
	}

	private static Map<String, Object> answerOf(Map<String, Object> q, String userId) {
		for (Map<String, Object> a : list(q.get("answers"))) if (userId.equals(a.get("user"))) return a;
		return null;
	}

	private static Map<String, Object> answerById(Map<String, Object> q, String id) {
		for (Map<String, Object> a : list(q.get("answers"))) if (str(a.get("id")).equals(id)) return a;
		return null;
	}

	// ---------------------------------------------------------------- detail
	/** The answers of a question: the best one apart ("best"), the others in "items"; each call is a view. */
	private void detail(Map<String, Object> u, Map<String, String> p, String base, Map<String, Object> out) {
		Map<String, Object> q = question(u, str(p.get("id")));
		if (q == null) { out.put("result", -8); return; }
		q.put("views", num(q.get("views")) + 1);
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> a : list(q.get("answers"))) {
			Map<String, Object> o = answerItem(u, q, a, base);
			if (str(a.get("id")).equals(q.get("best"))) out.put("best", o);
			else items.add(o);
		}
		out.put("items", items);
	}

	private Map<String, Object> answerItem(Map<String, Object> u, Map<String, Object> q, Map<String, Object> a, String base) {
		Map<String, Object> who = user(str(a.get("user")));
		boolean hidden = Boolean.TRUE.equals(a.get("anonymous")) && who != u;
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("id", a.get("id"));
		o.put("answer", a.get("text"));
		o.put("answerer_username", hidden ? "anonymous" : str(who.get("name")));
		o.put("answerer_fullname", hidden ? "Anonymous" : str(who.get("fullname")));
		o.put("answerer_icon", hidden ? img(base, "?") : icon(who, base));
		o.put("pubdate", a.get("pubdate"));
		o.put("pv", list(a.get("likes")).size());
		o.put("isliked", list(a.get("likes")).contains(u.get("id")) ? 1 : 0);
		o.put("answerflag", str(a.get("id")).equals(q.get("best")) ? 1 : 0);
		putPicture(o, a, base);
		return o;
	}

	// ---------------------------------------------------------------- actions
	/** category, anonymous, value (reward, taken from the asker's credit now), text, experts (ids); body = picture. */
	private void ask(Map<String, Object> u, Map<String, String> p, byte[] body, Map<String, Object> out) {
		String text = str(p.get("text")).trim(), cat = str(p.get("category"));
		int value = parseInt(str(p.get("value")));
		if (text.isEmpty() || findCategory(categoryTree(u), cat) == null || value < 0 || value > num(u.get("credit"))) {
			out.put("result", -8);
			return;
		}
		u.put("credit", num(u.get("credit")) - value);
		Map<String, Object> q = new LinkedHashMap<String, Object>();
		q.put("id", newId("q"));
		q.put("eid", u.get("eid"));
		q.put("category", cat);
		q.put("asker", u.get("id"));
		q.put("anonymous", "1".equals(p.get("anonymous")));
		q.put("text", text);
		q.put("pubdate", now());
		q.put("value", value);
		q.put("views", 0);
		List<Object> experts = new ArrayList<Object>();
		for (String e : str(p.get("experts")).split(",")) if (!e.trim().isEmpty()) experts.add(e.trim());
		q.put("experts", experts);
		q.put("followers", new ArrayList<Object>());
		q.put("answers", new ArrayList<Object>());
		storePicture(q, body, p);
		listIn(server.seed, "questions").add(q);
		out.put("id", q.get("id"));
	}

	/** id (question), anonymous, text; body = picture. */
	private void reply(Map<String, Object> u, Map<String, String> p, byte[] body, Map<String, Object> out) {
		Map<String, Object> q = question(u, str(p.get("id")));
		String text = str(p.get("text")).trim();
		if (q == null || text.isEmpty()) { out.put("result", -8); return; }
		Map<String, Object> a = new LinkedHashMap<String, Object>();
		a.put("id", newId("a"));
		a.put("user", u.get("id"));
		a.put("anonymous", "1".equals(p.get("anonymous")));
		a.put("text", text);
		a.put("pubdate", now());
		a.put("likes", new ArrayList<Object>());
		storePicture(a, body, p);
		listIn(q, "answers").add(a);
		out.put("id", a.get("id"));
	}

	/** Follows the question, or unfollows one the user follows: attention (1 following), pv (followers). */
	private void follow(Map<String, Object> u, Map<String, String> p, Map<String, Object> out) {
		Map<String, Object> q = question(u, str(p.get("id")));
		if (q == null) { out.put("result", -8); return; }
		List<Object> f = listIn(q, "followers");
		boolean following = !f.remove(u.get("id"));
		if (following) f.add(u.get("id"));
		out.put("attention", following ? 1 : 0);
		out.put("pv", f.size());
	}

	/** One like per user and answer (-14 for a repeated like): pv (likes). */
	private void like(Map<String, Object> u, Map<String, String> p, Map<String, Object> out) {
		Map<String, Object> q = question(u, str(p.get("id")));
		Map<String, Object> a = q == null ? null : answerById(q, str(p.get("answer")));
		if (a == null) { out.put("result", -8); return; }
		List<Object> likes = listIn(a, "likes");
		if (likes.contains(u.get("id"))) { out.put("result", -14); return; }
		likes.add(u.get("id"));
		out.put("pv", likes.size());
	}

	/** Only the asker (-33 for anyone else), once (-14 when chosen already); the reward goes to the answerer. */
	private void best(Map<String, Object> u, Map<String, String> p, Map<String, Object> out) {
		Map<String, Object> q = question(u, str(p.get("id")));
		Map<String, Object> a = q == null ? null : answerById(q, str(p.get("answer")));
		if (a == null) { out.put("result", -8); return; }
		if (!str(u.get("id")).equals(q.get("asker"))) { out.put("result", -33); return; }
		if (q.get("best") != null) { out.put("result", -14); return; }
		q.put("best", a.get("id"));
		Map<String, Object> answerer = user(str(a.get("user")));
		answerer.put("credit", num(answerer.get("credit")) + num(q.get("value")));
	}

	@SuppressWarnings("unchecked")
	private static List<Object> listIn(Map<String, Object> m, String key) {
		if (!(m.get(key) instanceof List)) m.put(key, new ArrayList<Object>());
		return (List<Object>) m.get(key);
	}

	/** A picture comes as the body, with its ext in the query (a form's body holds its parameters). */
	private void storePicture(Map<String, Object> x, byte[] body, Map<String, String> p) {
		if (body.length == 0 || !p.containsKey("ext")) return;
		String ext = p.get("ext").replaceAll("[^A-Za-z0-9]", "");
		String name = "qa_" + x.get("id") + "." + ext;
		server.files.put(name, body);
		x.put("picture", name);
	}

	private String newId(String prefix) {
		return prefix + "n" + (++nextId);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
