/*
 * Keeps one WebSocket push channel open for the applications on this device, hands incoming push
 * messages to the target app, and reports registrations and delivery results back to the server.
 * onCreate builds an unconnected client, takes a wake lock, sets a repeating alarm and starts the
 * ping loop; onStartCommand starts a 30-second check loop that connects, reconnects or drops the
 * socket. Socket callbacks stamp a shared heartbeat time, and the check loop closes the socket
 * when that time is too old, so the next tick reconnects. Other apps reach the channel through the
 * bound IPushService binder, and all registration state lives in PushManager.
 */
package cn.com.talletia.android.pushclient.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import cn.com.talletia.android.common.util.DateUtil;
import cn.com.talletia.android.common.util.DeviceUtil;
import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.common.util.LocaleUtil;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.filestorage.FileStorageManager;
import cn.com.talletia.android.pushclient.PushManager;
import cn.com.talletia.android.pushclient.biz.appreg.req.RegAppContent;
import cn.com.talletia.android.pushclient.biz.appreg.resp.RegAppFeedbackContent;
import cn.com.talletia.android.pushclient.config.PushConfig;
import cn.com.talletia.android.pushclient.model.CheckPushMessageResult;
import cn.com.talletia.android.pushclient.model.MessageCode;
import cn.com.talletia.android.pushclient.model.MessageData;
import cn.com.talletia.android.pushclient.model.MessageHeader;
import cn.com.talletia.android.pushclient.model.PushAppReg;
import cn.com.talletia.android.pushclient.model.PushMessage;
import cn.com.talletia.android.resource.util.ResourceUtil;
import cn.com.talletia.android.securityauth.config.SSOAuthConfig;
import cn.com.talletia.android.securityauth.manager.SSOAuthDataFileManager;
import cn.com.talletia.android.securityauth.model.SSOAuthResultData;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Runs as a started and bound Android service; every timer runnable is posted to myHandler, which
 * is created on the thread that first calls a loop method, so ticks run on that thread's looper.
 */
public class PushService extends Service {

    private static final String TAG = PushService.class.getSimpleName();

    /**
     * Current socket client; replaced whole on each reconnect and never reused once closed, and
     * null only when building a new one failed.
     */
    private WebSocketClient wsc;

    /**
     * Partial wake lock taken in onCreate and held with no timeout until onDestroy releases it.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Set only by startOnForeground and stopOnForeground to STATE_START or STATE_STOP.
     */
    private int mState;

    private Notification nt;

    private Draft df;

    private PushManager pushManager;

    /**
     * Action the binder must be requested with, and the action onDestroy uses to restart the
     * service.
     */
    public static final String ACTION = "cn.com.talletia.emm.push.service.action.PUSH_SERVICE";

    /**
     * Action of the package-restricted broadcast that carries each accepted push message to its
     * target app.
     */
    public static final String ACTION_MESSAGE = "cn.com.talletia.emm.push.service.action.MESSAGE";

    /**
     * Extra key under which the PushMessage travels in that broadcast.
     */
    public static final String PUSH_MESSAGE_DATA_KEY = "PushMessage";

    protected Handler myHandler;

    protected Runnable loopChekRunnable;

    protected Runnable loopSendPingRunnable;

    /**
     * Thirty seconds in milliseconds, used as the check-loop period, the alarm period and the
     * socket connect timeout.
     */
    protected int loopChekTime = 30 * 1000;

    /**
     * Gates most Log and disk-log calls; several error paths only log when it is true.
     */
    protected boolean debugFlag = true;

    /**
     * 启动状态
     */
    public static final int STATE_START = 1;

    /**
     * 停止状态
     */
    public static final int STATE_STOP = 0;

    /**
     * Flipped on every check-loop tick so reconnect attempts alternate between the inner-network
     * URL (true) and the outer-network URL (false).
     */
    boolean switchFlag = false;

    /**
     * Makes configSSOAuthConfig run SSOAuthConfig.config at most once per service instance.
     */
    private boolean ssoConfigFlag = false;

    /**
     * Static, so all instances in the process share one heartbeat stamp; it starts at 0, which
     * makes any liveness check fail until a callback sets it.
     */
    private static long lastHeartbeatAliveTime;

    @Override
    public void onCreate() {

        // onCreate builds the client but does not connect it; the first connect comes from the
        // check loop once onStartCommand has started it.
        if (debugFlag) {
            Log.d(TAG, hashCode() + " onCreate");
        }
        super.onCreate();
        // Must be set before initWebSocketClient, which reads the server URL and app id from it.
        pushManager = PushManager.getInstance(this);
        String currentDate = DateUtil
                .formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        FileStorageManager.writeFileToDisk(currentDate
                + " PushService onCreate()....");

        initWebSocketClient();

        // 唤醒锁
        acquireWakeLock();

        // 启动定时任务
        initAlarmManagerTask();

        // Starts the self-rescheduling ping loop; the first ping goes out one heartbeat interval
        // after creation.
        loopSendPingMessage();

    }

    @Override
    public void onDestroy() {

        if (debugFlag) {
            Log.d(TAG, hashCode() + " onDestroy");
        }
        String currentDate = DateUtil
                .formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        FileStorageManager.writeFileToDisk(currentDate
                + " PushService onDestory()... ");
        // Each teardown step sits in one try, so a failure in an earlier step skips the later
        // ones, including the restart, and is only logged.
        try {
            // 关闭webscoket
            closeWebSocketClient();

            // 关闭定时任务
            myHandler.removeCallbacks(loopChekRunnable);
            // Nulled after removal so loopOpenSocketClient would build a fresh runnable on a later
            // start.
            loopChekRunnable = null;

            // 释放唤醒锁
            releaseWakeLock();

            // 取消闹钟定时任务
            stopAlarmManagerTask();

            myHandler.removeCallbacks(loopSendPingRunnable);
            loopSendPingRunnable = null;
            // Clears anything still queued on the handler, including a runnable that re-posted
            // itself between the earlier removals.
            myHandler.removeCallbacksAndMessages(null);

            // 如果service被销毁了, 需要重新启动这个service，略过一切条件判断
            Intent intentService = new Intent(PushService.ACTION);
            String strEnv = PushConfig.getPushEnv();
            if (StringUtil.isNotEmpty(strEnv)) {
                intentService.addCategory(strEnv);
            }
            intentService.setPackage(getPackageName());
            // Sent before super.onDestroy, so the system is asked to recreate the service even
            // while this instance is going away.
            startService(intentService);

        } catch (Throwable e) {
            if (debugFlag) {
                Log.e(TAG, hashCode() + " onDestroy error", e);
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        if (debugFlag) {
            Log.d(TAG, hashCode() + " onBind");
            Log.d(TAG, hashCode() + " intent action " + intent.getAction());
            Log.d(TAG,
                    hashCode() + " intent categories "
                            + JsonUtil.toJson(intent.getCategories()));
        }
        IBinder ibinderResult = null;
        // Only an intent with exactly getAction() gets the binder; any other action gets null, so
        // that bind yields no connection.
        if (getAction().equals(intent.getAction())) {
            // Reloads the registration cache so binder calls see registrations written by other
            // processes.
            pushManager.refreshCacheRegList();
            ibinderResult = mBinder;
        }
        return ibinderResult;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 服务被系统重启时 intent 可能为 null
        if (debugFlag && intent != null) {
            Log.d(TAG, hashCode()
                    + " onStartCommand, try to openWebSocketClient");
            Log.d(TAG, hashCode() + " intent action " + intent.getAction());
            Log.d(TAG,
                    hashCode() + " intent categories "
                            + JsonUtil.toJson(intent.getCategories()));
        }
        String currentDate = DateUtil
                .formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        FileStorageManager.writeFileToDisk(currentDate
                + " PushService onStartCommand...");
        // Refreshed on every start request, including the null-intent restart a sticky service
        // receives.
        pushManager.refreshCacheRegList();

        // Only the first call creates the check loop; later start requests log and skip.
        loopOpenSocketClient(intent);

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return PushService.START_STICKY;
    }

    /**
     * Builds the fixed notification and promotes the service to the foreground under id 1, after
     * cancelling any old copy with that id.
     */
    private void startOnForeground() {
        try {
            Log.d(TAG, hashCode() + " startOnForeground start");
            cancelForegroundNT();
            mState = STATE_START;
            nt = buildNotification();
            startForeground(1, nt);
            Log.d(TAG, hashCode() + " startOnForeground " + " finish");
        } catch (Exception ex) {
            Log.e(TAG, hashCode() + " startOnForeground error", ex);
        }
    }

    /**
     * Reverses startOnForeground and removes its notification.
     */
    @SuppressWarnings("deprecation")
    private void stopOnForeground() {
        try {
            Log.d(TAG, hashCode() + " stopOnForeground");
            mState = STATE_STOP;
            cancelForegroundNT();
            stopForeground(true);
        } catch (Exception ex) {
            Log.e(TAG, hashCode() + " stopOnForeground error", ex);
        }
    }

    private void cancelForegroundNT() {
        Log.d(TAG, hashCode() + " cancelForegroundNT");
        NotificationManager nm = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);
        // Id 1 matches the id passed to startForeground, so this removes the foreground
        // notification.
        nm.cancel(1);
    }

    /**
     * Builds the ongoing sync notification with title and text from resources named push_nt_title
     * and push_nt_content.
     */
    @SuppressWarnings("deprecation")
    private Notification buildNotification() {
        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_notify_sync;
        notification.tickerText = "";
        notification.when = 0;

        ResourceUtil resUtil = new ResourceUtil(this);
        String strTitle = resUtil.getResourceString("push_nt_title");
        String strContent = resUtil.getResourceString("push_nt_content");
        notification.setLatestEventInfo(this, strTitle, strContent, null);
        // FLAG_NO_CLEAR keeps the user from clearing the notification while the service is in the
        // foreground.
        notification.flags = Notification.FLAG_NO_CLEAR;
        return notification;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (debugFlag) {
            Log.d(TAG, hashCode() + " onStart");
        }
        String currentDate = DateUtil
                .formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        FileStorageManager.writeFileToDisk(currentDate
                + " PushService onStart...");

        // Mirrors onStartCommand's cache refresh for callers that reach the legacy onStart path.
        pushManager.refreshCacheRegList();
        super.onStart(intent, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (debugFlag) {
            Log.d(TAG, hashCode() + " onUnbind");
            Log.d(TAG, hashCode() + " intent action " + intent.getAction());
            Log.d(TAG,
                    hashCode() + " intent categories "
                            + JsonUtil.toJson(intent.getCategories()));
        }
        String currentDate = DateUtil
                .formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        FileStorageManager.writeFileToDisk(currentDate
                + " PushService onUnbind...");
        return super.onUnbind(intent);
    }

    protected int getVersion() {
        return 1;
    }

    protected String getAction() {
        return ACTION;
    }

    /**
     * Binder handed to client apps; each call runs on a binder thread and delegates to pushManager
     * or the socket.
     */
    private IPushService.Stub mBinder = new IPushService.Stub() {

        /**
         * 向平台注册APP
         * 
         * @param userId
         *            EMM 用户userId
         * @param appId
         *            APP 应用ID
         * @param packageName
         *            APP 包名
         * @return 是否注册成功
         */
        @Override
        public boolean register(Bundle mBundle, String userId, String appId,
                String packageName) throws RemoteException {
            // Registration is stored locally first; the sync right after pushes every unsynced
            // entry to the server, which only happens if the socket is open at that moment.
            boolean result = pushManager.register(userId, appId, packageName);
            syncAppRegData();
            return result;
        }

        /**
         * 向平台取消注册APP
         * 
         * @param userId
         *            EMM 用户userId
         * @param appId
         *            APP 应用ID
         * @param packageName
         *            APP 包名
         * @return 是否注销成功
         */
        @Override
        public boolean unregister(Bundle mBundle, String userId, String appId,
                String packageName) throws RemoteException {
            // Unregistering only updates local state through pushManager; nothing is sent to the
            // server here.
            boolean result = pushManager.unregister(userId, appId, packageName);
            return result;
        }

        /**
         * 查询EMM平台是否已注册APP
         * 
         * @param userId
         *            EMM 用户userId
         * @param appId
         *            APP 应用ID
         * @param packageName
         *            APP 包名
         * @return 是否已注册
         */
        @Override
        public boolean queryRegister(Bundle mBundle, String userId,
                String appId, String packageName) throws RemoteException {
            boolean result = pushManager.hasRegister(userId, appId, packageName);
            return result;
        }

        @Override
        public void sendMessage(Bundle mBundle, String userId, String appId,
                String packageName, PushMessage msg) throws RemoteException {
            // Goes through sendMessageToServer, so a message sent while the socket is closed is
            // dropped without error.
            sendMessageToServer(msg);
        }

        @Override
        public boolean isChannelOpen(Bundle mBundle) throws RemoteException {
            // Reports false when no client exists yet as well as when it exists but is not
            // connected.
            return wsc != null ? wsc.isOpen() : false;
        }

    };

    /**
     * Creates the ping runnable only once; it sends a ping frame, logs, and re-posts itself every
     * PushManager.getHeartbeatInterval() milliseconds until onDestroy removes it.
     */
    private synchronized void loopSendPingMessage() {

        if (myHandler == null) {
            if (debugFlag) {
                Log.d(TAG, hashCode() + " loopSendPingMessage init myHandler");
            }
            myHandler = new Handler();
        }
        if (loopSendPingRunnable == null) {
            if (debugFlag) {
                Log.d(TAG, hashCode() + " loopSendPingMessage init loopSendPingRunnable");
            }
            loopSendPingRunnable = new Runnable() {

                @Override
                public void run() {

                    sendPingMessageToServer();
                    String currentDate = DateUtil
                            .formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
                    FileStorageManager.writeFileToDisk(currentDate
                            + " PushService sendPingMessageToServer...");
                    // Re-posting after the send keeps the loop running even when the socket is
                    // closed, since sendPingMessageToServer then just logs.
                    myHandler.postDelayed(this,
                            PushManager.getHeartbeatInterval());
                }
            };
            myHandler.postDelayed(loopSendPingRunnable, PushManager.getHeartbeatInterval());
        }
        else {
            if (debugFlag) {
                Log.d(TAG, hashCode() + "loopSendPingMessage loopSendPingRunnable is not null, skip init  ... ");
                String currentDate = DateUtil
                        .formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
                FileStorageManager.writeFileToDisk(currentDate
                        + " loopSendPingMessage loopSendPingRunnable is not null, skip init... ");
            }
        }
    }

    /**
     * Creates the check runnable only once; each tick refreshes the cache, flips switchFlag, then
     * either keeps the current client alive or builds one when wsc is null.
     */
    private synchronized void loopOpenSocketClient (Intent intent) {
        if (myHandler == null) {
            if (debugFlag) {
                Log.d(TAG, hashCode() + " loopOpenSocketClient init myHandler");
            }
            myHandler = new Handler();
        }
        if (loopChekRunnable == null) {
            if (debugFlag) {
                Log.d(TAG, hashCode() + " loopOpenSocketClient init loopChekRunnable");
            }
            loopChekRunnable = new Runnable() {
                @Override
                public void run() {

                    pushManager.refreshCacheRegList();
                    // Flipped before the reconnect decision, so tick one tries the inner URL, tick
                    // two the outer URL, and so on.
                    switchFlag = !switchFlag;
                    if (wsc != null) {
                        if (debugFlag) {
                            Log.d(TAG, PushService.this.hashCode()
                                    + " wsc is not null,  keepWebSocketClientAlive");
                        }
                        keepWebSocketClientAlive();
                    } else {
                        if (debugFlag) {
                            Log.d(TAG, PushService.this.hashCode() + "  initWebSocketClient");
                        }
                        // Reached when the last build failed and left wsc null; the new client is
                        // not connected until a later tick.
                        initWebSocketClient();
                    }

                    // Re-posted every loopChekTime (30 s) for as long as the service lives.
                    myHandler.postDelayed(this, loopChekTime);
                }
            };
            myHandler.postDelayed(loopChekRunnable, loopChekTime);
        }
        else {
            if (debugFlag) {
                Log.d(TAG, hashCode() + " loopChekRunnable is not null, loopOpenSocketClient skip init loopChekRunnable ... ");
            }
        }
    }

    /**
     * Expects wsc to be non-null, which the check loop ensures; a closed client triggers a
     * reconnect to the URL picked by switchFlag, an open one gets the registration sync and
     * liveness check.
     */
    protected void keepWebSocketClientAlive() {
        if (!wsc.isOpen()) {
            if (switchFlag) {
                String strUrl = pushManager.getPushServerInnerNetUrl();
                if (debugFlag) {
                    Log.d(TAG, hashCode()
                            + " try to connect WebSocket server with url: "
                            + strUrl);
                }
                openWebSocketClient(strUrl);
            }
            else {
                String strUrl = pushManager.getPushServerOuterNetUrl();
                if (debugFlag) {
                    Log.d(TAG, hashCode()
                            + " try to connect WebSocket server with url: "
                            + strUrl);
                }
                openWebSocketClient(strUrl);
            }
        }
        else {
            onLoopChekWscIsOpen();
        }
    }

    /**
     * Builds a new unconnected client for serverUrl with query parameters added and stores it in
     * wsc; the old client is not closed here.
     */
    private synchronized void initWebSocketClient(String serverUrl) {

        df = new Draft_17();
        String wsAddr = serverUrl;
        try {
            String strParamsAddr = addSSOParamsToUrl(wsAddr);
            // The fourth argument is the connect timeout in milliseconds, here loopChekTime, so a
            // connect gives up after 30 s, in step with the check loop.
            wsc = new WebSocketClient(new URI(strParamsAddr), df, null, loopChekTime) {

                @Override
                public void send(String text) throws NotYetConnectedException {
                    String currentDate = DateUtil
                            .formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
                    FileStorageManager.writeFileToDisk(currentDate
                            + " initWebSocketClient send ...");

                    try {
                        super.send(text);

                        if (debugFlag) {
                            Log.d(TAG, PushService.this.hashCode() + " send PushMessage : "
                                    + text);
                        }
                    } catch (Throwable e) {
                        if (debugFlag) {
                            Log.e(TAG, PushService.this.hashCode() + " send PushMessage error", e);
                        }
                    }
                }

                @Override
                public void onMessage(String message) {

                    if (debugFlag) {
                        Log.d(TAG, PushService.this.hashCode() + " get PushMessage: " + message);
                    }
                    // Any incoming text counts as a sign of life before it is parsed.
                    setLastHeartbeatAliveTime(System.currentTimeMillis());
                    onWSMessage(message);
                }

                @Override
                public void onOpen(ServerHandshake handshake) {

                    if (debugFlag) {
                        Log.d(TAG, PushService.this.hashCode()
                                + " You are connected to WebSocket server: "
                                + uriWithoutQuery(getURI()));
                    }
                    setLastHeartbeatAliveTime(System.currentTimeMillis());
                    String currentDate = DateUtil.formatDate(new Date(),
                            "yyyy-MM-dd HH:mm:ss");
                    FileStorageManager.writeFileToDisk(currentDate
                            + " You are connected to WebSocket server: ...");
                    onWSOpen(handshake);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    if (debugFlag) {
                        Log.d(TAG, PushService.this.hashCode()
                                + " You have been disconnected from: " + uriWithoutQuery(getURI())
                                + "; Code: " + code + " " + reason);
                    }
                    // A close also refreshes the stamp, so the liveness check will not flag the
                    // dead socket; the check loop's isOpen test handles reconnecting instead.
                    setLastHeartbeatAliveTime(System.currentTimeMillis());
                    String currentDate = DateUtil.formatDate(new Date(),
                            "yyyy-MM-dd HH:mm:ss");
                    FileStorageManager
                            .writeFileToDisk(currentDate
                                    + " You have been disconnected from: "
                                    + uriWithoutQuery(getURI()) + "; Code: " + code + " "
                                    + reason);
                    onWSClose(code, reason, remote);
                }

                @Override
                public void onError(Exception ex) {

                    if (debugFlag) {
                        Log.w(TAG,
                                PushService.this.hashCode() + " Exception occured ...\n", ex);
                    }
                    String currentDate = DateUtil.formatDate(new Date(),
                            "yyyy-MM-dd HH:mm:ss");
                    FileStorageManager
                            .writeFileToDisk(currentDate + " PushService.this.hashCode()"
                                    + " Exception occured ...\n" + ex);
                    // Errors do not touch the heartbeat time; they only reach the onWSError hook.
                    onWSError(ex);
                }

                @Override
                public void onWebsocketPing(WebSocket conn, Framedata f) {
                    Log.i(TAG, "onWebsocketPing from server");
                    // A server ping counts as a heartbeat; super answers it with a pong.
                    setLastHeartbeatAliveTime(System.currentTimeMillis());

                    String currentDate = DateUtil.formatDate(new Date(),
                            "yyyy-MM-dd HH:mm:ss");
                    FileStorageManager
                            .writeFileToDisk(currentDate
                                    + " onWebsocketPing from server");
                    super.onWebsocketPing(conn, f);
                }

                @Override
                public void onWebsocketPong(WebSocket conn, Framedata f) {
                    Log.i(TAG, "onWebsocketPong from server");
                    // Pongs answering the client's own pings are what keep the heartbeat fresh
                    // while no messages arrive.
                    setLastHeartbeatAliveTime(System.currentTimeMillis());

                    String currentDate = DateUtil.formatDate(new Date(),
                            "yyyy-MM-dd HH:mm:ss");
                    FileStorageManager
                            .writeFileToDisk(currentDate
                                    + " onWebsocketPong from server");
                    super.onWebsocketPong(conn, f);
                }

            };

        } catch (Exception ex) {
            // Any failure while building the URL, the URI or the client lands here and leaves wsc
            // as it was before the call.
            if (debugFlag) {
                Log.w(TAG, hashCode() + " WebSocketClient error", ex);
            }
        }
    }

    /**
     * Sends a ping frame only on an open socket; the reply is seen in onWebsocketPong, which
     * stamps the heartbeat.
     */
    public void sendPingMessageToServer() {
        if(wsc != null && wsc.isOpen()) {
            try {
                Log.i(TAG, "sendPingMessageToServer...");

                // After the two puts, limit 7 and rewind, the frame payload is the first seven
                // bytes of the ten-byte buffer.
                ByteBuffer bbuf = ByteBuffer.allocate(10);
                int capacity = bbuf.capacity();
                bbuf.put((byte) 0xff);
                bbuf.position(5);
                bbuf.put((byte) 0xff);
                int postion = bbuf.position();
                int rem = bbuf.remaining();
                bbuf.limit(7);
                bbuf.rewind();
                FramedataImpl1 resp = new PingFrame();
                resp.setFin(true);
                resp.setPayload(bbuf);
                wsc.sendFrame(resp);

            } catch (Exception e) {
                if (debugFlag) {
                    Log.e(TAG, "sendPingMessageToServer error", e);
                }
            }
        }
        else {
            if (debugFlag) {
                Log.i(TAG, "sendPingMessageToServer fail(wsc is close)");
            }
        }
    }

    /**
     * Serializes the message to JSON and sends it as one text frame.
     */
    public void sendMessageToServer(PushMessage msg) {
        sendMessageToServer(JsonUtil.toJson(msg));
    }

    public void sendMessageToServer(String text) {

        String currentDate = DateUtil.formatDate(new Date(),
                "yyyy-MM-dd HH:mm:ss");
        FileStorageManager.writeFileToDisk(currentDate
                + " send message to server: ...");

        try {
            // With no client or a closed one, the text is dropped with no retry; callers that need
            // delivery, such as the registration sync, are re-run by the check loop or on open.
            if (wsc != null && wsc.isOpen()) {
                wsc.send(text);
                if (debugFlag) {
                    Log.d(TAG, hashCode() + " sendMessageToServer finish");
                }
            }
        } catch (Throwable e) {
            if (debugFlag) {
                Log.e(TAG, hashCode() + " send sendMessageToServer error", e);
            }
        }
    }

    /**
     * Runs on each check tick while the socket is open: re-sends unsynced registrations, then
     * closes the socket if the heartbeat is stale so the next tick reconnects.
     */
    protected void onLoopChekWscIsOpen() {
        Log.d(TAG, "onLoopChekWscIsOpen ...");
        syncAppRegData();

        boolean isAlive = checkAliveByLastHeartbeatAliveTime();
        if(!isAlive) {
            Log.d(TAG, "onLoopChekWscIsOpen , isAlive = false, close wsc...");
            if(wsc != null) {
                // close does not null wsc, so the next tick sees a closed client and goes through
                // openWebSocketClient.
                wsc.close();
            }
        }

    }

    /**
     * Sends every registration not yet confirmed by the server as one RegisterMsgService message;
     * entries stay unsynced until a RegMsgSerFeedback reply is handled by pushManager, so they are
     * re-sent on each open and each check tick.
     */
    private void syncAppRegData() {
        ArrayList<PushAppReg> lstResult = pushManager.readUnSyncAppRegData();
        if (StringUtil.isNotEmptyObj(lstResult)) {
            if (debugFlag) {
                Log.d(TAG, hashCode() + " UnSyncAppRegData is "
                        + JsonUtil.toJson(lstResult));
            }

            RegAppContent objRegAppContent = new RegAppContent();
            objRegAppContent.setRegAPPList(lstResult);

            MessageHeader objMessageHeader = new MessageHeader();
            // ISFB "1" on the outgoing request; the feedback path below writes "0" into the header
            // it returns.
            objMessageHeader.setISFB("1");

            String udid = DeviceUtil.getUDID(this);
            objMessageHeader.setDID(udid);

            MessageData objMessageData = new MessageData();
            // The registration list travels as a JSON string inside MCT, not as a nested object.
            objMessageData.setMCT(JsonUtil.toJson(objRegAppContent));

            PushMessage objMessage = new PushMessage();
            objMessage.setCNM("RegisterMsgService");
            objMessage.setData(objMessageData);
            objMessage.setMsgHeader(objMessageHeader);
            sendMessageToServer(objMessage);
        }
        else {
            if (debugFlag) {
                Log.i(TAG, hashCode()
                        + " UnSyncAppRegData is empty, skip syncAppRegData");
            }
        }

    }

    /**
     * Parses the text as a PushMessage and dispatches on CNM: PushMsg goes to delivery,
     * RegMsgSerFeedback to pushManager; any other command name, or text that does not parse, is
     * only logged.
     */
    protected void onWSMessage(String message) {

        Log.w(TAG, message);
        PushMessage objMessage = JsonUtil.fromJson(message, PushMessage.class);
        if (objMessage == null) {
            Log.w(TAG, hashCode() + " onWSMessage objMessage is null");
            String currentDate = DateUtil.formatDate(new Date(),
                    "yyyy-MM-dd HH:mm:ss");
            FileStorageManager.writeFileToDisk(currentDate
                    + "  onWSMessage objMessage is null...");
            return;
        }

        String commandName = objMessage.getCNM();

        if ("PushMsg".equals(commandName)) {
            Log.i(TAG, "客户端APP收到消息...");
            String currentDate = DateUtil.formatDate(new Date(),
                    "yyyy-MM-dd HH:mm:ss");
            FileStorageManager.writeFileToDisk(currentDate
                    + " accept message = " + message);
            onWSMessage(objMessage);
        }
        else if ("RegMsgSerFeedback".equals(commandName)) { //注册APP反馈消息的 CommandName
            Log.i(TAG, "客户端注册APP消息到服务端,服务端反馈消息的CommandName...");
            String currentDate = DateUtil
                    .formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
            FileStorageManager.writeFileToDisk(currentDate
                    + " accept register message = " + message);
            pushManager.onRegAppFromServerFeedback(objMessage);
        }

    }

    /**
     * 接收到消息
     */
    protected void onWSMessage(PushMessage msg) {

        if (msg == null) {
            if (debugFlag) {
                Log.w(TAG, hashCode() + " onWSMessage msg is null");
            }
            return;
        }

        // 收到消息后，若该用户的APP注册尚未与服务端同步，则更新本地注册状态
        List<PushAppReg> lstCache = PushManager.getInstance(this).readAppRegData();
        if (StringUtil.isNotEmptyObj(lstCache)) {
            for (PushAppReg upItem : lstCache) {
                if(upItem.getUserId().equals(msg.getMsgUserId())) {
                    if(upItem.hasSyncWithServer()) {
                        Log.i(TAG , "appid hasSyncWithServer,,,");
                        break;
                    }
                    else {
                        List<RegAppFeedbackContent.RegAppItem> lstItem = new ArrayList<RegAppFeedbackContent.RegAppItem>();
                        RegAppFeedbackContent.RegAppItem regAppItem = (new RegAppFeedbackContent()).new RegAppItem();
                        regAppItem.setAPPID(msg.getTargetAppId());
                        regAppItem.setUID(msg.getMsgUserId());
                        lstItem.add(regAppItem);

                        PushManager.getInstance(this).updateRegAppsStatus(lstItem);
                        Log.i(TAG , "appid register msg succ,update local appid statu,, appid = " + regAppItem.getAPPID() + " uid = " + regAppItem.getUID());
                        break;
                    }
                }
            }
        }

        // The check result decides delivery and supplies the target app plus the RC and RM codes
        // used in the feedback.
        CheckPushMessageResult check = pushManager.checkPushMessage(msg);

        if (check.isCheckSuccess()) {
            sendBroadcastToTargetApp(msg, check);
            // On success the message is broadcast first and feedback is sent only if the message
            // asks for it; on failure nothing is broadcast.
            onWSMessageSuccessFeedBack(msg, check);
        }
        else {
            onWSMessageErrorFeedBack(msg, check);
        }
    }

    private void sendBroadcastToTargetApp(PushMessage msg,
            CheckPushMessageResult check) {
        /**
         * 调用系统广播机制标准接口，指定App包名
         */
        Intent it = new Intent(PushService.ACTION_MESSAGE);
        // Restricting the intent to the target app's package means only that app can receive the
        // message.
        it.setPackage(check.getTargetApp().getPackageName());
        /**
         * 32 即 FLAG_INCLUDE_STOPPED_PACKAGES，
         * 添加这个参数的目的是让APP在没有启动状态下依然可以接收消息
         */

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            it.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        } else {
            it.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        it.putExtra(PUSH_MESSAGE_DATA_KEY, msg);
        // The category must match the push environment the receiving app registered its filter
        // for.
        it.addCategory(pushManager.getPushEnv());
        sendBroadcast(it);

    }

    private void onWSMessageSuccessFeedBack(PushMessage msg,
            CheckPushMessageResult check) {
        if (debugFlag) {
            Log.d(TAG, hashCode() + " onWSMessageSuccessFeedBack");
        }

        if (msg.needFeedBack()) {
            onWSMessageFeedBack(msg, check);
        }
        else {
            if (debugFlag) {
                Log.d(TAG, hashCode() + " needFeedBack = false, skip");
            }
        }

    }

    /**
     * Also goes through onWSMessageFeedBack, which re-checks needFeedBack, so error feedback too
     * is sent only when the message asks for it.
     */
    private void onWSMessageErrorFeedBack(PushMessage msg,
            CheckPushMessageResult check) {
        if (debugFlag) {
            Log.d(TAG, hashCode() + " onWSMessageErrorFeedBack");
        }

        onWSMessageFeedBack(msg, check);

    }

    /**
     * Builds a MsgFeedback reply that echoes the original MCT and carries the check's code and
     * text; messages without data get no reply.
     */
    private void onWSMessageFeedBack(PushMessage msg,
            CheckPushMessageResult check) {
        if (msg.needFeedBack()) {
            if (msg.getData() == null) {
                if (debugFlag) {
                    Log.d(TAG, hashCode() + " msg.getData() is null, skip");
                }
                return;
            }

            MessageHeader objHeader = msg.getMsgHeader();
            if (objHeader != null) {
                // Mutates the incoming message's header in place and reuses that same object as
                // the reply header, so the reply keeps all other header fields.
                objHeader.setISFB("0");
            }

            MessageCode objMessageCode = new MessageCode();
            objMessageCode.setCC(check.getRC());
            objMessageCode.setCM(check.getRM());

            MessageData objMessageData = new MessageData();
            objMessageData.setMCT(msg.getData().getMCT());

            PushMessage objMessage = new PushMessage();
            objMessage.setCNM("MsgFeedback");
            objMessage.setData(objMessageData);
            objMessage.setCode(objMessageCode);
            objMessage.setMsgHeader(msg.getMsgHeader());
            sendMessageToServer(objMessage);

        }
        else {
            if (debugFlag) {
                Log.d(TAG, hashCode() + " needFeedBack = false, skip");
            }
        }
    }

    /**
     * 监听连接服务器开启事件
     */
    protected void onWSOpen(ServerHandshake handshake) {
        // Every successful connect pushes pending registrations right away instead of waiting for
        // the next check tick.
        syncAppRegData();
    }

    /**
     * 监听断开连接服务器事件
     */
    protected void onWSClose(int code, String reason, boolean remote) {

    }

    /**
     * 监听异常事件
     */
    protected void onWSError(Exception ex) {

    }

    /**
     * Uses the default server URL; only reconnects from keepWebSocketClientAlive use the inner or
     * outer URLs.
     */
    private synchronized void initWebSocketClient() {
        initWebSocketClient(pushManager.getPushServerUrl());
    }

    /**
     * Closes without clearing wsc, so isChannelOpen reports false and the check loop later
     * reconnects.
     */
    protected void closeWebSocketClient() {
        Log.i(TAG, hashCode() + " WebSocketClient onDestroy...");
        if (wsc != null) {
            wsc.close();
        }
    }

    protected void openWebSocketClient() {
        openWebSocketClient(pushManager.getPushServerUrl());
    }

    /**
     * Connects only when SSO auth data has been saved; without it nothing happens and the next
     * check tick tries again.
     */
    protected void openWebSocketClient(String serverUrl) {
        configSSOAuthConfig();
        SSOAuthDataFileManager objSsoAuthDataFileManager = new SSOAuthDataFileManager(
                this);
        SSOAuthResultData objSSOAuthResultData = objSsoAuthDataFileManager
                .readAuthDataFromFile();

        if (objSSOAuthResultData == null) {
            Log.i(TAG, hashCode()
                    + " need  SSO  before openWebSocketClient...");
            String currentDate = DateUtil.formatDate(new Date(),
                    "yyyy-MM-dd HH:mm:ss");
            FileStorageManager.writeFileToDisk(currentDate
                    + " need  SSO  before openWebSocketClient...");
        } else {
            // Expects wsc to be non-null; a closed client cannot be reconnected, so it is closed,
            // dropped and rebuilt with the current SSO parameters.
            if (!wsc.isOpen()) {
                try {
                    Log.w(TAG, "openWebSocketClient, pre close");
                    wsc.close();
                    wsc = null;
                }
                catch (Exception e) {
                    Log.w(TAG, "openWebSocketClient, pre close error");
                }
                Log.i(TAG, hashCode()
                        + " WebSocketClient try to connect to server ...");
                String currentDate = DateUtil.formatDate(new Date(),
                        "yyyy-MM-dd HH:mm:ss");
                FileStorageManager
                        .writeFileToDisk(currentDate
                                + " WebSocketClient try to connect to server ...");
                Log.i(TAG, serverUrl);
                // The new client's URL is rebuilt from the auth file, so a refreshed token takes
                // effect on every reconnect.
                initWebSocketClient(serverUrl);
                if (wsc != null) {
                    // connect returns at once and runs the handshake on the library's own thread;
                    // the result arrives through onOpen or onError.
                    wsc.connect();
                }
            } else {
                Log.i(TAG, hashCode()
                        + " WebSocketClient is already connected");
            }
        }
    }

    protected void reOpenWebSocketClient() {
        reOpenWebSocketClient(pushManager.getPushServerUrl());
    }

    /**
     * The client built by initWebSocketClient is never open, so openWebSocketClient discards it
     * and builds another before connecting.
     */
    protected void reOpenWebSocketClient(String serverUrl) {
        closeWebSocketClient();
        initWebSocketClient(serverUrl);
        openWebSocketClient(serverUrl);
    }

    /**
     * Appends LangId, DT, APPID and DID, then UID and STK only when auth data exists; for a base
     * URL with no query the first key gets '?' and the rest '&', e.g.
     * "...?LangId=...&DT=2&APPID=...".
     */
    private String addSSOParamsToUrl(String strAppAccUrl) {
        StringBuffer sbfUrl = new StringBuffer();
        sbfUrl.append(strAppAccUrl);

        StringBuffer sbfParam = new StringBuffer();
        String strLocale = LocaleUtil.getLocaleID();
        addParams(sbfUrl, sbfParam, "LangId", strLocale);

        addParams(sbfUrl, sbfParam, "DT", "2");

        addParams(sbfUrl, sbfParam, "APPID", pushManager.getPushMasterAppId());

        String udid = DeviceUtil.getUDID(this);
        addParams(sbfUrl, sbfParam, "DID", udid);

        configSSOAuthConfig();
        SSOAuthDataFileManager objSsoAuthDataFileManager = new SSOAuthDataFileManager(
                this);
        SSOAuthResultData objSSOAuthResultData = objSsoAuthDataFileManager
                .readAuthDataFromFile();
        if (objSSOAuthResultData != null) {
            addParams(sbfUrl, sbfParam, "UID",
                    objSSOAuthResultData.getUserId());
            addParams(sbfUrl, sbfParam, "STK", objSSOAuthResultData.getToken());
        }

        sbfUrl.append(sbfParam.toString());
        return sbfUrl.toString();
    }

    private static String uriWithoutQuery(URI uri) {
        String s = String.valueOf(uri);
        int idx = s.indexOf('?');
        return idx < 0 ? s : s.substring(0, idx);
    }

    /**
     * Must run before SSOAuthDataFileManager reads the auth file; the flag limits it to once per
     * instance.
     */
    private void configSSOAuthConfig() {
        if (!ssoConfigFlag) {
            ResourceUtil resourceUtil = new ResourceUtil(this);
            SSOAuthConfig.config(this, resourceUtil);
            ssoConfigFlag = true;
        }
    }

    private void addParams(StringBuffer urlSbf, StringBuffer paramSbf,
            String key, String value) {
        if (debugFlag) {
            // 令牌不写入日志
            Log.d(TAG, hashCode() + " addParams key: " + key + " value: "
                    + ("STK".equals(key) ? "***" : value));
        }
        // Both buffers are searched because the URL may already hold a query; then even the first
        // added key starts with '&'.
        if (urlSbf.toString().contains("?") || paramSbf.toString().contains("?")) {
            paramSbf.append("&");
        } else {
            paramSbf.append("?");
        }
        paramSbf.append(key);
        paramSbf.append("=");
        String strEncodeParamsValue;
        try {
            strEncodeParamsValue = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            if (debugFlag) {
                Log.w(TAG, hashCode() + " encode error", e);
            }
            // Fallback encoding with the platform default charset.
            strEncodeParamsValue = URLEncoder.encode(value);
        }
        paramSbf.append(strEncodeParamsValue);
    }

    /**
     * Takes the lock only once; a second call while it is held does nothing.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) this
                        .getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK
                                | PowerManager.ON_AFTER_RELEASE,
                        "PostLocationService");
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        } catch (Exception e) {
            if (debugFlag) {
                Log.e(TAG, hashCode() + " acquireWakeLock error", e);
            }
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            if (debugFlag) {
                Log.e(TAG, hashCode() + " releaseWakeLock error", e);
            }
        }
    }

    /**
     * Schedules a broadcast with the START action and push-environment category every 30 s, waking
     * the device, with the first one 30 s from now.
     */
    private void initAlarmManagerTask() {
        try {
            AlarmManager mAlarmManager = (AlarmManager) this
                    .getSystemService(Context.ALARM_SERVICE);
            Intent startServiceIntent = new Intent(
                    "cn.com.talletia.emm.push.receiver.action.START");
            startServiceIntent.addCategory(pushManager.getPushEnv());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                startServiceIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            } else {
                startServiceIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }

            // Request code 0 with the same action and category lets stopAlarmManagerTask rebuild
            // an equal PendingIntent and cancel this alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                    startServiceIntent, 0);
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + loopChekTime, loopChekTime,
                    pendingIntent);
        } catch (Exception e) {
            if (debugFlag) {
                Log.e(TAG, hashCode() + " initAlarmManagerTask error", e);
            }
        }
    }

    /**
     * Builds a PendingIntent equal to the one initAlarmManagerTask scheduled, so cancel removes
     * that repeating alarm.
     */
    private void stopAlarmManagerTask() {
        try {
            AlarmManager mAlarmManager = (AlarmManager) this
                    .getSystemService(Context.ALARM_SERVICE);
            Intent startServiceIntent = new Intent(
                    "cn.com.talletia.emm.push.receiver.action.START");
            startServiceIntent.addCategory(pushManager.getPushEnv());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                startServiceIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            } else {
                startServiceIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }

            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                    startServiceIntent, 0);
            mAlarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            if (debugFlag) {
                Log.e(TAG, hashCode() + " stopAlarmManagerTask error", e);
            }
        }
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    /**
     * Synchronized on this instance while the field is static, so the lock only orders calls made
     * on the same service object.
     */
    public synchronized long readLastHeartbeatAliveTime() {
        return PushService.lastHeartbeatAliveTime;
    }

    public synchronized void setLastHeartbeatAliveTime(long time) {
        Log.i(TAG, "setLastHeartbeatAliveTime : " + time);
        PushService.lastHeartbeatAliveTime = time;
    }

    /**
     * Alive means the last stamp is at most the heartbeat interval plus 10 s old; e.g. with an
     * interval of 60000 and a stamp 75 s old, 75000 - 10000 = 65000 > 60000, so not alive.
     */
    public synchronized boolean checkAliveByLastHeartbeatAliveTime() {
        boolean alive = false;
        long lastHeart = readLastHeartbeatAliveTime();
        long curr = System.currentTimeMillis();
        long interval = curr - lastHeart - 10*1000;
        Log.i(TAG, "interval: " + interval);
        if (interval > PushManager.getHeartbeatInterval()) {
            alive = false;
            Log.i(TAG, "checkAliveByLastHeartbeatAliveTime is alive: " + alive);
        } else {
            alive = true;
            Log.i(TAG, "checkAliveByLastHeartbeatAliveTime is alive: " + alive);
        }
        return alive;
    }
}
