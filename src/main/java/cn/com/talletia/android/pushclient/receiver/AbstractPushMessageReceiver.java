/*
 * Base receiver that takes a PushMessage from a broadcast and sends it down one of two paths. If
 * the message data holds a notify part, it goes to the notification path; otherwise it goes to the
 * background-content hooks. The notification path, showNotify, runs subclass hooks in a fixed
 * order: target intent, intent flags, Notification object, PendingIntent, content info, and
 * finally NotificationManager.notify. The PendingIntent request code and the notification id are
 * derived the same way from the message's hash code.
 */
package cn.com.talletia.android.pushclient.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.pushclient.model.MessageData;
import cn.com.talletia.android.pushclient.model.MessageNotify;
import cn.com.talletia.android.pushclient.model.PushMessage;

/**
 * 抽象推送消息接收器
 * 
 */
public abstract class AbstractPushMessageReceiver extends BroadcastReceiver {
    private static final String TAG = AbstractPushMessageReceiver.class.getSimpleName();

    /**
     * Action string for this receiver; onReceive never compares against it, so any intent carrying
     * the extra is handled.
     */
    public static final String ACTION = "cn.com.talletia.emm.push.service.action.MESSAGE";

    /**
     * 通知请求码基数
     */
    private int mRequestCode = 0;

    protected boolean debugFlag = true;

    @Override
    public void onReceive(Context context, Intent intent) {

        String strAction = intent.getAction();
        Log.d(TAG, "onReceive action " + strAction);
        Log.d(TAG, "onReceive action categories" + JsonUtil.toJson(intent.getCategories()));

        // Reads the message under the key "PushMessage", the same key showNotify later puts on the
        // target intent, so the opened activity receives the same message.
        PushMessage objPushMessage = intent.getParcelableExtra("PushMessage");

        // A broadcast without the extra stops here and no hook is called.
        if (objPushMessage == null) {
            Log.d(TAG, "onReceive PushMessage = null ");
            return;
        }

        onMessage(context, objPushMessage);

    }

    /*
     * 消息后台处理方法
     */
    protected void onMessage(Context context, PushMessage message) {
        Log.d(TAG, "onMessage: " + JsonUtil.toJson(message));

        String mct = null;
        MessageNotify mn = null;

        // 获取消息数据
        MessageData data = message.getData();

        // With no data, both mct and mn stay null, so the background hooks are called with a null
        // mct.
        if (data != null) {
            mct = data.getMCT();
            mn = data.getNCT();
        }

        // The two paths exclude each other: a message with a notify part never reaches
        // onMessageContentInBackground.
        if (mn != null) {
            // 有通知，先做通知处理
            onMessageNotify(context, message, mn);

        } else {
            // Pre, main and After run in this order on the receiver's thread; Pre and After are
            // empty here and exist for subclasses to override.
            onMessageContentInBackgroundPre(context, message, mct);
            onMessageContentInBackground(context, message, mct);
            onMessageContentInBackgroundAfter(context, message, mct);

        }
    }

    /**
     * 处理消息的后台内容前方法
     * 
     * @param context
     * @param message
     * @param mct
     */
    protected void onMessageContentInBackgroundPre(Context context, PushMessage message, String mct) {

    }

    /**
     * 处理消息的后台内容后方法
     * 
     * @param context
     * @param message
     * @param mct
     */
    protected void onMessageContentInBackgroundAfter(Context context, PushMessage message, String mct) {

    }

    /**
     * 处理消息的后台内容
     * 
     * @param context
     * @param message
     * @param mct
     */
    protected abstract void onMessageContentInBackground(Context context, PushMessage message, String mct);

    /**
     * 处理消息的通知
     * 
     * @param context
     * @param message
     * @param mn
     */
    protected void onMessageNotify(Context context, PushMessage message, MessageNotify mn) {
        // Default notify handling only shows the notification; subclasses may override to do more
        // or to skip it.
        showNotify(context, message, mn);
    }

    /*
     * 通知显示方法
     */
    protected synchronized void showNotify(Context con, PushMessage objPushMessage, MessageNotify mn) {
        // Synchronized on the receiver instance, so two calls on the same object cannot interleave
        // the build steps.
        Log.d(TAG, "showNotify");

        // onMessage never passes null here, but the method is protected and can be called
        // directly, so the guard stays.
        if (mn == null) {
            Log.i(TAG, "showNotify MessageNotify is null, skip");
            return;
        }

        // 创建目标意图

        Intent resultIntent = onNotifyCreateTargetIntent(con, objPushMessage, mn);
        // A subclass can return null to suppress the notification; nothing is built or shown then.
        if (resultIntent == null) {
            Log.w(TAG, "Target Intent is null, please implements generateTargetIntent method");
            return;
        }

        // The extra must be set before the PendingIntent is created, because
        // PendingIntent.getActivity captures the intent as it is at that moment.
        resultIntent.putExtra("PushMessage", objPushMessage);

        onNotifyCreateTargetIntentFlags(con, objPushMessage, mn, resultIntent);

        // 创建通知
        Notification notice = onNotifyCreateNotification(con, objPushMessage, mn);

        // 创建通知PendingIntent
        PendingIntent resultPendingIntent =
                onNotifyCreateNotificationPendingIntent(con, objPushMessage, mn, resultIntent);

        // 创建通知内容
        onNotifyCreateLatestEventInfo(con, objPushMessage, mn, notice, resultPendingIntent);

        // 开启通知
        startNotify(con, objPushMessage, mn, notice);

    }

    /**
     * 创建通知目标意图标识
     * 
     * @param con
     * @param objPushMessage
     * @param mn
     * @param resultIntent
     */
    protected void onNotifyCreateTargetIntentFlags(Context con, PushMessage objPushMessage, MessageNotify mn,
            Intent resultIntent) {

        // 设置意图标识
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    }

    /**
     * 创建新的通知
     * 
     * @param con
     * @param pushMessage
     * @param mn
     * @return
     */
    @SuppressWarnings("deprecation")
    protected Notification onNotifyCreateNotification(Context con, PushMessage pushMessage, MessageNotify mn) {
        // Fields are set directly on a bare Notification, and the icon, ticker and defaults each
        // come from an overridable hook.
        Notification notice = new Notification();
        notice.icon = onNotifyCreateIconResId(con, pushMessage, mn);
        notice.tickerText = onNotifyCreateTickerText(con, pushMessage, mn);
        notice.defaults = onCreateNotifyDefault(con, pushMessage, mn);
        // ORed in so that flags already present are kept; auto-cancel removes the notification
        // once the user taps it.
        notice.flags |= Notification.FLAG_AUTO_CANCEL;

        return notice;
    }

    /**
     * 获取notify的default属性
     * 
     * @param con
     * @param objPushMessage
     * @param mn
     * @return
     */
    protected int onCreateNotifyDefault(Context con, PushMessage objPushMessage, MessageNotify mn) {
        // Only sound by default, with no vibration or lights; override to change this.
        return Notification.DEFAULT_SOUND;
    }

    /**
     * 获取通知的PendingIntent
     * 
     * @param con
     * @param objPushMessage
     * @param mn
     * @param resultIntent
     * @return
     */
    protected PendingIntent onNotifyCreateNotificationPendingIntent(Context con, PushMessage objPushMessage,
            MessageNotify mn, Intent resultIntent) {

        // 每条消息使用不同的requestCode
        int requestCode = mRequestCode + objPushMessage.hashCode();
        // For example, with mRequestCode 0 and a message hash of 12345, the request code is 12345.
        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new extras instead
        // of keeping the old ones.
        PendingIntent objPendingIntent = PendingIntent.getActivity(con, requestCode, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return objPendingIntent;
    }

    /**
     * 创建通知内容
     * 
     * @param con
     * @param pushMessage
     * @param mn
     * @param notice
     * @param resultPendingIntent
     */
    @SuppressWarnings("deprecation")
    protected void onNotifyCreateLatestEventInfo(Context con, PushMessage pushMessage, MessageNotify mn,
            Notification notice, PendingIntent resultPendingIntent) {
        // The ticker hook is called a second time here and used as the title, so its
        // implementation runs twice per notification.
        String strTickerText = onNotifyCreateTickerText(con, pushMessage, mn);

        String strAlert = mn.getAlert();
        // The alert text becomes the body, and tapping the notification fires the PendingIntent.
        notice.setLatestEventInfo(con, strTickerText, strAlert, resultPendingIntent);
    }

    /**
     * 启动通知
     * 
     * @param con
     * @param objPushMessage
     * @param mn
     * @param notice
     */
    protected void startNotify(Context con, PushMessage objPushMessage, MessageNotify mn, Notification notice) {
        NotificationManager manager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);

        // 显示通知
        int id = mRequestCode + objPushMessage.hashCode();
        // The tag is the message id and the numeric id is computed like the request code; a later
        // notify with the same tag and id replaces the one already shown.
        manager.notify(objPushMessage.getMsgId(), id, notice);
    }

    /**
     * 创建目标意图
     * 
     * @param con
     * @param pushMessage
     * @param mn
     * @return
     */
    protected abstract Intent onNotifyCreateTargetIntent(Context con, PushMessage pushMessage, MessageNotify mn);

    /**
     * 设置图标
     * 
     * @param con
     * @param pushMessage
     * @param mn
     * @return 图标id
     */
    protected abstract int onNotifyCreateIconResId(Context con, PushMessage pushMessage, MessageNotify mn);

    /**
     * 创建通知标题文字
     * 
     * @param con
     * @param pushMessage
     * @param mn
     * @return
     */
    protected abstract String onNotifyCreateTickerText(Context con, PushMessage pushMessage, MessageNotify mn);

}
