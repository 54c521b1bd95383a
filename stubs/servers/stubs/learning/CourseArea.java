/*
 * Course area of the learning server replacement: course details with their courseware, likes,
 * star ratings, comments and replies, the course category levels, single contents by id, and
 * sharing (to MOA contacts and groups, and to YiXin), over the seed's "courses", "news",
 * "coursewares", "comments" and "moaGroups". Actions are listed at the top of LearningServer.java.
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
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CourseArea implements LearningServer.Area {
	private final LearningServer server;
	/** What was shared: to MOA (from, to, title, ...) and to YiXin. */
	final List<Map<String, Object>> shared = new ArrayList<Map<String, Object>>();
	private int nextId = 0;

	CourseArea(LearningServer server) {
		this.server = server;
	}

	@Override
	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base,
			Map<String, Object> out) {
		synchronized (server.seed) {
			Map<String, Object> u = s.user;
			if (action.equals("courseinfo")) courseInfo(u, p, base, out);
			else if (action.equals("like")) like(u, p, out);
			else if (action.equals("star")) star(u, p, out);
			else if (action.equals("comments")) comments(u, p, base, out);
			else if (action.equals("comment")) comment(u, p, out);
			else if (action.equals("commentlike")) commentLike(u, p, out);
			else if (action.equals("replies")) replies(p, base, out);
			else if (action.equals("reply")) reply(u, p, out);
			else if (action.equals("coursecategories")) courseCategories(u, p, out);
			else if (action.equals("content")) content(u, p, base, out);
			else if (action.equals("moacontacts")) moaContacts(u, base, out);
			else if (action.equals("moasend")) moaSend(u, p, out);
			else if (action.equals("sharesns")) shareSns(u, p, out);
			else return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- courses
	private void courseInfo(Map<String, Object> u, Map<String, String> p, String base, Map<String, Object> out) {
		Map<String, Object> c = find("courses", str(p.get("id")));
		if (c == null) { out.put("result", -8); return; }
		if (!str(u.get("eid")).equals(c.get("eid"))) { out.put("result", -17); return; }
		c.put("views", num(c.get("views")) + 1);
		Map<String, Object> o = server.browserItem(c, "course", base);
		o.put("israted", list(c.get("likedBy")).contains(u.get("id")) ? 1 : 0);
		o.put("mystar", num(map(c.get("starBy")).get(str(u.get("id")))));
		o.put("exerciseid", str(c.get("exercise")));
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> w : list(server.seed.get("coursewares")))
			if (str(c.get("id")).equals(w.get("course"))) items.add(courseware(w, c, u, base));
		o.put("coursewarecount", items.size());
		out.put("class", o);
		out.put("items", items);
	}

	private Map<String, Object> courseware(Map<String, Object> w, Map<String, Object> c, Map<String, Object> u, String base) {
		Map<String, Object> o = server.item(c, "course", base);
		o.put("id", w.get("id"));
		o.put("title", w.get("title"));
		o.put("brief", c.get("title"));
		o.put("description", str(w.get("desc")));
		o.put("type", w.get("type"));
		o.put("model", 1);
		o.put("url", base + "/page/courseware?id=" + LearningServer.enc(str(w.get("id"))));
		o.put("setid", c.get("id"));
		o.put("orientation", str(w.get("orientation")));
		o.put("pubdate", str(c.get("pubdate")));
		o.put("vc", num(w.get("views")));
		o.put("pv", list(w.get("likedBy")).size());
		o.put("commentcount", String.valueOf(num(w.get("commentcount"))));
		o.put("enablerating", 1);
		o.put("israted", list(w.get("likedBy")).contains(u.get("id")) ? 1 : 0);
		o.put("islearned", list(u.get("learned")).contains(w.get("id")) ? 1 : 0);
		return o;
	}

	/** A like, once per user: the content's like count goes up. */
	@SuppressWarnings("unchecked")
	private void like(Map<String, Object> u, Map<String, String> p, Map<String, Object> out) {
		String id = str(p.get("id"));
		Map<String, Object> c = find("courses", id);
		if (c == null) c = find("news", id);
		if (c == null) c = find("coursewares", id);
		if (c == null) { out.put("result", -8); return; }
		if (!(c.get("likedBy") instanceof List)) c.put("likedBy", new ArrayList<Object>());
		List<Object> by = (List<Object>) c.get("likedBy");
		if (by.contains(u.get("id"))) { out.put("result", -14); return; }
		by.add(u.get("id"));
		c.put("likes", num(c.get("likes")) + 1);
		out.put("pv", num(c.get("likes")));
	}

	/** A star rating of a course (1 to 5), once per user; the seed's stars count as one rating. */
	@SuppressWarnings("unchecked")
	private void star(Map<String, Object> u, Map<String, String> p, Map<String, Object> out) {
		Map<String, Object> c = find("courses", str(p.get("id")));
		int star = parseInt(str(p.get("star")));
		if (c == null || star < 1 || star > 5) { out.put("result", -8); return; }
		if (!(c.get("starBy") instanceof Map)) c.put("starBy", new LinkedHashMap<String, Object>());
		Map<String, Object> by = (Map<String, Object>) c.get("starBy");
		if (by.containsKey(str(u.get("id")))) { out.put("result", -39); return; }
		by.put(str(u.get("id")), star);
		double stars = c.get("stars") instanceof Number ? ((Number) c.get("stars")).doubleValue() : 0;
		int count = c.containsKey("starcount") ? num(c.get("starcount")) : stars > 0 ? 1 : 0;
		c.put("stars", Math.round((stars * count + star) * 10.0 / (count + 1)) / 10.0);
		c.put("starcount", count + 1);
		out.put("avgstar", avgStar(c));
	}

	/** The average star of a content as shown: "4" or "4.5". */
	static String avgStar(Map<String, Object> c) {
		double d = c.get("stars") instanceof Number ? ((Number) c.get("stars")).doubleValue() : 0;
		return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	// ---------------------------------------------------------------- comments
	private void comments(Map<String, Object> u, Map<String, String> p, String base, Map<String, Object> out) {
		String id = str(p.get("id")), cw = str(p.get("cw"));
		if (target(id) == null) { out.put("result", -8); return; }
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : list(server.seed.get("comments")))
			if (id.equals(m.get("target")) && cw.equals(str(m.get("cw")))) l.add(0, m);   // newest first
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> m : page(l, p)) {
			Map<String, Object> o = post(m, base);
			List<Map<String, Object>> rs = list(m.get("replies"));
			o.put("pv", list(m.get("likedBy")).size());
			o.put("isliked", list(m.get("likedBy")).contains(u.get("id")) ? 1 : 0);
			o.put("reply", rs.size());
			List<Object> kids = new ArrayList<Object>();
			for (int i = 0; i < rs.size() && i < 2; i++) kids.add(post(rs.get(i), base));
			o.put("children", kids);
			items.add(o);
		}
		out.put("total", l.size());
		out.put("items", items);
	}

	@SuppressWarnings("unchecked")
	private void comment(Map<String, Object> u, Map<String, String> p, Map<String, Object> out) {
		String id = str(p.get("id")), cw = str(p.get("cw")), text = str(p.get("text")).trim();
		Map<String, Object> c = target(id);
		Map<String, Object> w = cw.isEmpty() ? null : find("coursewares", cw);
		if (c == null || text.isEmpty() || (!cw.isEmpty() && w == null)) { out.put("result", -8); return; }
		if (!(server.seed.get("comments") instanceof List)) server.seed.put("comments", new ArrayList<Object>());
		Map<String, Object> m = newPost(u, text);
		m.put("target", id);
		m.put("cw", cw);
		m.put("likedBy", new ArrayList<Object>());
		m.put("replies", new ArrayList<Object>());
		((List<Object>) server.seed.get("comments")).add(m);
		Map<String, Object> counted = w != null ? w : c;
		counted.put("commentcount", num(counted.get("commentcount")) + 1);
		out.put("id", m.get("id"));
	}

	@SuppressWarnings("unchecked")
	private void commentLike(Map<String, Object> u, Map<String, String> p, Map<String, Object> out) {
		Map<String, Object> m = commentById(str(p.get("id")));
		if (m == null) { out.put("result", -8); return; }
		if (!(m.get("likedBy") instanceof List)) m.put("likedBy", new ArrayList<Object>());
		List<Object> by = (List<Object>) m.get("likedBy");
		if (by.contains(u.get("id"))) { out.put("result", -14); return; }
		by.add(u.get("id"));
		out.put("pv", by.size());
	}

	private void replies(Map<String, String> p, String base, Map<String, Object> out) {
		Map<String, Object> m = commentById(str(p.get("id")));
		if (m == null) { out.put("result", -8); return; }
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> r : page(list(m.get("replies")), p)) items.add(post(r, base));
		out.put("total", list(m.get("replies")).size());
		out.put("items", items);
	}

	@SuppressWarnings("unchecked")
	private void reply(Map<String, Object> u, Map<String, String> p, Map<String, Object> out) {
		Map<String, Object> m = commentById(str(p.get("id")));
		String text = str(p.get("text")).trim();
		if (m == null || text.isEmpty()) { out.put("result", -8); return; }
		if (!(m.get("replies") instanceof List)) m.put("replies", new ArrayList<Object>());
		Map<String, Object> r = newPost(u, text);
		((List<Object>) m.get("replies")).add(r);
		out.put("id", r.get("id"));
	}

	private Map<String, Object> newPost(Map<String, Object> u, String text) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", "n" + (++nextId));
		m.put("user", u.get("id"));
		m.put("text", text);
		m.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return m;
	}

	/** A comment or reply as the app shows it: the writer and the text. */
	private Map<String, Object> post(Map<String, Object> m, String base) {
		Map<String, Object> w = user(str(m.get("user")));
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("id", m.get("id"));
		o.put("username", w.get("name"));
		o.put("fullname", w.get("fullname"));
		o.put("department", str(w.get("position")));
		o.put("headimage", w.containsKey("headimage") ? w.get("headimage") : img(base, str(w.get("fullname"))));
		o.put("comment", m.get("text"));
		o.put("datetime", m.get("date"));
		return o;
	}

	private Map<String, Object> commentById(String id) {
		for (Map<String, Object> m : list(server.seed.get("comments"))) if (id.equals(m.get("id"))) return m;
		return null;
	}

	// ---------------------------------------------------------------- categories and contents
	/** The level below a category of the user's enterprise; hasleaf 1 when an entry has a level below it. */
	private void courseCategories(Map<String, Object> u, Map<String, String> p, Map<String, Object> out) {
		Map<String, Object> c = category(list(map(server.seed.get("categories")).get(str(u.get("eid")))), str(p.get("id")));
		if (c == null) { out.put("result", -8); return; }
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> k : list(c.get("children"))) {
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("id", k.get("id"));
			o.put("title", k.get("title"));
			o.put("flag", k.get("type"));
			o.put("hasleaf", list(k.get("children")).isEmpty() ? 0 : 1);
			items.add(o);
		}
		out.put("items", items);
	}

	private static Map<String, Object> category(List<Map<String, Object>> l, String id) {
		for (Map<String, Object> c : l) {
			if (id.equals(c.get("id"))) return c;
			Map<String, Object> k = category(list(c.get("children")), id);
			if (k != null) return k;
		}
		return null;
	}

	/** One course, news or courseware by id, as a list of one (none when it is not the user's). */
	private void content(Map<String, Object> u, Map<String, String> p, String base, Map<String, Object> out) {
		String id = str(p.get("id"));
		boolean news = str(p.get("flag")).contains("news");
		List<Object> items = new ArrayList<Object>();
		Map<String, Object> c = find(news ? "news" : "courses", id);
		Map<String, Object> w = news ? null : find("coursewares", id);
		if (w != null) c = find("courses", str(w.get("course")));
		if (c != null && str(u.get("eid")).equals(c.get("eid")))
			items.add(w != null ? courseware(w, c, u, base) : server.browserItem(c, news ? "news" : "course", base));
		out.put("items", items);
	}

	// ---------------------------------------------------------------- sharing
	private void moaContacts(Map<String, Object> u, String base, Map<String, Object> out) {
		List<Object> people = new ArrayList<Object>(), groups = new ArrayList<Object>();
		for (Map<String, Object> x : list(server.seed.get("users"))) {
			if (x == u || !str(u.get("eid")).equals(x.get("eid")) || Boolean.TRUE.equals(x.get("disabled"))) continue;
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("id", x.get("id"));
			o.put("name", x.get("fullname"));
			o.put("image", x.containsKey("headimage") ? x.get("headimage") : img(base, str(x.get("fullname"))));
			o.put("flag", 0);
			people.add(o);
		}
		for (Map<String, Object> g : myGroups(u)) {
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("id", g.get("id"));
			o.put("name", g.get("name"));
			o.put("image", img(base, str(g.get("name"))));
			o.put("flag", 1);
			o.put("membercount", list(g.get("members")).size());
			groups.add(o);
		}
		List<Object> items = new ArrayList<Object>();
		items.add(section("Contacts", people));
		items.add(section("Groups", groups));
		out.put("items", items);
	}

	/** A message to MOA contacts and groups; every recipient must be the user's contact or group. */
	private void moaSend(Map<String, Object> u, Map<String, String> p, Map<String, Object> out) {
		List<Object> to = new ArrayList<Object>();
		for (String id : ids(p.get("to"))) {
			Map<String, Object> x = user(id);
			if (x.isEmpty() || !str(u.get("eid")).equals(x.get("eid"))) { out.put("result", -8); return; }
			if (!to.contains(id)) to.add(id);
		}
		for (String id : ids(p.get("groups"))) {
			Map<String, Object> g = null;
			for (Map<String, Object> x : myGroups(u)) if (id.equals(x.get("id"))) g = x;
			if (g == null) { out.put("result", -8); return; }
			for (Object m : list(g.get("members"))) if (!m.equals(u.get("id")) && !to.contains(m)) to.add(m);
		}
		if (to.isEmpty() || str(p.get("title")).isEmpty()) { out.put("result", -8); return; }
		Map<String, Object> msg = new LinkedHashMap<String, Object>();
		msg.put("via", "moa");
		msg.put("from", u.get("id"));
		msg.put("to", to);
		for (String k : new String[] {"title", "image", "text", "url", "extra"}) msg.put(k, str(p.get(k)));
		shared.add(msg);
		out.put("count", to.size());
	}

	private void shareSns(Map<String, Object> u, Map<String, String> p, Map<String, Object> out) {
		if (str(p.get("title")).isEmpty()) { out.put("result", -8); return; }
		Map<String, Object> msg = new LinkedHashMap<String, Object>();
		msg.put("via", "yixin");
		msg.put("from", u.get("id"));
		for (String k : new String[] {"title", "content", "url", "timeline"}) msg.put(k, str(p.get(k)));
		shared.add(msg);
	}

	private List<Map<String, Object>> myGroups(Map<String, Object> u) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : list(server.seed.get("moaGroups")))
			if (str(u.get("eid")).equals(g.get("eid")) && list(g.get("members")).contains(u.get("id"))) l.add(g);
		return l;
	}

	private static List<String> ids(String csv) {
		List<String> l = new ArrayList<String>();
		for (String s : Arrays.asList(str(csv).split(","))) if (!s.trim().isEmpty()) l.add(s.trim());
		return l;
	}

	private static Map<String, Object> section(String name, List<Object> kids) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("name", name);
		o.put("children", kids);
		return o;
	}

	// ---------------------------------------------------------------- data helpers
	private Map<String, Object> find(String key, String id) {
		for (Map<String, Object> c : list(server.seed.get(key))) if (id.equals(c.get("id"))) return c;
		return null;
	}

	/** What a comment may be about: a course or a news item. */
	private Map<String, Object> target(String id) {
		Map<String, Object> c = find("courses", id);
		return c != null ? c : find("news", id);
	}

	private Map<String, Object> user(String id) {
		for (Map<String, Object> x : list(server.seed.get("users"))) if (id.equals(x.get("id"))) return x;
		return new LinkedHashMap<String, Object>();
	}

	private static <T> List<T> page(List<T> l, Map<String, String> p) {
		int page = Math.max(1, parseInt(str(p.get("page")))), size = parseInt(str(p.get("size")));
		if (size <= 0) size = l.size();
		int from = Math.min(l.size(), (page - 1) * size);
		return l.subList(from, Math.min(l.size(), from + size));
	}
}
