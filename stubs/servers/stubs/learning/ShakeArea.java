package stubs.learning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Shake for a course: a few courses picked at random from those of the user's enterprise.
 */
final class ShakeArea implements LearningServer.Area {
	/** The courses one shake brings at most. */
	static final int PICK = 3;

	private final LearningServer server;

	ShakeArea(LearningServer server) {
		this.server = server;
	}

	@Override
	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base, Map<String, Object> out) {
		if (!action.equals("shake")) return false;
		List<Map<String, Object>> courses = server.contents("course", null, LearningServer.str(s.user.get("eid")));
		Collections.shuffle(courses);
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < courses.size() && i < PICK; i++) items.add(server.browserItem(courses.get(i), "course", base));
		out.put("items", items);
		return true;
	}
}
