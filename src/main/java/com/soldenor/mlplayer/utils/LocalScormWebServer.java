/*
 * Runs an accept loop on a loopback socket in a daemon thread and hands each connection to a pool
 * of four threads. Each worker reads one request line, skips the headers, sends one HTTP/1.0
 * answer and closes the socket. Request paths are decoded, checked and then routed: the root and
 * "/@index" addresses, a trailing-slash address that names a file, folders with an index page, and
 * plain files. getPort gives a real port only after start. stop closes the socket, which ends the
 * accept loop, and stops the workers. All workers share the filters map, which is not copied.
 */
package com.soldenor.mlplayer.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP file server on http://127.0.0.1:&lt;port&gt; (a port that is free, see getPort) that
 * lets the web view play downloaded courseware (SCORM packages) from a real origin instead of
 * file://.
 *
 * Files are served from the root folder (the download folder, which also holds the SCORM
 * "Scripts" copied from the assets). Text pages (html, htm, js, css, xml) go through the
 * filters: each key found in the page is replaced by its value. The key "@index" stands for
 * the course's entry page (its path below the root).
 *
 * A SCORM course (one with an imsmanifest.xml, see noFrameSet) is opened as
 * "/&lt;entry&gt;/": for that address the server answers with the SCORM frame page
 * (root/Scripts/index.html when present, else a built-in one that loads Scripts/scorm_api.js)
 * whose content frame is "@index", so the course runs under the frame that offers the SCORM API. Any other course is opened
 * as "/", which redirects to the entry page itself.
 */
public class LocalScormWebServer {

	private static final String TAG = "LocalScormWebServer";
	public static final String INDEX = "@index";

	private static final String FRAME_TEMPLATE = "Scripts/index.html";
	private static final String BUILTIN_FRAME_PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
			+ "<title>course</title><script src=\"/Scripts/scorm_api.js\"></script></head>\n"
			+ "<frameset rows=\"*,0\" frameborder=\"0\" border=\"0\">\n"
			+ "<frame name=\"content\" src=\"" + INDEX + "\">\n"
			+ "<frame name=\"api\" src=\"about:blank\">\n"
			+ "</frameset></html>\n";

	private final File mRoot;
	private final Map<String, String> mFilters;
	private final boolean mNoFrameSet;
	private ServerSocket mSocket = null;
	private Thread mThread = null;
	private ExecutorService mWorkers = null;

	/**
	 * Null filters become an empty map, so entryPath falls back to "/index.html".
	 */
	private LocalScormWebServer(String rootDir, Map<String, String> filters, boolean noFrameSet) {
		mRoot = new File(rootDir);
		mFilters = filters != null ? filters : new HashMap<String, String>();
		mNoFrameSet = noFrameSet;
	}

	/**
	 * Only builds the server; nothing listens until start is called.
	 */
	public static LocalScormWebServer RunSimpleWebServer(String rootDir, Map<String, String> filters,
			boolean noFrameSet) {
		return new LocalScormWebServer(rootDir, filters, noFrameSet);
	}

	/**
	 * True when the course at fileUrl needs no SCORM frame: no imsmanifest.xml in the entry
	 * page's folder or in the two folders above it.
	 */
	public static boolean noFrameSet(String fileUrl) {
		if (fileUrl == null) {
			return true;
		}
		String path = fileUrl.startsWith("file://") ? fileUrl.substring("file://".length()) : fileUrl;
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		File f = new File(path);
		File dir = f.isDirectory() ? f : f.getParentFile();
		// Looks in at most three folders. For /a/b/c/page.html it checks c, b and a, and the
		// course is framed when any of them holds imsmanifest.xml.
		for (int i = 0; i < 3 && dir != null; i++) {
			if (new File(dir, "imsmanifest.xml").exists()) {
				return false;
			}
			dir = dir.getParentFile();
		}
		return true;
	}

	public synchronized void start() throws Exception {
		// Calling start again while running does nothing, so the port stays the same.
		if (mSocket != null) {
			return;
		}
		final ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		mSocket = socket;
		mWorkers = Executors.newFixedThreadPool(4);
		// The socket and pool are held in finals, so the loop keeps using them after stop sets the
		// fields to null.
		final ExecutorService workers = mWorkers;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Closing the socket in stop makes accept throw a SocketException, which breaks
				// the loop. Other I/O errors are logged and the loop goes on.
				while (!socket.isClosed()) {
					try {
						final Socket client = socket.accept();
						workers.execute(new Runnable() {
							@Override
							public void run() {
								handle(client);
							}
						});
					} catch (SocketException e) {
						break;
					} catch (IOException e) {
						Log.e(TAG, "accept: " + e);
					}
				}
			}
		}, TAG);
		mThread.setDaemon(true);
		mThread.start();
	}

	/** The port the server took when it started, or -1 before. */
	public synchronized int getPort() {
		// The bound port changes with every start, so callers must build URLs after start.
		return mSocket == null ? -1 : mSocket.getLocalPort();
	}

	public synchronized void stop() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
			mSocket = null;
		}
		if (mWorkers != null) {
			mWorkers.shutdownNow();
			mWorkers = null;
		}
		mThread = null;
	}

	private void handle(Socket client) {
		try {
			// A 15-second read timeout keeps a silent client from holding one of the four workers.
			// The timeout arrives as an IOException and is logged.
			client.setSoTimeout(15000);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			String request = in.readLine();
			String line;
			// Headers are read up to the blank line and dropped, so only the request line decides
			// the answer.
			while ((line = in.readLine()) != null && line.length() > 0) {
				// headers are not needed
			}
			OutputStream out = client.getOutputStream();
			if (request == null) {
				return;
			}
			// The request line is split on spaces: "GET /course/ HTTP/1.1" gives the method "GET"
			// and the target "/course/".
			String[] parts = request.split(" ");
			if (parts.length < 2) {
				send(out, 400, "Bad Request", "text/plain", "bad request".getBytes("UTF-8"), true, null);
				return;
			}
			String method = parts[0];
			// HEAD gets the same status line and headers, Content-Length included, but no body.
			boolean body = !"HEAD".equals(method);
			if (!"GET".equals(method) && !"HEAD".equals(method)) {
				send(out, 405, "Method Not Allowed", "text/plain", "method not allowed".getBytes("UTF-8"), true, null);
				return;
			}
			serve(out, parts[1], body);
		} catch (IOException e) {
			Log.e(TAG, "request: " + e);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	private void serve(OutputStream out, String target, boolean body) throws IOException {
		String path = target;
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		// The query is cut before decoding, so an encoded "?" in a file name stays in the path.
		// URLDecoder also turns '+' into a space.
		path = URLDecoder.decode(path, "UTF-8");
		// Any decoded path that contains "..", even inside a name such as "a..b", is refused with
		// 403.
		if (path.contains("..")) {
			send(out, 403, "Forbidden", "text/plain", "forbidden".getBytes("UTF-8"), body, null);
			return;
		}
		String entry = entryPath();

		// With noFrameSet, or for "/@index", the client is sent to the entry page with a 302. For
		// "/" of a SCORM course, the frame page is served at that address.
		if (path.equals("/") || path.equals("/" + INDEX)) {
			if (mNoFrameSet || path.equals("/" + INDEX)) {
				// the entry page itself, at its own address so its relative links resolve
				send(out, 302, "Found", "text/plain", new byte[0], body, entry);
			} else {
				sendFramePage(out, body);
			}
			return;
		}
		// A path ending in "/" whose name without the slash is a file, such as
		// "/course/index.html/", gets the frame page.
		if (path.endsWith("/") && path.length() > 1) {
			File asFile = new File(mRoot, path.substring(1, path.length() - 1));
			if (asFile.isFile()) {
				// "/<entry>/": the SCORM frame around the entry page
				sendFramePage(out, body);
				return;
			}
		}
		// substring(1) drops the leading slash so the path resolves below mRoot.
		File file = new File(mRoot, path.substring(1));
		// A folder is served through its index.html, or else index.htm. When neither exists, the
		// 404 below answers.
		if (file.isDirectory()) {
			File index = new File(file, "index.html");
			if (!index.isFile()) {
				index = new File(file, "index.htm");
			}
			file = index;
		}
		if (!file.isFile()) {
			send(out, 404, "Not Found", "text/plain", ("not found: " + path).getBytes("UTF-8"), body, null);
			return;
		}
		String type = mimeOf(file.getName());
		// Text types are read whole into memory and filtered, so their Content-Length is the
		// length after replacement. Other files are streamed with the file's own length.
		if (isText(file.getName())) {
			send(out, 200, "OK", type, filter(readAll(new FileInputStream(file))), body, null);
		} else {
			sendFile(out, file, type, body);
		}
	}

	private String entryPath() {
		// The entry comes from the "@index" filter value. Without one, the root's /index.html is
		// used. A relative value gets a leading slash, so "course/a.html" becomes
		// "/course/a.html".
		String entry = mFilters.get(INDEX);
		if (entry == null || entry.length() == 0) {
			return "/index.html";
		}
		return entry.startsWith("/") ? entry : "/" + entry;
	}

	private void sendFramePage(OutputStream out, boolean body) throws IOException {
		File template = new File(mRoot, FRAME_TEMPLATE);
		byte[] page;
		if (template.isFile()) {
			page = readAll(new FileInputStream(template));
		} else {
			page = BUILTIN_FRAME_PAGE.getBytes("UTF-8");
		}
		// The frame page goes through the same filters, which is how its "@index" frame source
		// becomes the entry path.
		send(out, 200, "OK", "text/html; charset=utf-8", filter(page), body, null);
	}

	/**
	 * Replaces every filter key with its value; "@index" becomes the entry page's absolute path.
	 */
	private byte[] filter(byte[] content) throws IOException {
		// Content is decoded as UTF-8 whatever its real charset. When no key occurs, the original
		// bytes are returned unchanged, so pages in other encodings that need no filtering pass
		// through intact.
		String text = new String(content, "UTF-8");
		boolean changed = false;
		for (Map.Entry<String, String> f : mFilters.entrySet()) {
			// Keys are applied in the map's iteration order, so a value that contains another key
			// may or may not be replaced again.
			if (f.getKey() == null || f.getKey().length() == 0 || !text.contains(f.getKey())) {
				continue;
			}
			// For "@index", pages never get the raw value but entryPath(), so a relative entry
			// still becomes absolute. A null value simply removes the key.
			String value = INDEX.equals(f.getKey()) ? entryPath() : (f.getValue() == null ? "" : f.getValue());
			text = text.replace(f.getKey(), value);
			changed = true;
		}
		return changed ? text.getBytes("UTF-8") : content;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void send(OutputStream out, int code, String reason, String type, byte[] data,
			boolean body, String location) throws IOException {
		StringBuilder head = new StringBuilder();
		// HTTP/1.0 with Connection: close matches handle, which closes the socket after one
		// response.
		head.append("HTTP/1.0 ").append(code).append(' ').append(reason).append("\r\n");
		head.append("Content-Type: ").append(type).append("\r\n");
		// Content-Length is the full data length even for HEAD, where the body is left out.
		head.append("Content-Length: ").append(data.length).append("\r\n");
		if (location != null) {
			head.append("Location: ").append(location).append("\r\n");
		}
		head.append("Cache-Control: no-cache\r\nConnection: close\r\n\r\n");
		out.write(head.toString().getBytes("UTF-8"));
		if (body) {
			out.write(data);
		}
		out.flush();
	}

	private static void sendFile(OutputStream out, File file, String type, boolean body) throws IOException {
		// The length is taken from the file before streaming. Unlike send, no Cache-Control header
		// is written here.
		String head = "HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + file.length()
				+ "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes("UTF-8"));
		if (body) {
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[16384];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
		}
		out.flush();
	}

	private static boolean isText(String name) {
		String n = name.toLowerCase(Locale.US);
		return n.endsWith(".html") || n.endsWith(".htm") || n.endsWith(".js") || n.endsWith(".css")
				|| n.endsWith(".xml");
	}

	private static String mimeOf(String name) {
		String n = name.toLowerCase(Locale.US);
		if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
		if (n.endsWith(".js")) return "application/javascript; charset=utf-8";
		if (n.endsWith(".css")) return "text/css; charset=utf-8";
		if (n.endsWith(".xml")) return "text/xml; charset=utf-8";
		if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".gif")) return "image/gif";
		if (n.endsWith(".svg")) return "image/svg+xml";
		if (n.endsWith(".swf")) return "application/x-shockwave-flash";
		if (n.endsWith(".mp4")) return "video/mp4";
		if (n.endsWith(".mp3")) return "audio/mpeg";
		if (n.endsWith(".json")) return "application/json";
		if (n.endsWith(".pdf")) return "application/pdf";
		// Any ending not listed above is sent as application/octet-stream.
		return "application/octet-stream";
	}
}
