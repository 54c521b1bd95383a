/*
 * Base class for dialogs that inflates a layout by resource name and fills a title, a message with
 * an optional error code, and one or two buttons. Every init method after initContentView looks
 * its views up inside contentView. initContentView must therefore run first, either directly or
 * through initInfoDialogView or initConfirmCancelDialog, which call it first. All buttons share
 * one click listener and are told apart by the integer tag each receives, one of the TAG_
 * constants. show and dismiss register and unregister the dialog with ZteEventBus, and further
 * methods size and position the window.
 */
package cn.com.talletia.android.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.eventbus.ZteEventBus;
import cn.com.talletia.android.resource.inflater.BaseLayoutInflater;
import cn.com.talletia.android.resource.util.ResourceUtil;

import java.lang.ref.WeakReference;

/**
 * @ClassName: CustomDialog
 * @Function: 自定义对话框基类
 */
public class CustomDialog extends Dialog {

    private static final String TAG = CustomDialog.class.getSimpleName();
    /**
     * These values are stored as button view tags, so one shared listener can tell buttons apart
     * by the clicked view's tag. TAG_CONFIRM and TAG_CANCLE are the defaults for the confirm and
     * cancel buttons.
     */
    public static final int TAG_CLOSE = 0;
    public static final int TAG_SUBMIT = 1;
    public static final int TAG_EXIT_APP = 2;
    public static final int TAG_CONFIRM = 3;
    public static final int TAG_RETRY = 4;
    public static final int TAG_CANCLE = 5;
    public static final int TAG_BACK = 6;

    /**
     * Set by initContentView and cleared in onStop. It is null before the first init call and
     * after the dialog stops.
     */
    protected View contentView;
    protected ResourceUtil resourceUtil;
    /**
     * Held weakly so the dialog does not by itself keep the Activity alive. getCurrentContent
     * returns null once the Activity has been collected.
     */
    protected WeakReference<Context> currentContentRef;

    public CustomDialog(Activity context) {
        this(context, new ResourceUtil(context).getStyleResourceId("ThemeDialog"));
    }

    /**
     * 构造函数
     *
     * @param context        上下文信息
     * @param dialogThemeRes 对话框主题
     */
    public CustomDialog(Activity context, int dialogThemeRes) {
        super(context, dialogThemeRes);
        currentContentRef = new WeakReference<Context>(context);
        // Resources are resolved through the application context, while the Activity itself is
        // kept only weakly and is used for display metrics.
        resourceUtil = new ResourceUtil(context.getApplicationContext());
        // In this base class neither the back key nor a touch outside closes the dialog, so a
        // button handler has to call dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard hidden when the dialog opens, and pans the window rather than
        // resizing it when the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * 带说明内容 对话框
     *
     * @param title       对话框标题
     * @param errorCode   错误码
     * @param message     对话框内容说明
     * @param buttonText  对话框OK按钮文本
     * @param clickListen 按钮点击响应事件
     * @return 对话框视图部件
     */
    public View initInfoDialogView(String title, String errorCode, String message, String buttonText,
                                   View.OnClickListener clickListen) {

        // Uses the layout named dialog_message with the views tv_title, tv_msg and btn_confirm.
        // The button gets TAG_CONFIRM through the private three-argument overload.
        initContentView(resourceUtil.getLayoutResourceId("dialog_message"));
        initTitle(title, resourceUtil.getIDResourceId("tv_title"));
        initMessageContent(errorCode, message, resourceUtil.getIDResourceId("tv_msg"));
        initConfirmButton(buttonText, resourceUtil.getIDResourceId("btn_confirm"), clickListen);
        return contentView;
    }

    /**
     * 初始化带标题和内容说明 的确认/取消对话框
     *
     * @param title         对话框标题
     * @param errorCode     错误码
     * @param contentMsg    对话框内容说明
     * @param confirmText   OK按钮文本
     * @param cancelText    取消按钮文本
     * @param clickListener 按钮点击响应事件
     * @return 对话框视图
     */
    public View initConfirmCancelDialog(String title, String errorCode, String contentMsg, String confirmText,
                                        String cancelText, View.OnClickListener clickListener) {

        // Uses TAG_CONFIRM and TAG_CANCLE as the button tags.
        return initConfirmCancelDialog(title, errorCode, contentMsg, confirmText, TAG_CONFIRM, cancelText,
                TAG_CANCLE, clickListener);

    }

    /**
     * 初始化带标题和内容说明 的确认/取消对话框
     *
     * @param title         对话框标题
     * @param errorCode     错误码
     * @param contentMsg    对话框内容说明
     * @param confirmText   OK按钮文本
     * @param confirmTag    OK按钮标识
     * @param cancelText    取消按钮文本
     * @param cacnelTag     取消按钮标识
     * @param clickListener 按钮点击响应事件
     * @return 对话框视图
     */
    public View initConfirmCancelDialog(String title, String errorCode, String contentMsg, String confirmText,
                                        int confirmTag, String cancelText, int cacnelTag, View.OnClickListener clickListener) {

        // The dialog_confirm_cancel_message layout must contain tv_title, tv_msg, btn_confirm and
        // btn_cancel. For a missing ID, findViewById returns null and the following setText call
        // throws.
        initContentView(resourceUtil.getLayoutResourceId("dialog_confirm_cancel_message"));
        initTitle(title, resourceUtil.getIDResourceId("tv_title"));
        initMessageContent(errorCode, contentMsg, resourceUtil.getIDResourceId("tv_msg"));

        initConfirmButton(confirmText, confirmTag, resourceUtil.getIDResourceId("btn_confirm"), clickListener);

        initCancelButton(cancelText, cacnelTag, resourceUtil.getIDResourceId("btn_cancel"), clickListener);

        return contentView;
    }

    /**
     * 初始化对话框内容视图
     *
     * @param layoutID 内容视图ID
     * @return 对话框内容视图
     */
    public View initContentView(int layoutID) {

        // Inflates with no parent and then replaces the window content, so any earlier contentView
        // and its listeners are discarded.
        contentView = BaseLayoutInflater.from(getContext()).inflate(layoutID, null);
        setContentView(contentView);
        return contentView;
    }

    /**
     * 初始化确认按钮
     *
     * @param confirmButtonText 按钮文本
     * @param confirmButtonID   按钮的ID
     * @param clickListener     按钮点击响应事件
     */
    private void initConfirmButton(String confirmButtonText, int confirmButtonID, View.OnClickListener clickListener) {

        initConfirmButton(confirmButtonText, TAG_CONFIRM, confirmButtonID, clickListener);
    }

    /**
     * 初始化确认按钮
     *
     * @param confirmButtonText 按钮文本
     * @param confirmButtonTag  按钮标识
     * @param confirmButtonID   按钮的ID
     * @param clickListener     按钮点击响应事件
     */
    public void initConfirmButton(String confirmButtonText, int confirmButtonTag, int confirmButtonID,
                                  View.OnClickListener clickListener) {

        // The cast requires the view with this ID to be a Button.
        Button btnConfirm = (Button) contentView.findViewById(confirmButtonID);
        btnConfirm.setOnClickListener(clickListener);
        btnConfirm.setText(confirmButtonText);
        btnConfirm.setTag(confirmButtonTag);
    }

    /**
     * 初始化取消按钮
     *
     * @param cancelButtonText 按钮文本
     * @param cancelButtonTag  按钮标识
     * @param cancelButtonID   按钮的ID
     * @param clickListener    按钮点击响应事件
     */
    public void initCancelButton(String cancelButtonText, int cancelButtonTag, int cancelButtonID,
                                 View.OnClickListener clickListener) {

        Button btnCancel = (Button) contentView.findViewById(cancelButtonID);
        btnCancel.setOnClickListener(clickListener);
        btnCancel.setText(cancelButtonText);
        btnCancel.setTag(cancelButtonTag);
    }

    /**
     * 初始化标题
     *
     * @param title       标题文本
     * @param titleViewID 标题部件的ID
     */
    public void initTitle(String title, int titleViewID) {

        TextView tvTitle = (TextView) contentView.findViewById(titleViewID);
        tvTitle.setText(title);
    }

    /**
     * 初始化内容说明
     *
     * @param errorCode 错误码
     * @param message   内容说明
     * @param msgViewID 内容说明部件的ID
     */
    private void initMessageContent(String errorCode, String message, int msgViewID) {
        TextView tvMsg = (TextView) contentView.findViewById(msgViewID);
        String strMsgFmt = formatMessageContent(errorCode, message);
        tvMsg.setText(strMsgFmt);
    }

    /**
     * 格式化对话框内容说明，主要添加错误码等信息
     *
     * @param errorCode
     * @param message
     * @return
     */
    protected String formatMessageContent(String errorCode, String message) {
        // Example: errorCode "E01" and message "Failed" give "Failed", a newline, then "("
        // followed by the common_dialog_content_error_code_label string and "E01)". When
        // StringUtil.isEmpty reports errorCode as empty, message is returned unchanged. Subclasses
        // may override this method to change the text.
        if (!StringUtil.isEmpty(errorCode)) {
            String errorCodeLabel = resourceUtil.getResourceString("common_dialog_content_error_code_label");
            message += "\n(" + errorCodeLabel + errorCode + ")";
        }
        return message;
    }

    @Override
    public void setContentView(View layoutView) {

        super.setContentView(layoutView);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropping the view lets it be collected. After this, the init methods throw until
        // initContentView runs again.
        contentView = null;
    }

    @Override
    public void dismiss() {
        Log.d(TAG, "custom dialog dismiss!");
        try {
            // Unregisters before super.dismiss. An Exception from either call is logged and not
            // rethrown.
            ZteEventBus.unregister(this);
            super.dismiss();
        } catch (Exception e) {
            Log.w(TAG, "custom dialog dismiss error", e);
        }
    }

    @Override
    public void show() {
        try {
            // Registers before showing, so onEvent can take events as soon as the dialog appears.
            // If register throws, super.show is skipped, the dialog stays hidden and the error is
            // only logged.
            ZteEventBus.register(this);
            super.show();
        } catch (Exception e) {
            Log.w(TAG, "custom dialog show error", e);
        }
    }

    public Context getCurrentContent() {
        return currentContentRef.get();
    }

    public void postEvent(Object event) {
        ZteEventBus.postEvent(event);
    }

    /**
     * Only logs; subclasses override it to handle events.
     */
    public void onEvent(Object event) {
        Log.v(TAG, "onEvent:" + event);
    }

    public void setGravityAndXY(int gravity, int x, int y) {

        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        wmlp.gravity = gravity;
        wmlp.x = x;
        wmlp.y = y;
    }

    public void setDimAmount(float f) {

        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        wmlp.dimAmount = f;
    }

    /**
     * Set default width / height of dialog. Use default percentages.
     */
    public void setDefaultWidthHeight() {
        // Defaults are 50% width and 67% height in landscape, and 75% width and 33% height in
        // portrait.
        setWidthHeight(0.5f, 0.67f, 0.75f, 0.33f);
    }

    /**
     * Set width / height of dialog.
     *
     * @param horizontalX, horizontalY, portraitX, portraitY : all values are percentages (0.0f - 1.0f)
     */
    public void setWidthHeight(float horizontalX, float horizontalY,
                               float portraitX, float portraitY) {

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        DisplayMetrics dm = getCurrentContent().getResources().getDisplayMetrics();

        // Portrait means strictly narrower than tall, so a square screen takes the landscape
        // percentages. Example: 1080x1920 with portraitX 0.75 and portraitY 0.33 gives width 810
        // and height 633, because the int cast drops the .6 of 633.6.
        if (dm.widthPixels < dm.heightPixels) { // portrait
            lp.width = (int) (dm.widthPixels * portraitX);
            lp.height = (int) (dm.heightPixels * portraitY);
        } else {
            lp.width = (int) (dm.widthPixels * horizontalX);
            lp.height = (int) (dm.heightPixels * horizontalY);
        }
        getWindow().setAttributes(lp);
    }
}
