/*
 * The surveys area of the learning server replacement (see LearningServer): the user's open
 * surveys, their questions, and the answers a user commits, which the server keeps with the user
 * ("surveyAnswers") and which close the survey for that user ("surveysDone").
 */
package stubs.learning;

import static stubs.learning.LearningServer.list;
import static stubs.learning.LearningServer.map;
import static stubs.learning.LearningServer.num;
import static stubs.learning.LearningServer.str;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Surveys implements LearningServer.Area {
	private final LearningServer server;

	Surveys(LearningServer server) { this.server = server; }

	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base,
			Map<String, Object> out) {
		Map<String, Object> u = s.user;
		synchronized (u) {
			if (action.equals("surveys")) out.put("items", surveys(u, str(p.get("id"))));
			else if (action.equals("survey")) survey(u, str(p.get("id")), out);
			else if (action.equals("surveycommit")) commit(u, str(p.get("id")), str(p.get("answers")), out);
			else return false;
		}
		return true;
	}

	/** The user's open surveys; id (not empty) keeps the survey of that id or those of that training class. */
	private List<Object> surveys(Map<String, Object> u, String id) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> sv : list(server.seed.get("surveys"))) {
			if (!isOpen(u, sv) || !id.isEmpty() && !id.equals(sv.get("id")) && !id.equals(sv.get("train"))) continue;
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			for (String k : new String[] {"id", "title", "desc", "expiredate"}) o.put(k, sv.get(k));
			int invited = 0, completed = 0;
			for (Map<String, Object> x : list(server.seed.get("users"))) {
				if (list(x.get("surveys")).contains(sv.get("id"))) invited++;
				if (list(x.get("surveysDone")).contains(sv.get("id"))) completed++;
			}
			o.put("invitecount", invited);
			o.put("completecount", completed);
			l.add(o);
		}
		return l;
	}

	private void survey(Map<String, Object> u, String id, Map<String, Object> out) {
		Map<String, Object> sv = find(id);
		if (sv == null || !isOpen(u, sv)) { out.put("result", -8); return; }
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> q : list(sv.get("questions"))) {
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("id", q.get("id"));
			o.put("type", num(q.get("type")));
			o.put("category", str(q.get("category")));
			o.put("question", q.get("q"));
			List<Object> opts = new ArrayList<Object>();
			int i = 0;
			for (Object text : (List<?>) list(q.get("options"))) {
				Map<String, Object> op = new LinkedHashMap<String, Object>();
				op.put("id", i++);
				op.put("text", text);
				opts.add(op);
			}
			o.put("children", opts);
			items.add(o);
		}
		out.put("id", id);
		out.put("title", sv.get("title"));
		out.put("items", items);
	}

	/**
	 * answers: a JSON list of {id, options: [option indexes]} or {id, text}, one per question.
	 * Each question needs an answer (one option for single choice and true/false, at least one for
	 * multiple choice, text for a text question): else -8. A survey already committed: -14.
	 */
	@SuppressWarnings("unchecked")
	private void commit(Map<String, Object> u, String id, String answers, Map<String, Object> out) {
		Map<String, Object> sv = find(id);
		if (sv != null && list(u.get("surveysDone")).contains(id)) { out.put("result", -14); return; }
		if (sv == null || !isOpen(u, sv)) { out.put("result", -8); return; }
		Map<String, Map<String, Object>> given = new LinkedHashMap<String, Map<String, Object>>();
		try {
			for (Map<String, Object> a : list(LearningServer.Json.parse(answers))) given.put(str(a.get("id")), a);
		} catch (RuntimeException e) {
			out.put("result", -8);
			return;
		}
		List<Object> kept = new ArrayList<Object>();
		for (Map<String, Object> q : list(sv.get("questions"))) {
			Map<String, Object> a = given.get(str(q.get("id")));
			int type = num(q.get("type")), count = list(q.get("options")).size();
			Map<String, Object> k = new LinkedHashMap<String, Object>();
			k.put("id", q.get("id"));
			if (type == 4) {
				String text = a == null ? "" : str(a.get("text")).trim();
				if (text.isEmpty()) { out.put("result", -8); return; }
				k.put("text", text);
			} else {
				List<Object> chosen = a == null ? new ArrayList<Object>() : (List<Object>) (List<?>) list(a.get("options"));
				for (Object o : chosen) if (num(o) < 0 || num(o) >= count) { out.put("result", -8); return; }
				if (chosen.isEmpty() || type != 2 && chosen.size() != 1) { out.put("result", -8); return; }
				k.put("options", chosen);
			}
			kept.add(k);
		}
		Map<String, Object> all = map(u.get("surveyAnswers"));
		all.put(id, kept);
		u.put("surveyAnswers", all);
		List<Object> done = new ArrayList<Object>(list(u.get("surveysDone")));
		done.add(id);
		u.put("surveysDone", done);
	}

	private Map<String, Object> find(String id) {
		for (Map<String, Object> sv : list(server.seed.get("surveys"))) if (id.equals(sv.get("id"))) return sv;
		return null;
	}

	private static boolean isOpen(Map<String, Object> u, Map<String, Object> sv) {
		return list(u.get("surveys")).contains(sv.get("id")) && !list(u.get("surveysDone")).contains(sv.get("id"));
	}
}
