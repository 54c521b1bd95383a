package stubs.learning;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The message inbox: messages of the user's enterprise (to the users listed in "to", or to all),
 * system (type 0) or pushed (type 1), each about a course, news, exam, survey, broadcast, Q&A,
 * sign-in or enrolment ("flag", "about"). A message the user has listed is read ("read": user ids).
 */
final class MessageArea implements LearningServer.Area {
	private final LearningServer server;

	MessageArea(LearningServer server) {
		this.server = server;
	}

	@Override
	public synchronized boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base, Map<String, Object> out) {
		String type = LearningServer.str(p.get("type"));
		List<Object> items = new ArrayList<Object>();
		if (action.equals("messagecats")) {
			for (Map<String, Object> c : LearningServer.list(server.seed.get("messageCategories"))) {
				int count = 0, unread = 0;
				for (Map<String, Object> m : mine(s.user))
					if (type.equals(LearningServer.str(m.get("type"))) && c.get("id").equals(m.get("flag"))) {
						count++;
						if (!read(s.user, m)) unread++;
					}
				if (count == 0) continue;
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				o.put("id", c.get("id"));
				o.put("title", c.get("title"));
				o.put("newcount", unread);
				items.add(o);
			}
		} else if (action.equals("messages")) {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : mine(s.user))
				if (type.equals(LearningServer.str(m.get("type"))) && LearningServer.str(p.get("flag")).equals(m.get("flag"))) l.add(m);
			l.sort((a, b) -> LearningServer.str(b.get("pubdate")).compareTo(LearningServer.str(a.get("pubdate"))));
			for (Map<String, Object> m : l) {
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				o.put("id", m.get("id"));
				o.put("flag", m.get("flag"));
				o.put("aboutid", m.get("about"));
				o.put("title", m.get("title"));
				o.put("type", m.get("type"));
				items.add(o);
				if (!read(s.user, m)) {   // listed to the user: read
					List<Object> readers = new ArrayList<Object>(LearningServer.list(m.get("read")));
					readers.add(s.user.get("id"));
					m.put("read", readers);
				}
			}
		} else {
			return false;
		}
		out.put("items", items);
		return true;
	}

	/** The user's unread messages (the home page's mark). */
	synchronized int unread(Map<String, Object> u) {
		int n = 0;
		for (Map<String, Object> m : mine(u)) if (!read(u, m)) n++;
		return n;
	}

	private List<Map<String, Object>> mine(Map<String, Object> u) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : LearningServer.list(server.seed.get("messages")))
			if (u.get("eid").equals(m.get("eid")) && (!m.containsKey("to") || ((List<?>) m.get("to")).contains(u.get("id")))) l.add(m);
		return l;
	}

	private static boolean read(Map<String, Object> u, Map<String, Object> m) {
		return ((List<?>) LearningServer.list(m.get("read"))).contains(u.get("id"));
	}
}
