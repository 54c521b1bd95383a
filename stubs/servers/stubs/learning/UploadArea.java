package stubs.learning;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uploads: a signed-in user's multipart/form-data post (the bundled library's
 * BaseUploadFileRequestParams), whose file parts the server stores and serves under /file/.
 */
final class UploadArea implements LearningServer.Area {
	private final LearningServer server;

	UploadArea(LearningServer server) {
		this.server = server;
	}

	@Override
	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base, Map<String, Object> out) {
		if (!action.equals("upload")) return false;
		List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
		// the body's first line is the part delimiter; bytes are kept one char each
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int eol = text.indexOf("\r\n");
		String delimiter = eol > 2 && text.startsWith("--") ? "\r\n" + text.substring(0, eol) : null;
		if (delimiter != null) {
			String[] parts = ("\r\n" + text).split(Pattern.quote(delimiter), -1);
			for (int i = 1; i < parts.length; i++) {
				String part = parts[i];
				if (part.startsWith("--")) break;
				int head = part.indexOf("\r\n\r\n");
				if (head < 0) continue;
				String headers = part.substring(0, head);
				String filename = attribute(headers, "filename");
				if (filename == null) continue;
				byte[] data = part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1);
				String stored = "upload_" + s.user.get("id") + "_" + System.nanoTime() + "_" + filename.replaceAll("[^A-Za-z0-9._-]", "_");
				server.files.put(stored, data);
				Map<String, Object> f = new LinkedHashMap<String, Object>();
				f.put("field", attribute(headers, "name"));
				f.put("name", filename);
				f.put("size", data.length);
				f.put("url", base + "/file/" + stored);
				files.add(f);
			}
		}
		if (files.isEmpty()) out.put("result", -8);
		else out.put("files", files);
		return true;
	}

	/** A quoted attribute of the part's Content-Disposition header, or null */
	private static String attribute(String headers, String name) {
		Matcher m = Pattern.compile("(?i)[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
	}
}
