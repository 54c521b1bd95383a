/*
 * The learning server replacement's exams and exercises (actions exams, exam_start, exam_commit,
 * exam_review, exercises, exercise_questions, exercise_save; see the protocol at the top of
 * LearningServer.java). An exam may be taken until it is passed or its attempts (requirecount) are
 * used; its time runs from the first start of an attempt; the score is the sum of the scores of the
 * questions answered right. What the user did is kept in the user's record: examAttempts,
 * examScores, examAnswers, examTimes, examStarted, examsDone, exerciseProgress, exerciseIndex.
 */
package stubs.learning;

import static stubs.learning.LearningServer.enc;
import static stubs.learning.LearningServer.list;
import static stubs.learning.LearningServer.map;
import static stubs.learning.LearningServer.num;
import static stubs.learning.LearningServer.str;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ExamArea implements LearningServer.Area {
	private final LearningServer server;

	ExamArea(LearningServer server) {
		this.server = server;
	}

	@Override
	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base,
			Map<String, Object> out) {
		Map<String, Object> u = s.user;
		String id = str(p.get("id"));
		synchronized (u) {
			if (action.equals("exams")) out.put("items", exams(u, str(p.get("category")), id, base));
			else if (action.equals("exam_start")) start(u, id, out);
			else if (action.equals("exam_commit")) commit(u, id, str(p.get("answers")), out);
			else if (action.equals("exam_review")) review(u, id, out);
			else if (action.equals("exercises")) exercises(u, str(p.get("category")), id, out);
			else if (action.equals("exercise_questions")) {
				Map<String, Object> x = exercise(u, id, out);
				if (x != null) out.put("items", questions(x, id, true, null));
			} else if (action.equals("exercise_save")) {
				Map<String, Object> x = exercise(u, id, out);
				int count = list(x == null ? null : x.get("questions")).size();
				if (x != null) {
					child(u, "exerciseProgress").put(id, Math.max(0, Math.min(count, num(p.get("done")))));
					child(u, "exerciseIndex").put(id, Math.max(0, Math.min(count - 1, num(p.get("curindex")))));
				}
			} else return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- exams
	private List<Object> exams(Map<String, Object> u, String category, String id, String base) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> e : list(server.seed.get("exams"))) {
			if (!list(u.get("exams")).contains(e.get("id")) || !inCategory(e, category)
					|| !id.isEmpty() && !id.equals(e.get("id"))) continue;
			String eid = str(e.get("id"));
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			for (String k : new String[] {"id", "title", "desc", "category", "pubdate", "duration", "fullmark", "passmark", "requirecount"})
				o.put(k, e.get(k));
			o.put("questioncount", list(e.get("questions")).size());
			int attempts = num(map(u.get("examAttempts")).get(eid));
			boolean complete = done(u, e);
			o.put("usercompletecount", attempts);
			o.put("iscomplete", complete ? 1 : 0);
			o.put("testscores", complete || attempts > 0 ? str(map(u.get("examScores")).get(eid)) : "");
			String time = str(map(u.get("examTimes")).get(eid));
			o.put("completetime", complete ? (time.isEmpty() ? str(e.get("pubdate")) : time) : "");
			o.put("currindex", 0);
			o.put("remaintime", remain(u, e));
			o.put("viewanswer", Boolean.TRUE.equals(e.get("viewanswer")) ? 1 : 0);
			o.put("isfromzx", 0);
			o.put("rankurl", base + "/page/examrank?id=" + enc(eid));
			l.add(o);
		}
		return l;
	}

	/** Of the category ("" = any), or of the training class of that id. */
	private static boolean inCategory(Map<String, Object> paper, String category) {
		return category.isEmpty() || category.equals(paper.get("category")) || category.equals(paper.get("train"));
	}

	/** The user's exam, or null with -8 in out. */
	private Map<String, Object> exam(Map<String, Object> u, String id, Map<String, Object> out) {
		for (Map<String, Object> e : list(server.seed.get("exams")))
			if (e.get("id").equals(id) && list(u.get("exams")).contains(id)) return e;
		out.put("result", -8);
		return null;
	}

	private static boolean done(Map<String, Object> u, Map<String, Object> e) {
		return list(u.get("examsDone")).contains(e.get("id"));
	}

	/** Seconds left of the attempt: all of the duration until the paper was first handed out. */
	private static int remain(Map<String, Object> u, Map<String, Object> e) {
		int duration = num(e.get("duration")) * 60;
		Object started = map(u.get("examStarted")).get(e.get("id"));
		if (duration <= 0 || started == null) return duration;
		return (int) Math.max(0, duration - (System.currentTimeMillis() - ((Number) started).longValue()) / 1000);
	}

	/** The paper without its answers; the attempt's time starts. -34: no attempt left. */
	private void start(Map<String, Object> u, String id, Map<String, Object> out) {
		Map<String, Object> e = exam(u, id, out);
		if (e == null) return;
		if (done(u, e)) { out.put("result", -34); return; }
		Map<String, Object> started = child(u, "examStarted");
		if (!started.containsKey(id)) started.put(id, System.currentTimeMillis());
		out.put("remaintime", remain(u, e));
		out.put("items", questions(e, id, false, null));
	}

	/** Scores the answers ({question id: letters or text}); passed or out of attempts, the exam is done. */
	@SuppressWarnings("unchecked")
	private void commit(Map<String, Object> u, String id, String answers, Map<String, Object> out) {
		Map<String, Object> e = exam(u, id, out);
		if (e == null) return;
		if (done(u, e)) { out.put("result", -34); return; }
		Object parsed;
		try {
			parsed = LearningServer.Json.parse(answers);
		} catch (RuntimeException x) {
			parsed = null;
		}
		if (!(parsed instanceof Map)) { out.put("result", -8); return; }
		Map<String, Object> given = map(parsed);
		int score = 0;
		List<Map<String, Object>> qs = list(e.get("questions"));
		for (int i = 0; i < qs.size(); i++)
			if (right(qs.get(i), str(given.get(id + "-" + (i + 1))))) score += num(qs.get(i).get("score"));
		int attempts = num(map(u.get("examAttempts")).get(id)) + 1;
		child(u, "examAttempts").put(id, attempts);
		child(u, "examScores").put(id, String.valueOf(score));
		child(u, "examAnswers").put(id, given);
		child(u, "examTimes").put(id, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		child(u, "examStarted").remove(id);
		boolean pass = score >= num(e.get("passmark"));
		if (pass || attempts >= Math.max(1, num(e.get("requirecount")))) {
			if (!(u.get("examsDone") instanceof List)) u.put("examsDone", new ArrayList<Object>());
			((List<Object>) u.get("examsDone")).add(id);
		}
		out.put("score", score);
		out.put("pass", pass ? 1 : 0);
	}

	/** The last committed answers with the right ones, where the exam lets them be seen (else -17). */
	private void review(Map<String, Object> u, String id, Map<String, Object> out) {
		Map<String, Object> e = exam(u, id, out);
		if (e == null) return;
		if (!Boolean.TRUE.equals(e.get("viewanswer"))) { out.put("result", -17); return; }
		Object given = map(u.get("examAnswers")).get(id);
		if (given == null) { out.put("result", -8); return; }
		out.put("items", questions(e, id, true, map(given)));
	}

	// ---------------------------------------------------------------- exercises
	private void exercises(Map<String, Object> u, String category, String id, Map<String, Object> out) {
		if (!id.isEmpty() && exercise(u, id, out) == null) return;
		Map<String, Object> progress = map(u.get("exerciseProgress")), index = map(u.get("exerciseIndex"));
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> e : list(server.seed.get("exercises"))) {
			if (!str(u.get("eid")).equals(e.get("eid")) || !inCategory(e, category)
					|| !id.isEmpty() && !id.equals(e.get("id"))) continue;
			String xid = str(e.get("id"));
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			for (String k : new String[] {"id", "title", "desc", "category", "pubdate"}) o.put(k, e.get(k));
			int count = list(e.get("questions")).size(), doneCount = Math.min(count, num(progress.get(xid)));
			o.put("questioncount", count);
			o.put("usercompletecount", doneCount);
			o.put("uncompletecount", count - doneCount);
			o.put("curindex", index.containsKey(xid) ? num(index.get(xid)) : doneCount);
			l.add(o);
		}
		out.put("items", l);
	}

	/** The exercise of the user's enterprise, or null with -8 (none) or -17 (another enterprise's) in out. */
	private Map<String, Object> exercise(Map<String, Object> u, String id, Map<String, Object> out) {
		for (Map<String, Object> x : list(server.seed.get("exercises"))) {
			if (!x.get("id").equals(id)) continue;
			if (str(u.get("eid")).equals(x.get("eid"))) return x;
			out.put("result", -17);
			return null;
		}
		out.put("result", -8);
		return null;
	}

	// ---------------------------------------------------------------- questions
	/**
	 * The questions of an exam or exercise: id (paper id-number), type, question, options as
	 * children {id, text "A. ..."}; with answers: rightanswer and description; with the user's
	 * answers: myanswer and wrong.
	 */
	private static List<Object> questions(Map<String, Object> paper, String id, boolean withAnswers, Map<String, Object> given) {
		List<Object> l = new ArrayList<Object>();
		List<Map<String, Object>> qs = list(paper.get("questions"));
		for (int i = 0; i < qs.size(); i++) {
			Map<String, Object> q = qs.get(i);
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			String qid = id + "-" + (i + 1);
			o.put("id", qid);
			o.put("type", type(q));
			o.put("question", q.get("q"));
			List<Object> options = new ArrayList<Object>();
			List<?> texts = q.get("options") instanceof List ? (List<?>) q.get("options") : new ArrayList<Object>();
			for (int k = 0; k < texts.size(); k++) {
				Map<String, Object> op = new LinkedHashMap<String, Object>();
				op.put("id", k);
				op.put("text", (char) ('A' + k) + ". " + texts.get(k));
				options.add(op);
			}
			o.put("children", options);
			if (withAnswers) {
				o.put("rightanswer", rightAnswer(q));
				o.put("description", str(q.get("desc")));
			}
			if (given != null) {
				String mine = str(given.get(qid));
				o.put("myanswer", mine);
				o.put("wrong", right(q, mine) ? 0 : 1);
			}
			l.add(o);
		}
		return l;
	}

	private static int type(Map<String, Object> q) {
		return q.containsKey("type") ? num(q.get("type")) : 1;
	}

	/** Letters of the right options ("AC"), or the fill-in text. */
	private static String rightAnswer(Map<String, Object> q) {
		Object a = q.get("answer");
		if (type(q) == 4) return str(a);
		List<?> idx = a instanceof List ? (List<?>) a : Arrays.asList(a);
		StringBuilder b = new StringBuilder();
		for (Object k : idx) b.append((char) ('A' + num(k)));
		return letters(b.toString());
	}

	private static boolean right(Map<String, Object> q, String answer) {
		return type(q) == 4 ? answer.trim().equals(rightAnswer(q)) && !answer.trim().isEmpty()
				: letters(answer.toUpperCase()).equals(rightAnswer(q));
	}

	private static String letters(String s) {
		char[] c = s.replaceAll("[^A-Z]", "").toCharArray();
		Arrays.sort(c);
		return new String(c);
	}

	private static Map<String, Object> child(Map<String, Object> u, String key) {
		if (!(u.get(key) instanceof Map)) u.put(key, new LinkedHashMap<String, Object>());
		return map(u.get(key));
	}
}
