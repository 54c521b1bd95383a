/*
 * Courseware area of the learning server replacement: the pages of the courseware and news the
 * app's web view opens (with the session in their address), the courseware packages the app
 * downloads for offline study (a SCORM one with its manifest), and the WE tool's package, over the
 * seed's "coursewares", "news", "coursewarePages" and "weTool". Actions are listed at the top of
 * LearningServer.java; the package files are served under /file/ (with byte ranges, for resumed
 * downloads).
 */
package stubs.learning;

import static stubs.learning.LearningServer.list;
import static stubs.learning.LearningServer.map;
import static stubs.learning.LearningServer.str;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the package of every courseware, and the WE tool's file, once at construction and stores
 * their bytes in server.files under "cw_<id>_<path>" names; cwfiles later reads only their sizes
 * back from there. A media file is 64 KiB and the tool's file 256 KiB: a one-line text header
 * followed by zeros. page renders courseware or news HTML for the session whose "sid" is in the
 * query. Opening a courseware there adds its id to the user's "learned" list, which courseinfo
 * reports as islearned.
 */
class CoursewareArea implements LearningServer.Area {
	private final LearningServer server;

	CoursewareArea(LearningServer server) {
		this.server = server;
		for (Map<String, Object> w : list(server.seed.get("coursewares")))
			for (Map.Entry<String, byte[]> f : packageOf(w).entrySet()) server.files.put(fileName(w, f.getKey()), f.getValue());
		server.files.put(weApk(), weBytes());
	}

	@Override
	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base,
			Map<String, Object> out) {
		if (action.equals("cwfiles")) {
			synchronized (server.seed) { files(s.user, str(p.get("id")), base, out); }
		} else if (action.equals("wetool")) {
			Map<String, Object> we = map(server.seed.get("weTool"));
			out.put("version", str(we.get("version")));
			out.put("size", String.format("%.2f", weBytes().length / 1048576.0));
			out.put("url", base + "/file/" + weApk());
		} else return false;
		return true;
	}

	/** The package of a courseware of the user's enterprise: its entry page and files (-17 another enterprise's). */
	private void files(Map<String, Object> u, String id, String base, Map<String, Object> out) {
		Map<String, Object> w = find("coursewares", id);
		Map<String, Object> c = w == null ? null : find("courses", str(w.get("course")));
		if (c == null) { out.put("result", -8); return; }
		if (!str(u.get("eid")).equals(c.get("eid"))) { out.put("result", -17); return; }
		List<Object> files = new ArrayList<Object>();
		for (String path : packageOf(w).keySet()) {
			Map<String, Object> f = new LinkedHashMap<String, Object>();
			f.put("path", path);
			f.put("url", base + "/file/" + fileName(w, path));
			f.put("size", server.files.get(fileName(w, path)).length);
			files.add(f);
		}
		out.put("entry", files.isEmpty() ? "" : ((Map<?, ?>) files.get(0)).get("path"));
		out.put("items", files);
	}

	@Override
	public String page(String name, Map<String, String> p, String base) {
		if (!name.equals("courseware") && !name.equals("news")) return null;
		synchronized (server.seed) {
			Map<String, Object> c = find(name.equals("news") ? "news" : "coursewares", str(p.get("id")));
			LearningServer.Session s = p.get("sid") == null ? null : server.sessions.get(p.get("sid"));
			if (c == null) return html("Not found", "<p>There is no such page.</p>");
			if (s == null) return html(str(c.get("title")), "<p>Please sign in to see this page.</p>");
			if (name.equals("courseware")) learned(s.user, str(c.get("id")));
			return html(str(c.get("title")), body(c) + "<p class=\"learner\">Signed in as " + esc(str(s.user.get("fullname"))) + "</p>");
		}
	}

	/** Opening a courseware's page marks it learned for the user. */
	@SuppressWarnings("unchecked")
	private static void learned(Map<String, Object> u, String id) {
		if (!(u.get("learned") instanceof List)) u.put("learned", new ArrayList<Object>());
		if (!((List<Object>) u.get("learned")).contains(id)) ((List<Object>) u.get("learned")).add(id);
	}

	/** The page's text and its links (ulp:// links lead to other contents of the app). */
	private String body(Map<String, Object> c) {
		Map<String, Object> pg = map(map(server.seed.get("coursewarePages")).get(str(c.get("id"))));
		StringBuilder b = new StringBuilder("<h2>").append(esc(str(c.get("title")))).append("</h2>");
		b.append("<p>").append(esc(str(pg.containsKey("text") ? pg.get("text") : c.get("desc")))).append("</p>");
		for (Map<String, Object> l : list(pg.get("links")))
			b.append("<p><a href=\"").append(esc(str(l.get("href")))).append("\">").append(esc(str(l.get("title")))).append("</a></p>");
		return b.toString();
	}

	/**
	 * The files of a courseware's package, entry first: a page with its style sheet (and the
	 * manifest of a SCORM course, whose page talks to the SCORM API), or one media file.
	 */
	private Map<String, byte[]> packageOf(Map<String, Object> w) {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		String type = str(w.get("type"));
		if (!type.equals("text/html")) {
			String ext = type.substring(type.indexOf('/') + 1).replace("x-shockwave-flash", "swf");
			byte[] media = new byte[64 * 1024];
			byte[] head = (type + " " + w.get("title") + "\n").getBytes(StandardCharsets.UTF_8);
			System.arraycopy(head, 0, media, 0, head.length);
			files.put(w.get("id") + "." + ext, media);
			return files;
		}
		boolean scorm = Boolean.TRUE.equals(map(map(server.seed.get("coursewarePages")).get(str(w.get("id")))).get("scorm"));
		String script = scorm ? "<script>var api = window.parent.API; if (api) { api.LMSInitialize(''); "
				+ "api.LMSSetValue('cmi.core.lesson_status', 'completed'); api.LMSCommit(''); }</script>" : "";
		files.put("index.html", html(str(w.get("title")), "<link rel=\"stylesheet\" href=\"style.css\">" + body(w) + script)
				.getBytes(StandardCharsets.UTF_8));
		files.put("style.css", "body { font-family: sans-serif; margin: 1em; }\nh2 { color: #1e88e5; }\n".getBytes(StandardCharsets.UTF_8));
		if (scorm)
			files.put("imsmanifest.xml", ("<?xml version=\"1.0\"?>\n<manifest identifier=\"" + w.get("id") + "\">"
					+ "<organizations default=\"o\"><organization identifier=\"o\"><title>" + esc(str(w.get("title")))
					+ "</title><item identifier=\"i\" identifierref=\"r\"/></organization></organizations>"
					+ "<resources><resource identifier=\"r\" type=\"webcontent\" adlcp:scormtype=\"sco\" href=\"index.html\"/>"
					+ "</resources></manifest>\n").getBytes(StandardCharsets.UTF_8));
		return files;
	}

	private static String fileName(Map<String, Object> w, String path) { return "cw_" + w.get("id") + "_" + path; }

	private String weApk() { return "wetools-" + str(map(server.seed.get("weTool")).get("version")) + ".apk"; }

	/** The WE tool's package: its name and version, padded to the size of a small app. */
	private byte[] weBytes() {
		byte[] apk = new byte[256 * 1024];
		byte[] head = ("PK WE tools " + str(map(server.seed.get("weTool")).get("version")) + "\n").getBytes(StandardCharsets.UTF_8);
		System.arraycopy(head, 0, apk, 0, head.length);
		return apk;
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body
				+ "</body></html>\n";
	}

	private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }

	private Map<String, Object> find(String key, String id) {
		for (Map<String, Object> c : list(server.seed.get(key))) if (id.equals(c.get("id"))) return c;
		return null;
	}
}
