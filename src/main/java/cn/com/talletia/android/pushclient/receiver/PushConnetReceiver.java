/*
 * Receiver that turns its own start, stop and restart actions and a set of system broadcasts into
 * PushManager service calls. Each receipt is logged and, with a timestamp, appended to disk
 * through FileStorageManager before any branch runs. Stop is the only branch that ends without
 * starting the service. Restart stops and then starts, and package removal first clears
 * uninstalled registered apps and then starts. Any other action, including a null one, also starts
 * the service.
 */
package cn.com.talletia.android.pushclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.com.talletia.android.common.util.DateUtil;
import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.filestorage.FileStorageManager;
import cn.com.talletia.android.pushclient.PushManager;

import java.util.Date;

/**
 * 推送服务连接广播接收器
 */
public class PushConnetReceiver extends BroadcastReceiver {

    private static final String TAG = PushConnetReceiver.class.getSimpleName();

    /**
     * Receiver's own actions, sent to explicitly stop, start or restart the service.
     */
    public static final String ACTION_START = "cn.com.talletia.emm.push.receiver.action.START";
    public static final String ACTION_STOP = "cn.com.talletia.emm.push.receiver.action.STOP";
    public static final String ACTION_RESTART = "cn.com.talletia.emm.push.receiver.action.RESTART";
    /**
     * 应用安装与卸载监听系统广播
     */
    public static final String ACTION_APP_REMOVED = "android.intent.action.PACKAGE_REMOVED";

    /**
     * 系统启动完成后会接收到这个动作
     */
    public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    /**
     * 网络发生变化时会触发广播
     */
    public static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * 在设备上插入存储介质后会接收到这个动作
     */
    public static final String ACTION_MEDIA_MOUNTED = "android.intent.action.MEDIA_MOUNTED";

    /**
     * 解锁后会触发广播
     */
    public static final String ACTION_USER_PRESENT = "android.intent.action.USER_PRESENT";

    /**
     * 充电器连接上会触发广播
     */
    public static final String ACTION_POWER_CONNECTED = "android.intent.action.ACTION_POWER_CONNECTED";

    /**
     * 充电器拔出会触发广播
     */
    public static final String ACTION_POWER_DISCONNECTED = "android.intent.action.ACTION_POWER_DISCONNECTED";

    /**
     * The receiver keeps no state; each branch gets PushManager afresh through getInstance.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String strAction = intent.getAction();
        Log.d(TAG, "onReceive action " + strAction);
        Log.d(TAG, "onReceive action categories" + JsonUtil.toJson(intent.getCategories()));

        // The receipt line is written for every action, including unknown ones, so the file keeps
        // a record even when no branch matches.
        String currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        FileStorageManager.writeFileToDisk(currentDate + " onReceive action " + strAction + " "
                + JsonUtil.toJson(intent.getCategories()));

        // The constant sits on the left of equals, so a null action fails every check without
        // throwing and ends in the final else.
        if (ACTION_START.equals(strAction)) {
            Log.d(TAG, "startPushService on action " + strAction);

            // The date is recomputed so the branch's line carries its own time, not the receipt
            // time.
            currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
            FileStorageManager
                    .writeFileToDisk(currentDate + " startPushService on action " + ACTION_START);

            startPushService(context);
        } else if (ACTION_STOP.equals(strAction)) {
            Log.d(TAG, "stopPushService on action " + strAction);

            currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
            FileStorageManager.writeFileToDisk(currentDate + " stopPushService on action " + strAction);

            stopPushService(context);
        } else if (ACTION_RESTART.equals(strAction)) {
            Log.d(TAG, "restartPushService on action " + strAction);

            currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
            FileStorageManager.writeFileToDisk(currentDate + " restartPushService on action " + strAction);

            restartPushService(context);
        } else if (ACTION_BOOT_COMPLETED.equals(strAction) || ACTION_CONNECTIVITY_CHANGE.equals(strAction)
                || ACTION_MEDIA_MOUNTED.equals(strAction) || ACTION_USER_PRESENT.equals(strAction)
                || ACTION_POWER_CONNECTED.equals(strAction) || ACTION_POWER_DISCONNECTED.equals(strAction)) {
            // 系统广播触发启动
            Log.d(TAG, "startPushService on action " + strAction);

            // Boot, connectivity, media, unlock and power events are only used as triggers to
            // start the service; no data is read from the intent.
            currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
            FileStorageManager.writeFileToDisk(currentDate + " startPushService on action " + strAction);

            startPushService(context);
        } else if (ACTION_APP_REMOVED.equals(strAction)) {

            // 清理已卸载的注册应用
            Log.d(TAG, "clear uninstalled reg app on action " + strAction);
            // Clearing runs before the start call in this branch.
            PushManager.getInstance(context).clearUninstalledRegApps(context);

            Log.d(TAG, "startPushService on action " + strAction);

            currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
            FileStorageManager.writeFileToDisk(currentDate + " startPushService on action " + strAction);

            startPushService(context);
        } else {
            // Unmatched actions still start the service but, unlike the other branches, write no
            // extra line to the file.
            Log.d(TAG, "startPushService on action " + strAction);
            startPushService(context);
        }

    }

    /**
     * 重启推送服务
     * 
     * @param context
     */
    private void restartPushService(Context context) {
        Log.d(TAG, "restartPushService");

        String currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        FileStorageManager.writeFileToDisk(currentDate + " restartPushService");

        // Stop always runs before start, and each call fetches PushManager again.
        stopPushService(context);
        startPushService(context);
    }

    /**
     * 启动推送服务
     * 
     * @param context
     */
    private void startPushService(Context context) {
        Log.d(TAG, "startPushService");

        // The context is passed to getInstance on every call rather than stored in the receiver.
        PushManager pushManager = PushManager.getInstance(context);
        pushManager.startPushService();
    }

    /**
     * 停止推送服务
     * 
     * @param context
     */
    private void stopPushService(Context context) {
        Log.d(TAG, "stopPushService");

        PushManager pushManager = PushManager.getInstance(context);
        pushManager.stopPushService();
    }

}
