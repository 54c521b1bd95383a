/*
 * Stands in for the EMM "app exchange" server that the bundled cn.com.talletia app-update library
 * (AppUpdateManager, LatestVersionHttpRequest, EMMConfigManager) asks for the latest app version,
 * and that serves the APK file to download. A small in-memory replacement: it knows the apps it is
 * given (AppId, version, optional minimum version, APK file) and answers from them.
 *
 * Usage: java stubs.update.UpdateServer <port|0> [<AppId> <version> <apkFile> [<minVersion>]]
 *   port 0 takes any free port. The port taken is printed alone on the first line of stdout.
 *
 * Protocol: HTTP POST /emm/appExchange/service.jssm, JSON body, JSON answer.
 *   CommandName=GetAppVersion  AppId, CurVer, packageName, Token, UId
 *     -> RC "1" no newer version (CurVer >= latest), "3" optional update, "2" forced update
 *        (CurVer < minVersion), "0" unknown AppId; RM, AppNM, LateVer, LateVerDesc, PKNM, PKSize (MB),
 *        AppAccUrl, AppId, AppDL (path of the APK relative to this server), AppTP
 *   CommandName=GetSvrConfig   -> RC "1", PPIn/PPOu (package base URL = http://host:port/),
 *                                 IPIn/IPOu (icon base URL)
 *   GET /emm/apps/<AppId>/<file>.apk -> the APK (application/vnd.android.package-archive)
 * Versions compare as x.y.z with each part < 100 (the library's rule: part * 100^(3-index)).
 */
package stubs.update;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class UpdateServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static final String RC_NO_NEW_VERSION = "1";
    public static final String RC_FORCED_UPDATE = "2";
    public static final String RC_OPTIONAL_UPDATE = "3";
    public static final String RC_UNKNOWN_APP = "0";

    /** One published app */
    public static class App {
        final String appId;
        final String version;
        final String minVersion;
        final File apk;
        final String name;
        final String description;

        public App(String appId, String version, String minVersion, File apk, String name, String description) {
            this.appId = appId;
            this.version = version;
            this.minVersion = minVersion;
            this.apk = apk;
            this.name = name;
            this.description = description;
        }

        String apkFileName() {
            return apk.getName();
        }

        String packageBaseName() {
            String n = apk.getName();
            return n.toLowerCase(Locale.US).endsWith(".apk") ? n.substring(0, n.length() - 4) : n;
        }
    }

    private final Map<String, App> apps = new LinkedHashMap<String, App>();
    private HttpServer server;

    public synchronized void publish(App app) {
        apps.put(app.appId, app);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(UTF8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("GET".equalsIgnoreCase(ex.getRequestMethod()) && path.startsWith("/emm/apps/")) {
            serveApk(ex, path);
            return;
        }
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod()) || !path.equals("/emm/appExchange/service.jssm")) {
            send(ex, 404, "text/plain;charset=UTF-8", ("not found: " + path).getBytes(UTF8));
            return;
        }
        JsonObject req;
        try {
            JsonElement el = new JsonParser().parse(new String(readAll(ex.getRequestBody()), UTF8));
            req = el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            sendJson(ex, result(RC_UNKNOWN_APP, "invalid JSON request"));
            return;
        }
        String command = str(req, "CommandName");
        JsonObject answer;
        if ("GetAppVersion".equals(command)) {
            answer = appVersion(req);
        } else if ("GetSvrConfig".equals(command)) {
            String base = "http://" + ex.getLocalAddress().getAddress().getHostAddress() + ":" + getPort() + "/";
            answer = result("1", "success");
            answer.addProperty("PPIn", base);
            answer.addProperty("PPOu", base);
            answer.addProperty("IPIn", base + "emm/icons/");
            answer.addProperty("IPOu", base + "emm/icons/");
        } else {
            answer = result(RC_UNKNOWN_APP, "unknown command " + command);
        }
        sendJson(ex, answer);
    }

    synchronized JsonObject appVersion(JsonObject req) {
        App app = apps.get(str(req, "AppId"));
        if (app == null) {
            return result(RC_UNKNOWN_APP, "unknown AppId " + str(req, "AppId"));
        }
        String current = str(req, "CurVer");
        String rc;
        String rm;
        if (current != null && versionNumber(current) >= versionNumber(app.version)) {
            rc = RC_NO_NEW_VERSION;
            rm = "already the latest version";
        } else if (app.minVersion != null && (current == null || versionNumber(current) < versionNumber(app.minVersion))) {
            rc = RC_FORCED_UPDATE;
            rm = "version " + current + " is no longer supported";
        } else {
            rc = RC_OPTIONAL_UPDATE;
            rm = "new version available";
        }
        JsonObject answer = result(rc, rm);
        answer.addProperty("AppNM", app.name);
        answer.addProperty("LateVer", app.version);
        answer.addProperty("LateVerDesc", app.description);
        answer.addProperty("PKNM", app.packageBaseName());
        answer.addProperty("PKSize", String.format(Locale.US, "%.2f", app.apk.length() / (1024.0 * 1024.0)));
        answer.addProperty("AppAccUrl", "");
        answer.addProperty("AppId", app.appId);
        answer.addProperty("AppDL", "emm/apps/" + app.appId + "/" + app.apkFileName());
        answer.addProperty("AppTP", "1");
        return answer;
    }

    private void serveApk(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        // "", "emm", "apps", appId, file
        App app = null;
        if (parts.length == 5) {
            synchronized (this) {
                app = apps.get(parts[3]);
            }
        }
        if (app == null || !app.apkFileName().equals(parts[4]) || !app.apk.isFile()) {
            send(ex, 404, "text/plain;charset=UTF-8", ("not found: " + path).getBytes(UTF8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, app.apk.length());
        OutputStream os = ex.getResponseBody();
        InputStream is = new FileInputStream(app.apk);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
        } finally {
            is.close();
            os.close();
        }
    }

    /** x.y.z -> x*100^3 + y*100^2 + z*100, as LatestVersionHttpResponseHandler.computeVersionNum */
    static long versionNumber(String version) {
        String[] parts = version.split("\\.");
        long n = 0;
        for (int i = 0; i < parts.length && i < 3; i++) {
            n += Long.parseLong(parts[i].trim()) * (long) Math.pow(100.0, 3 - i);
        }
        return n;
    }

    private static JsonObject result(String rc, String rm) {
        JsonObject o = new JsonObject();
        o.addProperty("RC", rc);
        o.addProperty("RM", rm);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void sendJson(HttpExchange ex, JsonObject answer) throws IOException {
        send(ex, 200, "application/json;charset=UTF-8", new Gson().toJson(answer).getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1 && args.length != 4 && args.length != 5) {
            System.err.println("usage: UpdateServer <port|0> [<AppId> <version> <apkFile> [<minVersion>]]");
            System.exit(2);
        }
        UpdateServer s = new UpdateServer();
        if (args.length >= 4) {
            File apk = new File(args[3]);
            if (!apk.isFile()) {
                System.err.println("APK file not found: " + apk);
                System.exit(2);
            }
            s.publish(new App(args[1], args[2], args.length == 5 ? args[4] : null, apk, args[1],
                    "Version " + args[2]));
        }
        s.start(Integer.parseInt(args[0]));
        System.out.println(s.getPort());
        System.out.flush();
        System.err.println("UpdateServer listening on 127.0.0.1:" + s.getPort() + " with " + s.apps.size() + " app(s)");
    }
}
