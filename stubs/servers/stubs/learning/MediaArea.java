package stubs.learning;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * The video, audio and Flash courseware: their records (seed key "mediaCoursewares": id, course,
 * title, type, file, views) join the courses' courseware ("coursewares") when the server starts,
 * and their files, small real media files in media/ beside this one, are served under /file/,
 * where such a courseware's url points. No actions of its own.
 */
final class MediaArea implements LearningServer.Area {

	MediaArea(LearningServer server) {
		for (Map<String, Object> w : LearningServer.list(server.seed.get("mediaCoursewares"))) {
			String file = LearningServer.str(w.get("file"));
			server.files.put(file, load(file));
			LearningServer.list(server.seed.get("coursewares")).add(w);
		}
	}

	private static byte[] load(String file) {
		try {
			InputStream in = MediaArea.class.getResourceAsStream("media/" + file);
			if (in == null) in = new FileInputStream(new File("stubs/servers/stubs/learning/media", file));
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
			in.close();
			return b.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body, String base, Map<String, Object> out) {
		return false;
	}
}
