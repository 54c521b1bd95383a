/*
 * Stands in for the EMM push server that the bundled cn.com.talletia push client (PushService,
 * PushManager) keeps a WebSocket to. A Java-WebSocket WebSocketServer speaking what PushService
 * speaks: app registration with feedback, PING/PONG heartbeat, message delivery with delivery
 * feedback. A device's registrations stay with the device across its connections, as the client
 * sends each one once. Messages for a registered (user, app) that is not connected are kept and
 * delivered when it connects or registers again.
 *
 * Usage: java stubs.push.PushServer <port|0>
 *   port 0 takes any free port. The port taken is printed alone on the first line of stdout.
 *   Then stdin takes commands:  push <UID> <APPID> <alert> <content...>   (prints the message id)
 *                               feedback <MID>                          (prints CC CM or "none")
 *
 * Protocol (RFC 6455 text frames holding JSON PushMessage objects):
 *   connect  ws://host:port/<any path>?LangId=..&DT=2&APPID=<master app>&DID=<device>&UID=<user>&STK=<SSO token>
 *            (closed with 1008 when DID, UID or STK is missing)
 *   client -> {"CNM":"RegisterMsgService","MsgHeader":{"ISFB":"1","DID":..},"Data":{"MCT":"{\"CLIST\":[{\"UID\":..,\"APPID\":..}]}"}}
 *   server -> {"CNM":"RegMsgSerFeedback","Code":{"CC":"0000","CM":..},"MsgHeader":{"MID":..,"DID":..,"DT":"2","ISFB":"0"},
 *              "Data":{"MCT":"{\"DID\":..,\"DT\":\"2\",\"CLIST\":[accepted entries]}"}}
 *              (entries whose UID is not the connection's UID are refused and left out)
 *   server -> {"CNM":"PushMsg","MsgHeader":{"MID":..,"UID":..,"ISFB":"1","FMAID":<APPID>,"DID":..,"DT":"2"},
 *              "Data":{"MCT":<content>,"NCT":{"Alert":..,"Badge":"1","Sound":"default"}}}
 *   client -> {"CNM":"MsgFeedback","Code":{"CC":"0000"|"0001"|"0002","CM":..},"MsgHeader":{"MID":..,...}}
 *   client -> {"CNM":"PushMsg","MsgHeader":{"UID":<to user>,"FMAID":<to app>},"Data":{"MCT":..,"NCT":{"Alert":..}}}
 *              (PushSDK.sendMessage) is delivered to that user's app like a message the server pushes
 *   PING frames are answered with PONG frames.
 */
package stubs.push;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PushServer extends WebSocketServer {

    public static final String CC_SUCCESS = "0000";

    /** One connected device */
    static class Client {
        final String did;
        final String uid;
        final String masterAppId;
        /** registered "UID\tAPPID" pairs (the device's) */
        final Set<String> registrations;

        Client(String did, String uid, String masterAppId, Set<String> registrations) {
            this.did = did;
            this.uid = uid;
            this.masterAppId = masterAppId;
            this.registrations = registrations;
        }
    }

    /** A message waiting for its (user, app) to be registered on a connection */
    static class Pending {
        final String mid;
        final String uid;
        final String appId;
        final String alert;
        final String content;

        Pending(String mid, String uid, String appId, String alert, String content) {
            this.mid = mid;
            this.uid = uid;
            this.appId = appId;
            this.alert = alert;
            this.content = content;
        }
    }

    private final Map<WebSocket, Client> clients = new ConcurrentHashMap<WebSocket, Client>();
    /** each device's registrations, by DID */
    private final Map<String, Set<String>> devices = new ConcurrentHashMap<String, Set<String>>();
    private final List<Pending> pending = new ArrayList<Pending>();
    private final Map<String, String[]> feedbacks = new ConcurrentHashMap<String, String[]>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final Gson gson = new Gson();

    public PushServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    /** Starts and waits until the socket is bound; returns the port taken. */
    public int startAndWait() throws InterruptedException {
        start();
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // onStart() is only called by Java-WebSocket releases that have it; otherwise wait for the bind
            if (started.await(50, TimeUnit.MILLISECONDS) || boundChannelPort() > 0) {
                return getBoundPort();
            }
        }
        throw new IllegalStateException("push server did not start");
    }

    /** The port taken (also when started on port 0). */
    public int getBoundPort() {
        int port = boundChannelPort();
        return port > 0 ? port : getAddress().getPort();
    }

    private int boundChannelPort() {
        try {
            java.lang.reflect.Field f = WebSocketServer.class.getDeclaredField("server");
            f.setAccessible(true);
            java.nio.channels.ServerSocketChannel ch = (java.nio.channels.ServerSocketChannel) f.get(this);
            if (ch != null && ch.socket().isBound()) {
                return ch.socket().getLocalPort();
            }
        } catch (Exception e) {
            // not bound yet
        }
        return -1;
    }

    // ------------------------------------------------------------------ WebSocketServer

    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Map<String, String> q = parseQuery(handshake.getResourceDescriptor());
        String did = q.get("DID");
        String uid = q.get("UID");
        String stk = q.get("STK");
        if (isEmpty(did) || isEmpty(uid) || isEmpty(stk)) {
            conn.close(1008, "DID, UID and STK are required");
            return;
        }
        Set<String> registrations = devices.computeIfAbsent(did, d -> new LinkedHashSet<String>());
        clients.put(conn, new Client(did, uid, q.get("APPID"), registrations));
        log("open " + uid + "@" + did);
        if (started.getCount() > 0) {
            started.countDown();
        }
        flushPending();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Client c = clients.remove(conn);
        log("close " + (c == null ? "?" : c.uid + "@" + c.did) + " " + code + " " + reason);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Client client = clients.get(conn);
        if (client == null) {
            return;
        }
        JsonObject msg;
        try {
            JsonElement el = new JsonParser().parse(message);
            if (!el.isJsonObject()) {
                return;
            }
            msg = el.getAsJsonObject();
        } catch (RuntimeException e) {
            log("invalid message from " + client.uid + ": " + message);
            return;
        }
        String cnm = str(msg, "CNM");
        if ("RegisterMsgService".equals(cnm)) {
            onRegister(conn, client, msg);
        } else if ("MsgFeedback".equals(cnm)) {
            JsonObject header = obj(msg, "MsgHeader");
            JsonObject code = obj(msg, "Code");
            String mid = header == null ? null : str(header, "MID");
            if (mid != null) {
                feedbacks.put(mid, new String[] { code == null ? null : str(code, "CC"), code == null ? null : str(code, "CM") });
                log("feedback " + mid + " " + (code == null ? "" : str(code, "CC") + " " + str(code, "CM")));
            }
        } else if ("PushMsg".equals(cnm)) {
            JsonObject header = obj(msg, "MsgHeader");
            JsonObject data = obj(msg, "Data");
            String uid = header == null ? null : str(header, "UID");
            String appId = header == null ? null : str(header, "FMAID");
            if (isEmpty(uid) || isEmpty(appId) || data == null) {
                log("refused message without UID, FMAID or Data from " + client.uid);
                return;
            }
            JsonObject nct = obj(data, "NCT");
            deliver(uid, appId, nct == null ? null : str(nct, "Alert"), str(data, "MCT"));
        } else {
            log("unknown command " + cnm + " from " + client.uid);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log("error: " + ex);
        if (started.getCount() > 0 && conn == null) {
            started.countDown();
        }
    }

    // ------------------------------------------------------------------ protocol

    private void onRegister(WebSocket conn, Client client, JsonObject msg) {
        JsonObject data = obj(msg, "Data");
        String mct = data == null ? null : str(data, "MCT");
        JsonArray accepted = new JsonArray();
        if (mct != null) {
            try {
                JsonObject content = new JsonParser().parse(mct).getAsJsonObject();
                JsonElement list = content.get("CLIST");
                if (list != null && list.isJsonArray()) {
                    for (JsonElement e : list.getAsJsonArray()) {
                        JsonObject item = e.getAsJsonObject();
                        String uid = str(item, "UID");
                        String appId = str(item, "APPID");
                        if (client.uid.equals(uid) && !isEmpty(appId)) {
                            synchronized (client.registrations) {
                                client.registrations.add(uid + "\t" + appId);
                            }
                            JsonObject ok = new JsonObject();
                            ok.addProperty("UID", uid);
                            ok.addProperty("APPID", appId);
                            accepted.add(ok);
                        } else {
                            log("refused registration " + uid + "/" + appId + " on connection of " + client.uid);
                        }
                    }
                }
            } catch (RuntimeException e) {
                log("invalid registration content: " + mct);
            }
        }
        JsonObject feedbackContent = new JsonObject();
        feedbackContent.addProperty("DID", client.did);
        feedbackContent.addProperty("DT", "2");
        feedbackContent.add("CLIST", accepted);

        JsonObject answer = new JsonObject();
        answer.addProperty("CNM", "RegMsgSerFeedback");
        answer.add("Code", code(CC_SUCCESS, accepted.size() + " registration(s) accepted"));
        answer.add("MsgHeader", header(UUID.randomUUID().toString(), null, "0", null, client.did));
        JsonObject answerData = new JsonObject();
        answerData.addProperty("MCT", gson.toJson(feedbackContent));
        answer.add("Data", answerData);
        conn.send(gson.toJson(answer));
        log("registered " + accepted);
        flushPending();
    }

    /**
     * Delivers a message to every connection that registered (uid, appId); keeps it for later when
     * none has.
     *
     * @return the message id
     */
    public String deliver(String uid, String appId, String alert, String content) {
        String mid = UUID.randomUUID().toString();
        Pending p = new Pending(mid, uid, appId, alert, content);
        if (!send(p)) {
            synchronized (pending) {
                pending.add(p);
            }
            log("queued " + mid + " for " + uid + "/" + appId);
        }
        return mid;
    }

    /** The delivery feedback {CC, CM} the client sent for a message, or null. */
    public String[] getFeedback(String mid) {
        return feedbacks.get(mid);
    }

    private void flushPending() {
        synchronized (pending) {
            for (int i = pending.size() - 1; i >= 0; i--) {
                if (send(pending.get(i))) {
                    pending.remove(i);
                }
            }
        }
    }

    private boolean send(Pending p) {
        boolean sent = false;
        for (Map.Entry<WebSocket, Client> e : clients.entrySet()) {
            Client c = e.getValue();
            boolean registered;
            synchronized (c.registrations) {
                registered = c.registrations.contains(p.uid + "\t" + p.appId);
            }
            if (!registered) {
                continue;
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("CNM", "PushMsg");
            msg.add("MsgHeader", header(p.mid, p.uid, "1", p.appId, c.did));
            JsonObject data = new JsonObject();
            data.addProperty("MCT", p.content);
            JsonObject nct = new JsonObject();
            nct.addProperty("Alert", p.alert);
            nct.addProperty("Badge", "1");
            nct.addProperty("Sound", "default");
            data.add("NCT", nct);
            msg.add("Data", data);
            try {
                e.getKey().send(gson.toJson(msg));
                sent = true;
                log("delivered " + p.mid + " to " + p.uid + "@" + c.did);
            } catch (RuntimeException ex) {
                log("send failed: " + ex);
            }
        }
        return sent;
    }

    private static JsonObject header(String mid, String uid, String isfb, String fmaid, String did) {
        JsonObject h = new JsonObject();
        h.addProperty("MID", mid);
        if (uid != null) {
            h.addProperty("UID", uid);
        }
        h.addProperty("ISFB", isfb);
        if (fmaid != null) {
            h.addProperty("FMAID", fmaid);
        }
        h.addProperty("DID", did);
        h.addProperty("DT", "2");
        return h;
    }

    private static JsonObject code(String cc, String cm) {
        JsonObject c = new JsonObject();
        c.addProperty("CC", cc);
        c.addProperty("CM", cm);
        return c;
    }

    // ------------------------------------------------------------------ helpers

    static Map<String, String> parseQuery(String resource) {
        Map<String, String> map = new HashMap<String, String>();
        if (resource == null) {
            return map;
        }
        int q = resource.indexOf('?');
        if (q < 0) {
            return map;
        }
        for (String pair : resource.substring(q + 1).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                try {
                    map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                } catch (Exception e) {
                    map.put(pair.substring(0, i), pair.substring(i + 1));
                }
            }
        }
        return map;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static void log(String s) {
        System.err.println("PushServer: " + s);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: PushServer <port|0>");
            System.exit(2);
        }
        PushServer s = new PushServer(Integer.parseInt(args[0]));
        int port = s.startAndWait();
        System.out.println(port);
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split("\\s+", 5);
            if (parts.length == 5 && "push".equals(parts[0])) {
                System.out.println(s.deliver(parts[1], parts[2], parts[3], parts[4]));
            } else if (parts.length == 2 && "feedback".equals(parts[0])) {
                String[] fb = s.getFeedback(parts[1]);
                System.out.println(fb == null ? "none" : fb[0] + " " + fb[1]);
            } else if (line.trim().length() > 0) {
                System.out.println("commands: push <UID> <APPID> <alert> <content> | feedback <MID>");
            }
            System.out.flush();
        }
        // stdin closed: keep serving until the process is stopped
        Thread.currentThread().join();
    }
}
