package stubs.learning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The enterprise's address book: the seed's "people", each either one of the app's users ("user":
 * the user's id, whose name, jid and picture it takes) or someone without an account (name, pinyin,
 * position); each with a department and phone numbers.
 */
final class PeopleArea implements LearningServer.Area {
	private final LearningServer server;

	PeopleArea(LearningServer server) {
		this.server = server;
	}

	/**
	 * people: key, page, size -> total, items[contacts rows + mobilenumber, phonenumber], ordered
	 * by name (pinyin for Chinese names): those whose name, pinyin (or its initials) or department
	 * holds the key; an empty key is -8.
	 */
	@Override
	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base, Map<String, Object> out) {
		if (!action.equals("people")) return false;
		String key = LearningServer.str(p.get("key")).trim().toLowerCase();
		if (key.isEmpty()) { out.put("result", -8); return true; }
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> e : LearningServer.list(server.seed.get("people"))) {
			if (!s.user.get("eid").equals(e.get("eid"))) continue;
			Map<String, Object> row = row(s.user, e, base);
			String pinyin = LearningServer.str(e.get("pinyin")), initials = "";
			for (String w : pinyin.split(" ")) initials += w.isEmpty() ? "" : w.substring(0, 1);
			if ((row.get("name") + " " + row.get("login")).toLowerCase().contains(key) || pinyin.replace(" ", "").contains(key.replace(" ", ""))
					|| initials.equals(key) || LearningServer.str(e.get("dep")).toLowerCase().contains(key))
				found.add(row);
		}
		found.sort((a, b) -> sortKey(a).compareTo(sortKey(b)));
		int page = Math.max(1, LearningServer.parseInt(LearningServer.str(p.get("page")))), size = LearningServer.parseInt(LearningServer.str(p.get("size")));
		if (size <= 0) size = found.size();
		List<Object> items = new ArrayList<Object>();
		for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) items.add(found.get(i));
		out.put("total", found.size());
		out.put("items", items);
		return true;
	}

	/** What the address book adds to a user's contacts row: department and phone numbers. */
	Map<String, Object> entryOf(Map<String, Object> user) {
		Map<String, Object> o = new HashMap<String, Object>();
		for (Map<String, Object> e : LearningServer.list(server.seed.get("people")))
			if (LearningServer.str(user.get("id")).equals(e.get("user"))) {
				o.put("dep", LearningServer.str(e.get("dep")));
				o.put("mobilenumber", LearningServer.str(e.get("mobile")));
				o.put("phonenumber", LearningServer.str(e.get("phone")));
			}
		return o;
	}

	private Map<String, Object> row(Map<String, Object> u, Map<String, Object> e, String base) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		if (e.containsKey("user")) {
			Map<String, String> q = new HashMap<String, String>();
			q.put("key", LearningServer.str(e.get("user")));
			for (Object c : server.contacts(u, q, base)) o.putAll(LearningServer.map(c));
			for (Map<String, Object> x : LearningServer.list(server.seed.get("users")))
				if (x.get("id").equals(e.get("user"))) o.put("login", x.get("name"));
			o.put("sortkey", LearningServer.str(o.get("name")).toLowerCase());
			return o;
		}
		o.put("id", e.get("id"));
		o.put("name", e.get("name"));
		o.put("jid", "");
		o.put("dep", LearningServer.str(e.get("dep")));
		o.put("org", LearningServer.str(server.enterprise(LearningServer.str(e.get("eid"))).get("title")));
		o.put("position", LearningServer.str(e.get("position")));
		o.put("email", LearningServer.str(e.get("email")));
		o.put("icon", LearningServer.img(base, LearningServer.str(e.get("name"))));
		o.put("ismanager", 0);
		o.put("mobilenumber", LearningServer.str(e.get("mobile")));
		o.put("phonenumber", LearningServer.str(e.get("phone")));
		o.put("sortkey", LearningServer.str(e.get("pinyin")));
		return o;
	}

	private static String sortKey(Map<String, Object> row) {
		return LearningServer.str(row.get("sortkey"));
	}
}
