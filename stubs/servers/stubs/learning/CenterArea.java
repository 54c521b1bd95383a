/*
 * Part of the learning server replacement (see LearningServer.java): the personal centre's
 * actions and pages. Learning records (what each user opened, newest first), feedback, finding a
 * password, the newer app package the core downloads, and the honour, rank and Z-coin pages computed for
 * the signed-in user. Seed keys: "recent" (user id -> [{flag, id, at}]), "feedback", "mails".
 */
package stubs.learning;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CenterArea implements LearningServer.Area {
	private final LearningServer server;

	CenterArea(LearningServer server) {
		this.server = server;
	}

	@Override
	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base,
			Map<String, Object> out) {
		Map<String, Object> u = s.user;
		if (action.equals("recent")) {
			recent(u, p, base, out);
		} else if (action.equals("feedback")) {
			String content = LearningServer.str(p.get("content")).trim();
			if (content.isEmpty()) {
				out.put("result", -8);
				return true;
			}
			Map<String, Object> f = new LinkedHashMap<String, Object>();
			f.put("user", u.get("id"));
			f.put("content", content);
			f.put("contact", LearningServer.str(p.get("contact")));
			f.put("at", now());
			add("feedback", f);
		} else if (action.equals("update")) {
			String latest = LearningServer.str(server.seed.get("appVersion"));
			if (LearningServer.compareVersions(latest, LearningServer.str(p.get("ver"))) <= 0) {
				out.put("result", 4);
				return true;
			}
			out.put("version", latest);
			out.put("url", base + "/file/" + server.apkName());
		} else {
			return false;
		}
		return true;
	}

	/** The user's records, newest first, as browse rows; paged like browse. */
	private void recent(Map<String, Object> u, Map<String, String> p, String base, Map<String, Object> out) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(), l;
		synchronized (this) {
			l = new ArrayList<Map<String, Object>>(records(u));
		}
		for (int i = l.size() - 1; i >= 0; i--) {   // latest first where the times are equal
			Map<String, Object> r = l.get(i);
			for (Map<String, Object> c : server.contents(LearningServer.str(r.get("flag")), null, LearningServer.str(u.get("eid"))))
				if (c.get("id").equals(r.get("id"))) {
					Map<String, Object> row = server.browserItem(c, LearningServer.str(r.get("flag")), base);
					row.put("laststudydate", r.get("at"));
					rows.add(row);
				}
		}
		rows.sort((a, b) -> LearningServer.str(b.get("laststudydate")).compareTo(LearningServer.str(a.get("laststudydate"))));
		int page = Math.max(1, LearningServer.parseInt(LearningServer.str(p.get("page"))));
		int size = LearningServer.parseInt(LearningServer.str(p.get("size")));
		if (size <= 0) size = rows.size();
		List<Object> items = new ArrayList<Object>();
		for (int i = (page - 1) * size; i < rows.size() && i < page * size; i++) items.add(rows.get(i));
		out.put("total", rows.size());
		out.put("items", items);
	}

	/** A course (its info or a courseware page of it) or news the user opened: one record a content, the latest time kept. */
	void opened(Map<String, Object> u, String page, String pageId) {
		String flag = page.equals("news") ? "news" : "course", id = pageId;
		if (page.equals("courseware"))
			for (Map<String, Object> w : LearningServer.list(server.seed.get("coursewares")))
				if (w.get("id").equals(pageId)) id = LearningServer.str(w.get("course"));
		if (id == null || !page.equals(flag) && !page.equals("courseware")) return;
		final String cid = id;
		boolean known = false;
		for (Map<String, Object> c : server.contents(flag, null, LearningServer.str(u.get("eid")))) known |= c.get("id").equals(cid);
		if (!known) return;
		synchronized (this) {
			List<Map<String, Object>> l = records(u);
			l.removeIf(r -> flag.equals(r.get("flag")) && cid.equals(r.get("id")));
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("flag", flag);
			r.put("id", cid);
			r.put("at", now());
			l.add(r);
		}
	}

	synchronized List<Map<String, Object>> records(Map<String, Object> u) {
		Map<String, Object> all = LearningServer.map(server.seed.computeIfAbsent("recent", k -> new LinkedHashMap<String, Object>()));
		return LearningServer.list(all.computeIfAbsent(LearningServer.str(u.get("id")), k -> new ArrayList<Object>()));
	}

	/** Before sign-in: the password of a known user goes to the user's mail address. */
	void retrievePassword(Map<String, String> p, Map<String, Object> out) {
		String account = LearningServer.str(p.get("account")).trim(), eid = LearningServer.str(p.get("eid"));
		for (Map<String, Object> x : LearningServer.list(server.seed.get("users"))) {
			if (!account.equals(x.get("name")) || !eid.isEmpty() && !eid.equals(x.get("eid"))) continue;
			String mail = LearningServer.mail(x);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("to", mail);
			m.put("text", "Your password: " + x.get("password"));
			m.put("at", now());
			add("mails", m);
			out.put("msg", "The password was sent to " + mail.charAt(0) + "***" + mail.substring(mail.indexOf('@')));
			return;
		}
		out.put("result", -10);
		out.put("msg", "No user " + account + " is known here");
	}

	@Override
	public String page(String name, Map<String, String> p, String base) {
		if (!name.equals("honor") && !name.equals("rank") && !name.equals("zcoin")) return null;
		LearningServer.Session s = p.get("sid") == null ? null : server.sessions.get(p.get("sid"));
		if (s == null) return html("Sign in first", "");
		Map<String, Object> u = s.user;
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		server.myinfo(u, base, info);
		StringBuilder b = new StringBuilder();
		if (name.equals("honor")) {
			b.append("<p>").append(u.get("fullname")).append(": ").append(info.get("title")).append("</p><p>Credit ")
					.append(info.get("credit")).append(", next level at ").append(info.get("nextvalue")).append("</p>");
			return html("Honour", b.toString());
		}
		if (name.equals("zcoin")) {
			b.append("<p>").append(u.get("fullname")).append(" holds ").append(info.get("credit")).append(" Z-coins</p><p>")
					.append(records(u).size()).append(" learning records</p>");
			return html("Z-coins", b.toString());
		}
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> x : LearningServer.list(server.seed.get("users")))
			if (x.get("eid").equals(u.get("eid"))) users.add(x);
		users.sort((a, c) -> LearningServer.num(c.get("credit")) - LearningServer.num(a.get("credit")));
		b.append("<ol>");
		for (Map<String, Object> x : users)
			b.append(x == u ? "<li><b>" : "<li>").append(x.get("fullname")).append(" ").append(LearningServer.num(x.get("credit")))
					.append(x == u ? "</b></li>" : "</li>");
		return html("Rank", b.append("</ol>").toString());
	}

	private static String html(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
	}

	private synchronized void add(String key, Map<String, Object> o) {
		LearningServer.list(server.seed.computeIfAbsent(key, k -> new ArrayList<Object>())).add(o);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
