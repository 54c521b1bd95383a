/*
 * The training area of the learning server replacement (see LearningServer's protocol comment):
 * enrolment offers with their apply window and places, sign-ins with their window, and the user's
 * training classes with their members, over the seed's "trainings", "trainApplies" and
 * "trainSignins". Times in the seed are minutes from the server's start.
 */
package stubs.learning;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.learning.LearningServer.list;
import static stubs.learning.LearningServer.num;
import static stubs.learning.LearningServer.str;

class TrainingArea implements LearningServer.Area {
	private final LearningServer server;
	private final long start = System.currentTimeMillis();

	TrainingArea(LearningServer server) {
		this.server = server;
	}

	@Override
	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base, Map<String, Object> out) {
		Map<String, Object> u = s.user;
		String id = str(p.get("id"));
		synchronized (this) {
			if (action.equals("trainapplies")) {
				List<Object> l = new ArrayList<Object>();
				for (Map<String, Object> a : list(server.seed.get("trainApplies")))
					if (mine(a, u) && applyFlag(a, u).equals(p.get("flag"))) l.add(applyItem(a, u));
				page(l, p, out);
			} else if (action.equals("trainapply")) {
				Map<String, Object> a = find("trainApplies", id, u);
				int rc = a == null ? -26 : mine(a, u) ? 0 : -33;
				if (rc == 0) out.put("item", applyItem(a, u));
				out.put("result", rc);
			} else if (action.equals("trainapplyjoin")) {
				out.put("result", apply(find("trainApplies", id, u), u, str(p.get("address"))));
			} else if (action.equals("trainapplycancel")) {
				out.put("result", cancelApply(find("trainApplies", id, u), u));
			} else if (action.equals("trainsignins")) {
				List<Object> l = new ArrayList<Object>();
				for (Map<String, Object> g : list(server.seed.get("trainSignins")))
					if (member(g, u) && signFlag(g, u).equals(p.get("flag"))) l.add(signItem(g, u));
				page(l, p, out);
			} else if (action.equals("trainsignin")) {
				Map<String, Object> g = find("trainSignins", id, u);
				int rc = g == null ? -26 : member(g, u) ? 0 : -33;
				if (rc == 0) out.put("item", signItem(g, u));
				out.put("result", rc);
			} else if (action.equals("trainsigninjoin")) {
				out.put("result", signIn(find("trainSignins", id, u), u));
			} else if (action.equals("mytrains")) {
				List<Object> l = new ArrayList<Object>();
				for (Map<String, Object> t : list(server.seed.get("trainings")))
					if (list(u.get("trains")).contains(t.get("id"))) l.add(trainItem(t, base));
				page(l, p, out);
			} else if (action.equals("mytrain") || action.equals("trainmembers")) {
				Map<String, Object> t = find("trainings", id, u);
				int rc = t == null ? -26 : list(u.get("trains")).contains(id) ? 0 : -33;
				out.put("result", rc);
				if (rc != 0) return true;
				if (action.equals("mytrain")) out.put("item", trainItem(t, base));
				else page(members(t, u, base), p, out);
			} else {
				return false;
			}
		}
		return true;
	}

	/** Sign-ins of the user's classes that are still to be done (the undone badge). */
	synchronized int pendingSignins(Map<String, Object> u) {
		int n = 0;
		for (Map<String, Object> g : list(server.seed.get("trainSignins")))
			if (member(g, u) && signFlag(g, u).equals("nosignin")) n++;
		return n;
	}

	// ---------------------------------------------------------------- enrolment
	/** An offer is the user's when it is of the user's enterprise and open to the user's position. */
	private static boolean mine(Map<String, Object> a, Map<String, Object> u) {
		List<?> pos = list(a.get("positions"));
		return pos.isEmpty() || pos.contains(u.get("position"));
	}

	private Map<String, Object> application(Map<String, Object> a, Map<String, Object> u) {
		for (Map<String, Object> r : list(a.get("applied"))) if (u.get("id").equals(r.get("user"))) return r;
		return null;
	}

	private String applyFlag(Map<String, Object> a, Map<String, Object> u) {
		if (application(a, u) != null) return "applied";
		return Boolean.TRUE.equals(a.get("cancelled")) || minutes() > num(a.get("closes")) ? "over" : "noapply";
	}

	private Map<String, Object> applyItem(Map<String, Object> a, Map<String, Object> u) {
		Map<String, Object> t = find("trainings", str(a.get("train")), u), r = application(a, u);
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		String ids = "", names = "";
		for (Map<String, Object> ad : list(a.get("addresses"))) {
			ids += (ids.isEmpty() ? "" : ",") + ad.get("id");
			names += (names.isEmpty() ? "" : ",") + ad.get("name");
		}
		int taken = list(a.get("applied")).size(), places = num(a.get("places"));
		o.put("id", a.get("id"));
		o.put("trainid", a.get("train"));
		o.put("title", a.get("title"));
		o.put("desc", a.get("desc"));
		o.put("address", t == null ? "" : t.get("address"));
		o.put("traintime", t == null ? "" : trainTime(t));
		o.put("applytime", time(num(a.get("opens"))) + " - " + time(num(a.get("closes"))));
		o.put("applyaddress", ids.isEmpty() ? "" : ids + "|" + names);
		o.put("planperson", String.valueOf(places));
		o.put("appliednum", taken);
		o.put("flag", applyFlag(a, u));
		o.put("enableapply", taken >= places ? 1 : 0);
		o.put("choosedaddressid", r == null ? "" : str(r.get("address")));
		o.put("appliedtime", r == null ? "" : time(num(r.get("at"))));
		o.put("ispass", r == null ? 0 : num(r.get("pass")));
		o.put("enablecancelapply", r != null && minutes() <= num(a.get("closes")) ? 1 : 0);
		return o;
	}

	private int apply(Map<String, Object> a, Map<String, Object> u, String address) {
		if (a == null) return -26;
		if (!mine(a, u)) return -33;
		if (Boolean.TRUE.equals(a.get("cancelled"))) return -32;
		if (application(a, u) != null) return -14;
		if (minutes() < num(a.get("opens"))) return -30;
		if (minutes() > num(a.get("closes"))) return -31;
		if (list(a.get("applied")).size() >= num(a.get("places"))) return -34;
		boolean known = address.isEmpty();
		for (Map<String, Object> ad : list(a.get("addresses"))) known |= address.equals(ad.get("id"));
		if (!known) return -8;
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("user", u.get("id"));
		r.put("address", address);
		r.put("at", minutes());
		// without an audit the application is approved at once and the user joins the class
		boolean pass = !Boolean.TRUE.equals(a.get("audit"));
		r.put("pass", pass ? 1 : 0);
		listOf(a, "applied").add(r);
		if (pass && !list(u.get("trains")).contains(a.get("train"))) listOf(u, "trains").add(a.get("train"));
		return 0;
	}

	private int cancelApply(Map<String, Object> a, Map<String, Object> u) {
		if (a == null) return -26;
		if (!mine(a, u)) return -33;
		Map<String, Object> r = application(a, u);
		if (r == null) return -8;
		if (minutes() > num(a.get("closes"))) return -31;
		list(a.get("applied")).remove(r);
		if (num(r.get("pass")) == 1) list(u.get("trains")).remove(a.get("train"));
		return 0;
	}

	// ---------------------------------------------------------------- sign-in
	private static boolean member(Map<String, Object> g, Map<String, Object> u) {
		return list(u.get("trains")).contains(g.get("train"));
	}

	private Map<String, Object> signature(Map<String, Object> g, Map<String, Object> u) {
		for (Map<String, Object> r : list(g.get("signed"))) if (u.get("id").equals(r.get("user"))) return r;
		return null;
	}

	private String signFlag(Map<String, Object> g, Map<String, Object> u) {
		if (signature(g, u) != null) return "signin";
		return Boolean.TRUE.equals(g.get("cancelled")) || minutes() > num(g.get("closes")) ? "over" : "nosignin";
	}

	private Map<String, Object> signItem(Map<String, Object> g, Map<String, Object> u) {
		Map<String, Object> o = new LinkedHashMap<String, Object>(), r = signature(g, u);
		o.put("id", g.get("id"));
		o.put("trainid", g.get("train"));
		o.put("title", g.get("title"));
		o.put("address", g.get("address"));
		o.put("time", time(num(g.get("opens"))) + " - " + time(num(g.get("closes"))));
		o.put("mode", num(g.get("mode")));
		o.put("flag", signFlag(g, u));
		o.put("signinnum", list(g.get("signed")).size());
		o.put("signintime", r == null ? "" : time(num(r.get("at"))));
		return o;
	}

	private int signIn(Map<String, Object> g, Map<String, Object> u) {
		if (g == null) return -26;
		if (!member(g, u)) return -33;
		if (Boolean.TRUE.equals(g.get("cancelled"))) return -32;
		if (signature(g, u) != null) return -14;
		if (minutes() < num(g.get("opens"))) return -30;
		if (minutes() > num(g.get("closes"))) return -31;
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("user", u.get("id"));
		r.put("at", minutes());
		listOf(g, "signed").add(r);
		return 0;
	}

	// ---------------------------------------------------------------- classes
	private Map<String, Object> trainItem(Map<String, Object> t, String base) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		String domain = str(LearningServer.map(server.seed.get("xmpp")).get("domain")), room = str(t.get("room"));
		int users = 0;
		for (Map<String, Object> x : list(server.seed.get("users"))) if (list(x.get("trains")).contains(t.get("id"))) users++;
		o.put("id", t.get("id"));
		o.put("title", t.get("title"));
		o.put("desc", t.get("desc"));
		o.put("icon", LearningServer.img(base, str(t.get("title"))));
		o.put("address", t.get("address"));
		o.put("traintime", trainTime(t));
		o.put("trainnumber", t.get("number"));
		o.put("usercount", users);
		o.put("tablist", t.get("tabs"));
		o.put("roomid", room);
		o.put("roomjid", room.isEmpty() ? "" : room + "@conference." + domain);
		o.put("roompwd", "");
		return o;
	}

	/** The class's members as contact rows, its managers marked (2). */
	private List<Object> members(Map<String, Object> t, Map<String, Object> u, String base) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> x : list(server.seed.get("users"))) {
			if (!list(x.get("trains")).contains(t.get("id"))) continue;
			Map<String, String> key = new LinkedHashMap<String, String>();
			key.put("key", str(x.get("id")));
			for (Object c : server.contacts(u, key, base)) {
				@SuppressWarnings("unchecked")
				Map<String, Object> row = (Map<String, Object>) c;
				row.put("ismanager", list(t.get("managers")).contains(x.get("id")) ? 2 : 0);
				l.add(row);
			}
		}
		return l;
	}

	private String trainTime(Map<String, Object> t) {
		return time(num(t.get("starts"))) + " - " + time(num(t.get("ends")));
	}

	// ---------------------------------------------------------------- helpers
	/** The record of the seed list with the id, when it is of the user's enterprise. */
	private Map<String, Object> find(String key, String id, Map<String, Object> u) {
		for (Map<String, Object> r : list(server.seed.get(key))) {
			if (!id.equals(r.get("id"))) continue;
			// a sign-in is of its class's enterprise
			if (key.equals("trainSignins")) return find("trainings", str(r.get("train")), u) == null ? null : r;
			return u.get("eid").equals(r.get("eid")) ? r : null;
		}
		return null;
	}

	private long minutes() {
		return (System.currentTimeMillis() - start) / 60000;
	}

	private String time(long minutes) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(start + minutes * 60000));
	}

	@SuppressWarnings("unchecked")
	private static List<Object> listOf(Map<String, Object> m, String key) {
		if (!(m.get(key) instanceof List)) m.put(key, new ArrayList<Object>());
		return (List<Object>) m.get(key);
	}

	private static void page(List<Object> l, Map<String, String> p, Map<String, Object> out) {
		int page = Math.max(1, LearningServer.parseInt(str(p.get("page")))), size = LearningServer.parseInt(str(p.get("size")));
		if (size <= 0) size = Math.max(1, l.size());
		out.put("total", l.size());
		out.put("items", new ArrayList<Object>(l.subList(Math.min(l.size(), (page - 1) * size), Math.min(l.size(), page * size))));
	}
}
