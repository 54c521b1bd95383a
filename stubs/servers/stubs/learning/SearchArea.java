/*
 * Search area of the learning server replacement: the search of courses and news, and the course
 * and news parts of the hot keys, counted from the searches made (seed key "searchCounts": per
 * enterprise, per kind, how often each key was searched) and the tags of the courses and news ("searchTags",
 * by content id). Actions are listed at the top of
 * LearningServer.java.
 */
package stubs.learning;

import static stubs.learning.LearningServer.list;
import static stubs.learning.LearningServer.map;
import static stubs.learning.LearningServer.num;
import static stubs.learning.LearningServer.parseInt;
import static stubs.learning.LearningServer.str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SearchArea implements LearningServer.Area {
	/** The hot keys of a kind that the answer holds at most. */
	static final int HOT = 8;

	private final LearningServer server;

	SearchArea(LearningServer server) {
		this.server = server;
	}

	@Override
	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base,
			Map<String, Object> out) {
		synchronized (server.seed) {
			if (action.equals("search")) {
				search(s.user, p, base, out);
				return true;
			}
			if (action.equals("hotkeys")) {
				// One action for every search screen: the Q&A area adds its own part after this one.
				String eid = str(s.user.get("eid"));
				out.put("course", hotKeys(eid, "course"));
				out.put("news", hotKeys(eid, "news"));
				out.put("items", courseWords(eid));
			}
			return false;
		}
	}

	/** The courses and news of the user's enterprise whose title, brief, tags or category hold the key, newest first. */
	private void search(Map<String, Object> u, Map<String, String> p, String base, Map<String, Object> out) {
		String key = str(p.get("key")).trim().toLowerCase(), flag = str(p.get("flag")), eid = str(u.get("eid"));
		if (key.isEmpty()) {
			out.put("result", -8);
			return;
		}
		String[] kinds = flag.equals("course") || flag.equals("news") ? new String[] {flag} : new String[] {"course", "news"};
		int page = Math.max(1, parseInt(str(p.get("page")))), size = parseInt(str(p.get("size")));
		String category = str(p.get("category"));
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		Map<Object, String> kindOf = new IdentityHashMap<Object, String>();
		for (String kind : kinds) {
			if (page == 1) {
				Map<String, Object> counts = counts(eid, kind);
				counts.put(key, num(counts.get(key)) + 1);
			}
			for (Map<String, Object> c : server.contents(kind, null, eid)) {
				String cat = categoryTitle(eid, str(c.get("category")));
				if (!category.isEmpty() && !category.equals(c.get("category")) && !category.equalsIgnoreCase(cat)) continue;
				String text = str(c.get("title")) + "\n" + str(c.get("desc")) + "\n" + cat;
				for (Object t : tags(c)) text += "\n" + t;
				if (!text.toLowerCase().contains(key)) continue;
				found.add(c);
				kindOf.put(c, kind);
			}
		}
		found.sort((a, b) -> str(b.get("pubdate")).compareTo(str(a.get("pubdate"))));
		if (size <= 0) size = found.size();
		List<Object> items = new ArrayList<Object>();
		for (int i = (page - 1) * size; i < found.size() && i < page * size; i++)
			items.add(server.browserItem(found.get(i), kindOf.get(found.get(i)), base));
		out.put("total", found.size());
		out.put("items", items);
	}

	/** How often each key was searched in the enterprise's courses or news. */
	private Map<String, Object> counts(String eid, String kind) {
		Map<String, Object> all = map(server.seed.get("searchCounts"));
		server.seed.put("searchCounts", all);
		Map<String, Object> e = map(all.get(eid));
		all.put(eid, e);
		Map<String, Object> k = map(e.get(kind));
		e.put(kind, k);
		return k;
	}

	/** The keys searched most often in the enterprise's courses or news. */
	private List<Object> hotKeys(String eid, String kind) {
		final Map<String, Object> counts = counts(eid, kind);
		List<Object> keys = new ArrayList<Object>(counts.keySet());
		keys.sort((a, b) -> num(counts.get(b)) - num(counts.get(a)));
		return keys.subList(0, Math.min(HOT, keys.size()));
	}

	/**
	 * The course search's words: the course categories (type 1) and the abilities the courses teach,
	 * their tags (type 2), each most searched first; a word's id is the key it searches.
	 */
	private List<Object> courseWords(String eid) {
		final Map<String, Object> counts = counts(eid, "course");
		List<String> cats = new ArrayList<String>(), abilities = new ArrayList<String>();
		for (Map<String, Object> c : list(map(server.seed.get("categories")).get(eid)))
			if ("course".equals(c.get("type")))
				for (Map<String, Object> k : list(c.get("children"))) cats.add(str(k.get("title")));
		for (Map<String, Object> c : server.contents("course", null, eid))
			for (Object t : tags(c)) if (!abilities.contains(str(t))) abilities.add(str(t));
		List<Object> items = new ArrayList<Object>();
		for (List<String> words : Arrays.asList(cats, abilities)) {
			words.sort((a, b) -> num(counts.get(b.toLowerCase())) - num(counts.get(a.toLowerCase())));
			for (int i = 0; i < words.size() && i < HOT; i++) {
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				o.put("id", words.get(i));
				o.put("title", words.get(i));
				o.put("type", words == cats ? "1" : "2");
				o.put("flag", "course");
				items.add(o);
			}
		}
		return items;
	}

	/** The tags of a course or news. */
	private List<?> tags(Map<String, Object> c) {
		return list(map(server.seed.get("searchTags")).get(str(c.get("id"))));
	}

	/** The title of the enterprise's category of this id ("" when there is none). */
	private String categoryTitle(String eid, String id) {
		List<Map<String, Object>> todo = new ArrayList<Map<String, Object>>(list(map(server.seed.get("categories")).get(eid)));
		while (!todo.isEmpty()) {
			Map<String, Object> c = todo.remove(0);
			if (id.equals(c.get("id"))) return str(c.get("title"));
			todo.addAll(list(c.get("children")));
		}
		return "";
	}
}
