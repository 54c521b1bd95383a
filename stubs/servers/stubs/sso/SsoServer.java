/*
 * Stands in for the enterprise SSO / EMM server that the bundled cn.com.talletia SSO library talks
 * to (SSOAppService, SSOAuthManager, EMMConfigManager). The sign-in services themselves are not
 * rebuilt: this is a plain in-memory stand-in that accepts the users/passwords it is given, issues
 * tokens, binds devices and answers the domain list and the EMM server config.
 *
 * Usage: java stubs.sso.SsoServer <port|0> [user=password[:display name]]... [@usersFile]
 *            [--max-devices N] [--token-ttl SECONDS] [--region ACCESSCODE=host:port:name:code]...
 *   port 0 takes any free port. The port taken is printed alone on the first line of stdout.
 *   start(port) called again makes the same server listen on another port too (the tests' region
 *   hosts on port 80, which the SSO library's built-in access codes name).
 *   A users file holds one user=password[:display name] per line (# starts a comment).
 *
 * Protocol: HTTP POST, JSON body (request fields as the library's request classes name them),
 * JSON answer; RC "1" means success.
 *   /emm/login/service.jssm          CommandName=GetSecurityCode  EToken, LF("0" password, "1" crypto password), AppId
 *        -> RC, RM, Token, TS (token lifetime, s), CryPass, RegRC ("1" device bound, "3" not bound), RegRM, UIF
 *   /emm/token/service.jssm          CommandName=CheckSSOToken    Token, UId, AppId
 *        -> RC ("1" valid, "0" invalid/expired, "2" invalid AppId), RM, UIF
 *   /emm/device/service.jssm         CommandName=UploadDeviceInfo Token, UId, ChAdd, DN, DM, Br
 *        -> RC ("1" bound, "2" device limit reached and ChAdd != "1"), RM
 *   /emm/globalServConfig/service.jssm CN=GetGlobalSvrConfig    LUT
 *        -> RC, RM, D{LUT, AUL[{MC,SI,AC,AN,PN}]} (AUL empty when LUT is current): the regions by
 *           access code (MC), "localhost" for this host and port, then those given by addRegion / --region
 *   /emm/appExchange/service.jssm    CommandName=GetSvrConfig     Token
 *        -> RC, RM, PPIn, PPOu, IPIn, IPOu (base URLs under /emm/packages/ and /emm/icons/ of this host;
 *           the SSO stand-in serves no files there: app packages come from stubs.update.UpdateServer)
 *   GET/POST /emm/device/unreg       HTML form: user + password unbinds all of the user's devices
 * EToken is the library's Encrypt.EncryptEmployeeNoAndPasword(user, password) (AES, see
 * cn.com.talletia.crypto.encdec.Encrypt): the decrypted text is "user\npassword".
 */
package stubs.sso;

import cn.com.talletia.crypto.encdec.Encrypt;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class SsoServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static final String RC_SUCCESS = "1";
    public static final String RC_FAILURE = "0";
    public static final String RC_INVALID_APP = "2";
    public static final String RC_DEVICE_LIMIT = "2";

    /** One account */
    public static class User {
        final String id;
        String password;
        final String name;
        /** crypto password issued at the last login, for silent re-login (LF = "1") */
        String cryptoPassword;
        /** bound devices, oldest first */
        final List<String> devices = new ArrayList<String>();

        User(String id, String password, String name) {
            this.id = id;
            this.password = password;
            this.name = name;
        }
    }

    private static class Session {
        final String userId;
        final String appId;
        final long expiresAt;

        Session(String userId, String appId, long expiresAt) {
            this.userId = userId;
            this.appId = appId;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    /** access code -> {host, port, region name, region code} */
    private final Map<String, String[]> regions = new LinkedHashMap<String, String[]>();
    private final SecureRandom random = new SecureRandom();
    private final String domainListTime;
    private int maxDevices = 3;
    private long tokenTtlSeconds = 8 * 3600;
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    public SsoServer() {
        domainListTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    public synchronized void addUser(String id, String password, String name) {
        users.put(id, new User(id, password, name == null ? id : name));
    }

    /** A region whose SSO server is host:port, listed under its access code in the domain list */
    public synchronized void addRegion(String accessCode, String host, String port, String name, String code) {
        regions.put(accessCode, new String[] { host, port, name, code });
    }

    public void setMaxDevices(int maxDevices) {
        this.maxDevices = maxDevices;
    }

    public void setTokenTtlSeconds(long tokenTtlSeconds) {
        this.tokenTtlSeconds = tokenTtlSeconds;
    }

    public void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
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
        servers.add(server);
    }

    /** The first port listened on */
    public int getPort() {
        return servers.get(0).getAddress().getPort();
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    // ------------------------------------------------------------------ dispatch

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.startsWith("/emm/device/unreg")) {
            handleUnregPage(ex);
            return;
        }
        if (!"POST".equalsIgnoreCase(method) || !path.endsWith("/service.jssm")) {
            send(ex, 404, "text/plain;charset=UTF-8", ("not found: " + path).getBytes(UTF8));
            return;
        }
        JsonObject req;
        try {
            JsonElement el = new JsonParser().parse(new String(readAll(ex.getRequestBody()), UTF8));
            req = el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            sendJson(ex, result(RC_FAILURE, "invalid JSON request"));
            return;
        }
        String command = str(req, "CommandName");
        if (command == null) {
            command = str(req, "CN");
        }
        JsonObject answer;
        if (path.startsWith("/emm/login/") && "GetSecurityCode".equals(command)) {
            answer = login(req);
        } else if (path.startsWith("/emm/token/") && "CheckSSOToken".equals(command)) {
            answer = checkToken(req);
        } else if (path.startsWith("/emm/device/") && "UploadDeviceInfo".equals(command)) {
            answer = uploadDevice(req);
        } else if (path.startsWith("/emm/globalServConfig/") && "GetGlobalSvrConfig".equals(command)) {
            answer = globalServerConfig(req, ex);
        } else if (path.startsWith("/emm/appExchange/") && "GetSvrConfig".equals(command)) {
            answer = serverConfig(ex);
        } else {
            answer = result(RC_FAILURE, "unknown command " + command + " at " + path);
        }
        sendJson(ex, answer);
    }

    // ------------------------------------------------------------------ commands

    synchronized JsonObject login(JsonObject req) {
        String appId = str(req, "AppId");
        if (isEmpty(appId)) {
            return result(RC_INVALID_APP, "invalid AppId");
        }
        String plain = Encrypt.Decrypt(str(req, "EToken"));
        if (plain == null || plain.indexOf(Encrypt.EMPLOYEE_PASSWORD_SEPARATOR) < 0) {
            return result(RC_FAILURE, "invalid EToken");
        }
        int sep = plain.indexOf(Encrypt.EMPLOYEE_PASSWORD_SEPARATOR);
        String userId = plain.substring(0, sep);
        String password = plain.substring(sep + 1);
        User user = users.get(userId);
        boolean cryptoLogin = "1".equals(str(req, "LF"));
        boolean ok;
        if (user == null) {
            ok = false;
        } else if (cryptoLogin) {
            ok = user.cryptoPassword != null && user.cryptoPassword.equals(password);
        } else {
            ok = user.password.equals(password);
        }
        if (!ok) {
            return result(RC_FAILURE, "user name or password error");
        }
        String token = newSecret();
        sessions.put(token, new Session(user.id, appId, System.currentTimeMillis() + tokenTtlSeconds * 1000));
        user.cryptoPassword = newSecret();
        JsonObject answer = result(RC_SUCCESS, "success");
        answer.addProperty("Token", token);
        answer.addProperty("TS", String.valueOf(tokenTtlSeconds));
        answer.addProperty("CryPass", user.cryptoPassword);
        boolean bound = user.devices.contains(deviceKey(req));
        answer.addProperty("RegRC", bound ? "1" : "3");
        answer.addProperty("RegRM", bound ? "device registered" : "device not registered");
        answer.add("UIF", userInfo(user));
        return answer;
    }

    synchronized JsonObject checkToken(JsonObject req) {
        if (isEmpty(str(req, "AppId"))) {
            return result(RC_INVALID_APP, "invalid AppId");
        }
        Session s = validSession(str(req, "Token"));
        String uid = str(req, "UId");
        if (s == null || (!isEmpty(uid) && !uid.equals(s.userId))) {
            return result(RC_FAILURE, "token invalid or expired");
        }
        JsonObject answer = result(RC_SUCCESS, "token valid");
        answer.add("UIF", userInfo(users.get(s.userId)));
        return answer;
    }

    synchronized JsonObject uploadDevice(JsonObject req) {
        Session s = validSession(str(req, "Token"));
        String uid = str(req, "UId");
        if (s == null || (!isEmpty(uid) && !uid.equals(s.userId))) {
            return result(RC_FAILURE, "token invalid or expired");
        }
        User user = users.get(s.userId);
        String device = deviceKey(req);
        if (user.devices.contains(device)) {
            return result(RC_SUCCESS, "device already registered");
        }
        if (user.devices.size() >= maxDevices) {
            if (!"1".equals(str(req, "ChAdd"))) {
                return result(RC_DEVICE_LIMIT, "device limit reached (" + maxDevices + ")");
            }
            user.devices.remove(0);
        }
        user.devices.add(device);
        return result(RC_SUCCESS, "device registered");
    }

    JsonObject globalServerConfig(JsonObject req, HttpExchange ex) {
        JsonObject answer = result(RC_SUCCESS, "success");
        JsonObject d = new JsonObject();
        d.addProperty("LUT", domainListTime);
        JsonArray aul = new JsonArray();
        if (!domainListTime.equals(str(req, "LUT"))) {
            Map<String, String[]> list = new LinkedHashMap<String, String[]>();
            list.put("localhost", new String[] { hostOf(ex), String.valueOf(getPort()), "本机", "local" });
            synchronized (this) {
                list.putAll(regions);
            }
            for (Map.Entry<String, String[]> region : list.entrySet()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("MC", region.getKey());
                entry.addProperty("SI", region.getValue()[0]);
                entry.addProperty("PN", region.getValue()[1]);
                entry.addProperty("AN", region.getValue()[2]);
                entry.addProperty("AC", region.getValue()[3]);
                aul.add(entry);
            }
        }
        d.add("AUL", aul);
        answer.add("D", d);
        return answer;
    }

    JsonObject serverConfig(HttpExchange ex) {
        String base = "http://" + hostOf(ex) + ":" + getPort();
        JsonObject answer = result(RC_SUCCESS, "success");
        answer.addProperty("PPIn", base + "/emm/packages/");
        answer.addProperty("PPOu", base + "/emm/packages/");
        answer.addProperty("IPIn", base + "/emm/icons/");
        answer.addProperty("IPOu", base + "/emm/icons/");
        return answer;
    }

    private void handleUnregPage(HttpExchange ex) throws IOException {
        String message = "";
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), UTF8));
            synchronized (this) {
                User u = users.get(form.get("user"));
                if (u != null && u.password.equals(form.get("password"))) {
                    int n = u.devices.size();
                    u.devices.clear();
                    message = n + " device(s) unregistered for " + u.id;
                } else {
                    message = "user name or password error";
                }
            }
        }
        String html = "<html><head><meta charset=\"utf-8\"><title>Unregister devices</title></head><body>"
                + "<p>" + escapeHtml(message) + "</p>"
                + "<form method=\"post\" action=\"/emm/device/unreg\">"
                + "User <input name=\"user\"/> Password <input type=\"password\" name=\"password\"/>"
                + "<input type=\"submit\" value=\"Unregister all devices\"/></form></body></html>";
        send(ex, 200, "text/html;charset=UTF-8", html.getBytes(UTF8));
    }

    // ------------------------------------------------------------------ helpers

    private Session validSession(String token) {
        if (token == null) {
            return null;
        }
        Session s = sessions.get(token);
        if (s == null) {
            return null;
        }
        if (s.expiresAt < System.currentTimeMillis()) {
            sessions.remove(token);
            return null;
        }
        return s;
    }

    private static String deviceKey(JsonObject req) {
        return nz(str(req, "DN")) + "|" + nz(str(req, "DM")) + "|" + nz(str(req, "Br"));
    }

    private static JsonObject userInfo(User u) {
        JsonObject uif = new JsonObject();
        uif.addProperty("UID", u.id);
        uif.addProperty("ENM", u.id);
        uif.addProperty("CNM", u.name);
        uif.addProperty("DPNM", "");
        uif.addProperty("PNM", "");
        return uif;
    }

    private String newSecret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static JsonObject result(String rc, String rm) {
        JsonObject o = new JsonObject();
        o.addProperty("RC", rc);
        o.addProperty("RM", rm);
        return o;
    }

    private static String hostOf(HttpExchange ex) {
        return ex.getLocalAddress().getAddress().getHostAddress();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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

    private void addUserSpec(String spec) {
        int eq = spec.indexOf('=');
        if (eq <= 0) {
            throw new IllegalArgumentException("user spec must be user=password[:name]: " + spec);
        }
        String id = spec.substring(0, eq);
        String rest = spec.substring(eq + 1);
        int colon = rest.indexOf(':');
        addUser(id, colon >= 0 ? rest.substring(0, colon) : rest, colon >= 0 ? rest.substring(colon + 1) : id);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: SsoServer <port|0> [user=password[:name]]... [@usersFile] [--max-devices N] [--token-ttl S] [--region CODE=host:port:name:code]...");
            System.exit(2);
        }
        SsoServer s = new SsoServer();
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            if ("--max-devices".equals(a)) {
                s.setMaxDevices(Integer.parseInt(args[++i]));
            } else if ("--token-ttl".equals(a)) {
                s.setTokenTtlSeconds(Long.parseLong(args[++i]));
            } else if ("--region".equals(a)) {
                String[] r = args[++i].split("[=:]", 5);
                s.addRegion(r[0], r[1], r[2], r[3], r[4]);
            } else if (a.startsWith("@")) {
                BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File(a.substring(1))), UTF8));
                try {
                    String line;
                    while ((line = r.readLine()) != null) {
                        line = line.trim();
                        if (line.length() > 0 && !line.startsWith("#")) {
                            s.addUserSpec(line);
                        }
                    }
                } finally {
                    r.close();
                }
            } else {
                s.addUserSpec(a);
            }
        }
        s.start(Integer.parseInt(args[0]));
        System.out.println(s.getPort());
        System.out.flush();
        System.err.println("SsoServer listening on 127.0.0.1:" + s.getPort() + " with " + s.users.size() + " user(s)");
    }
}
