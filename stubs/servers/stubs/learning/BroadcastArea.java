package stubs.learning;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Live broadcasts of the user's enterprise. A broadcast's times are in the seed as minutes from
 * the server's start ("starts") and its length ("minutes"); "positions", when there, are the only
 * positions that may watch it.
 */
final class BroadcastArea implements LearningServer.Area {
	/** TBroadcastListItem.GetState: live now, not started yet, over. */
	static final int LIVE = 0, READY = 1, ENDED = 2;

	private final LearningServer server;
	private final long started = System.currentTimeMillis();

	BroadcastArea(LearningServer server) {
		this.server = server;
	}

	@Override
	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base, Map<String, Object> out) {
		if (action.equals("broadcasts")) {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> b : LearningServer.list(server.seed.get("broadcasts")))
				if (mine(s.user, b) && mayWatch(s.user, b)) l.add(b);
			// live first, then the next to start, then the latest to have ended
			l.sort((a, b) -> state(a) != state(b) ? state(a) - state(b)
					: state(a) == ENDED ? Long.compare(end(b), end(a)) : Long.compare(start(a), start(b)));
			List<Object> items = new ArrayList<Object>();
			for (Map<String, Object> b : l) {
				Map<String, Object> o = row(b, base);
				SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm"), time = new SimpleDateFormat("HH:mm");
				o.put("description", b.get("desc") + "; " + day.format(new Date(start(b))) + " - " + time.format(new Date(end(b))));
				o.put("state", state(b));
				items.add(o);
			}
			out.put("items", items);
		} else if (action.equals("broadcast")) {
			Map<String, Object> b = null;
			for (Map<String, Object> x : LearningServer.list(server.seed.get("broadcasts")))
				if (x.get("id").equals(p.get("id")) && mine(s.user, x)) b = x;
			if (b == null) { out.put("result", 4); return true; }
			if (!mayWatch(s.user, b)) { out.put("result", -17); return true; }
			Map<String, Object> o = row(b, base);
			o.put("flag", "broadcast");
			o.put("statue", state(b) == LIVE ? 1 : 0);   // CMBroadcastFragment: 0 says there is no live broadcast now
			List<Object> items = new ArrayList<Object>();
			items.add(o);
			out.put("items", items);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public String page(String name, Map<String, String> p, String base) {
		if (!name.equals("live")) return null;
		for (Map<String, Object> b : LearningServer.list(server.seed.get("broadcasts")))
			if (b.get("id").equals(p.get("id")))
				return "<html><body><h3>" + b.get("title") + "</h3><p>" + b.get("desc") + "</p><p>"
						+ (state(b) == LIVE ? "Live now" : state(b) == READY ? "Starts " + new Date(start(b)) : "Ended") + "</p></body></html>";
		return "<html><body><p>No such broadcast</p></body></html>";
	}

	private Map<String, Object> row(Map<String, Object> b, String base) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("id", b.get("id"));
		o.put("title", b.get("title"));
		o.put("image", LearningServer.img(base, LearningServer.str(b.get("title"))));
		o.put("url", base + "/page/live?id=" + LearningServer.enc(LearningServer.str(b.get("id"))));
		return o;
	}

	private static boolean mine(Map<String, Object> u, Map<String, Object> b) {
		return u.get("eid").equals(b.get("eid"));
	}

	private static boolean mayWatch(Map<String, Object> u, Map<String, Object> b) {
		return !b.containsKey("positions") || ((List<?>) b.get("positions")).contains(u.get("position"));
	}

	private long start(Map<String, Object> b) {
		return started + LearningServer.num(b.get("starts")) * 60000L;
	}

	private long end(Map<String, Object> b) {
		return start(b) + LearningServer.num(b.get("minutes")) * 60000L;
	}

	private int state(Map<String, Object> b) {
		long now = System.currentTimeMillis();
		return now < start(b) ? READY : now < end(b) ? LIVE : ENDED;
	}
}
