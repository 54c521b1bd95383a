/*
 * Static helper that shows toasts and dialogs and reads values from resources. The many
 * showInfoDialog and showConfirmCancelDialog overloads fill in defaults (a title looked up by the
 * resource name common_dialog_title_info, button labels, tags 3 and 5, and the shared
 * CommonOnClickListener) and pass them down to a final overload of each family. Both final
 * overloads call initCommonDialog, which keeps one shared CustomDialog per activity, then fill
 * that dialog and show it. CommonOnClickListener reads the same static field, so it acts on
 * whichever dialog was set up most recently. All state is static and has no synchronization, so
 * concurrent callers share and overwrite the same fields.
 */
package cn.com.talletia.android.widget.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.resource.inflater.BaseLayoutInflater;
import cn.com.talletia.android.resource.util.ResourceUtil;
import cn.com.talletia.android.widget.dialog.date.CustomDatePickerDialog;

public class DialogManager {
    /**
     * Log tag used when the shared listener gets a click while no dialog exists.
     */
    private static final String TAG = DialogManager.class.getSimpleName();

    /** 通用Toast */
    private static Toast commonToast = null;

    /** 通用Dialog */
    private static CustomDialog commonDialog = null;

    /**
     * One listener instance is handed to every overload that takes no listener. Its class has no
     * fields, so sharing it across dialogs carries no per-dialog state.
     */
    private static CommonOnClickListener commonOnClickListener = new CommonOnClickListener();


    /** Dialog Height width ratio */
    private static float hRatioX = (float) 0.5;
    private static float hRatioY = (float) 0.67;

    /**
     * These ratios are private and are read and written only through the static accessors at the
     * end of the class. Because they are static, a change made by one caller is seen by every
     * later caller.
     */
    private static float vRatioX = (float) 0.85;
    private static float vRatioY = (float) 0.40;

    /**
     * Each factory call returns a new instance and leaves the shared commonDialog alone, so the
     * caller owns the result and must show and dismiss it.
     */
    public static CustomDialog createCustomDialog(Activity context) {
        return new CustomDialog(context);
    }

    /**
     * Create Dialog
     *
     * @param context
     * @param theme
     * @return
     */
    public static CustomDialog createCustomDialog(Activity context, int theme) {
        return new CustomDialog(context, theme);
    }

    /**
     * create non-modal Dialog
     *
     * @param context
     * @return
     */
    public static CustomNonModalDialog createCustomNonModalDialog(Activity context) {
        return new CustomNonModalDialog(context);
    }

    public static CustomNonModalDialog createCustomNonModalDialog(Activity context, int theme) {
        return new CustomNonModalDialog(context, theme);
    }

    /**
     * create Datepickerdialog
     *
     * @param context
     * @param theme
     * @param callBack
     * @param year
     * @param monthOfYear
     * @param dayOfMonth
     * @return
     */
    public static CustomDatePickerDialog createCustomDatePickerDialog(Activity context, int theme,
                                                                      DatePickerDialog.OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        return new CustomDatePickerDialog(context, theme, callBack, year,
                monthOfYear, dayOfMonth);
    }

    public static CustomDatePickerDialog createCustomDatePickerDialog(Activity context,
                                                                      DatePickerDialog.OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        return new CustomDatePickerDialog(context, callBack, year, monthOfYear,
                dayOfMonth);
    }

    public static void showLongToast(Context context, int msgResID) {
        showToast(context, msgResID, Toast.LENGTH_LONG);
    }

    public static void showLongToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_LONG);
    }

    public static void showShortToast(Context context, int msgResID) {
        showShortToast(context, msgResID, true);
    }

    public static void showShortToast(Context context, int msgResID, boolean speechFlag) {
        showToast(context, msgResID, Toast.LENGTH_SHORT);
    }

    public static void showShortToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_LONG);
    }

    /**
     * 显示一个通用toast.
     *
     * @param context 上下文
     * @param msg 显示的内容
     */
    public static void showToast(Context context, String msg) {
        // Overloads that take no duration use Toast.LENGTH_LONG.
        showToast(context, msg, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, int msgId) {
        showToast(context, msgId, Toast.LENGTH_LONG);
    }


    /**
     * toast from a string resource
     *
     * @param context
     * @param msgResID
     * @param duration
     */
    public static void showToast(Context context, int msgResID, int duration) {
        // The id is resolved to text first, so an unknown id throws Resources.NotFoundException
        // before any toast is made.
        String strMsg = getResourceString(context, msgResID);
        showToast(context, strMsg, duration);
    }

    /**
     * toast
     *
     * @param context
     * @param msg
     * @param duration
     */
    public static void showToast(Context context, String msg, int duration) {
        // Every call builds a new Toast, so quick repeated calls queue one after another instead
        // of replacing the one on screen.
        Toast.makeText(context, msg, duration).show();
    }

    /**
     * Toast with the custom common layout
     *
     * @param context
     * @param msg
     * @param duration
     */
    public static void showCustomToast(Context context, String msg, int duration) {
        // Unlike showToast, this path reuses one Toast kept in a static field. The Toast is
        // created with the first caller's context, and later calls keep using that same instance
        // even when they pass another context.
        if(null == commonToast) {
            commonToast = new Toast(context);
        }
        commonToast.setDuration(duration);
        ResourceUtil resourceUtil = new ResourceUtil(context);
        BaseLayoutInflater inflater = BaseLayoutInflater.from(context);
        // The layout and text view ids are looked up by name through ResourceUtil rather than
        // through generated constants. A new view is inflated on every call and replaces the
        // previous view on the shared toast.
        View toastlayout = inflater.inflate(resourceUtil.getLayoutResourceId("common_toast_layout"), null);
        TextView toastTv = (TextView) toastlayout.findViewById(resourceUtil.getIDResourceId("tv_common_toast_text"));
        commonToast.setView(toastlayout);
        toastTv.setText(msg);
        commonToast.show();
    }

    /**
     * information dialog
     *
     * @param context
     * @param messageId
     */
    public static void showInfoDialog(Activity context, int messageId) {
        // The message id is turned into text, and then the String overload adds the default info
        // title and a null errorCode.
        showInfoDialog(context, getResourceString(context, messageId));
    }

    /**
     * information dialog
     *
     * @param context
     * @param message
     */
    public static void showInfoDialog(Activity context, String message) {
        String strTitle = new ResourceUtil(context).getResourceString("common_dialog_title_info");
        showInfoDialog(context, strTitle, null, message, commonOnClickListener);
    }

    /**
     * information dialog
     *
     * @param context
     * @param titleResId
     * @param errorCode
     * @param messageId
     */
    public static void showInfoDialog(Activity context, int titleResId, String errorCode,
                                      int messageId) {
        // Both the title id and the message id are resolved here, and the shared listener is used.
        showInfoDialog(context, getResourceString(context, titleResId), errorCode,
                getResourceString(context, messageId), commonOnClickListener);
    }

    /**
     * information dialog
     *
     * @param context
     * @param errorCode
     * @param message
     */
    public static void showInfoDialog(Activity context, String errorCode, String message) {
        String strTitle = new ResourceUtil(context).getResourceString("common_dialog_title_info");
        showInfoDialog(context, strTitle, errorCode, message, commonOnClickListener);
    }

    /**
     * information dialog
     *
     * @param context
     * @param titleResId
     * @param errorCode
     * @param message
     */
    public static void showInfoDialog(Activity context, int titleResId, String errorCode,
                                      String message) {
        // Only the title is resolved from an id; the message text is passed through as given.
        showInfoDialog(context, getResourceString(context, titleResId), errorCode, message,
                commonOnClickListener);
    }

    /**
     * information dialog
     *
     * @param context
     * @param strTitle
     * @param errorCode
     * @param message
     */
    public static void showInfoDialog(Activity context, String strTitle, String errorCode,
                                      String message) {
        showInfoDialog(context, strTitle, errorCode, message, commonOnClickListener);
    }

    /**
     * information dialog
     *
     * @param context
     * @param errorCode
     * @param message
     * @param listener
     */
    public static void showInfoDialog(Activity context, String errorCode, String message,
                                      View.OnClickListener listener) {
        // This overload keeps the caller's listener but supplies the default title, looked up by
        // name.
        String strTitle = new ResourceUtil(context).getResourceString("common_dialog_title_info");
        showInfoDialog(context, strTitle, errorCode, message, listener);
    }

    /**
     * information dialog
     *
     * @param context
     * @param title
     * @param errorCode
     * @param message
     * @param listener
     */
    public static void showInfoDialog(Activity context, String title, String errorCode,
                                      String message, View.OnClickListener listener) {
        // initCommonDialog must run before the dialog is filled. It closes any dialog still on
        // screen and makes sure commonDialog was built for this activity, so the content set next
        // goes into a fresh or reused dialog owned by the caller's activity.
        initCommonDialog(context);
        String strTitle = title;
        String strContent = message;
        // An info dialog has a single button, labelled from common_confirm. What a click does is
        // left to the listener.
        String strBtn = new ResourceUtil(context).getResourceString("common_confirm");
        commonDialog.initInfoDialogView(strTitle, errorCode, strContent, strBtn, listener);
        initCommonDialogWidthHeight();
        commonDialog.show();
    }

    /**
     * confirm/cancel dialog
     *
     * @param context
     * @param errorCode
     * @param messageResId
     */
    public static void showConfirmCancelDialog(Activity context, String errorCode, int messageResId) {
        String strContent = getResourceString(context, messageResId);
        // The resource id becomes text here, and the String overload then adds the shared
        // listener.
        showConfirmCancelDialog(context, errorCode, strContent);
    }

    /**
     * confirm/cancel dialog
     *
     * @param context
     * @param errorCode
     * @param message
     */
    public static void showConfirmCancelDialog(Activity context, String errorCode, String message) {
        // The shared listener only dismisses the dialog, because its onConfirm and onCancel hooks
        // are empty.
        showConfirmCancelDialog(context, errorCode, message, commonOnClickListener);
    }

    public static void showConfirmCancelDialog(Activity context, String title, String errorCode, String message) {
        showConfirmCancelDialog(context, title, errorCode, message, commonOnClickListener);
    }

    /**
     * confirm/cancel dialog
     *
     * @param context
     * @param errorCode
     * @param message
     * @param listener
     */
    public static void showConfirmCancelDialog(Activity context, String errorCode, String message,
                                               View.OnClickListener listener) {
        String strTitle = new ResourceUtil(context).getResourceString("common_dialog_title_info");
        showConfirmCancelDialog(context, strTitle, errorCode, message, listener);
    }

    /**
     * confirm/cancel dialog
     *
     * @param context
     * @param messageID
     * @param listener
     */
    public static void showConfirmCancelDialog(Activity context, int messageID,
                                               View.OnClickListener listener) {
        // Example: showConfirmCancelDialog(activity, msgId, listener) looks up the title by name
        // and the message by id, and passes a null errorCode. The five-argument overload then adds
        // tags 3 and 5, and the seven-argument overload adds the common_confirm and common_cancel
        // labels before the nine-argument overload builds and shows the dialog.
        String strTitle = new ResourceUtil(context).getResourceString("common_dialog_title_info");
        String strMessage = getResourceString(context, messageID);
        showConfirmCancelDialog(context, strTitle, null, strMessage, listener);
    }

    /**
     * confirm/cancel dialog
     *
     * @param context
     * @param message
     * @param listener
     */
    public static void showConfirmCancelDialog(Activity context, String message,
                                               View.OnClickListener listener) {
        String strTitle = new ResourceUtil(context).getResourceString("common_dialog_title_info");
        showConfirmCancelDialog(context, strTitle, null, message, listener);
    }

    /**
     * confirm/cancel dialog
     *
     * @param context
     * @param title
     * @param errorCode
     * @param message
     * @param listener
     */
    public static void showConfirmCancelDialog(Activity context, String title, String errorCode,
                                               String message, View.OnClickListener listener) {
        // The default tags 3 and 5 are the confirm and cancel values that CommonOnClickListener
        // switches on. Callers that pass other tags need their own listener to react to those
        // clicks.
        showConfirmCancelDialog(context, title, errorCode, message,
                3, 5,
                listener);
    }

    public static void showConfirmCancelDialog(Activity context, String errorCode, String message,
                                               int iTag1, int iTag2) {
        String strTitle = new ResourceUtil(context).getResourceString("common_dialog_title_info");
        // Custom tags combined with the shared listener dismiss the dialog only when a tag is 3 or
        // 5; clicks carrying any other tag are ignored.
        showConfirmCancelDialog(context, strTitle, errorCode, message, iTag1, iTag2,
                commonOnClickListener);
    }

    /**
     * confirm/cancel dialog
     *
     * @param context
     * @param title
     * @param errorCode
     * @param message
     * @param iTag1
     * @param iTag2
     */
    public static void showConfirmCancelDialog(Activity context, String title, String errorCode,
                                               String message, int iTag1, int iTag2) {
        showConfirmCancelDialog(context, title, errorCode, message, iTag1, iTag2,
                commonOnClickListener);
    }

    public static void showConfirmCancelDialog(Activity context, String errorCode,
                                               String message, int iTag1, int iTag2, View.OnClickListener listener) {
        String strTitle = new ResourceUtil(context).getResourceString("common_dialog_title_info");
        showConfirmCancelDialog(context, strTitle, errorCode, message, iTag1, iTag2, listener);
    }

    /**
     * confirm/cancel dialog
     *
     * @param context
     * @param messageResId
     * @param btn1textResId
     * @param btn2textResId
     * @param listener
     */
    public static void showConfirmCancelDialog(Activity context, int messageResId, int btn1textResId,
                                               int btn2textResId,
                                               View.OnClickListener listener) {
        String message = getResourceString(context, messageResId);
        // The message is resolved here, while the button label ids are resolved by the next
        // overload.
        showConfirmCancelDialog(context, message, btn1textResId, btn2textResId, listener);
    }

    /**
     * confirm/cancel dialog
     *
     * @param context
     * @param message
     * @param btn1textResId
     * @param btn2textResId
     * @param listener
     */
    public static void showConfirmCancelDialog(Activity context, String message, int btn1textResId,
                                               int btn2textResId,
                                               View.OnClickListener listener) {
        String strTitle = new ResourceUtil(context).getResourceString("common_dialog_title_info");
        String strBtnConfirm = getResourceString(context, btn1textResId);
        String strBtnCancel = getResourceString(context, btn2textResId);
        // The button labels come from the caller's resource ids, while the tags stay at the
        // defaults 3 and 5.
        showConfirmCancelDialog(context, strTitle, null, message, strBtnConfirm, strBtnCancel,
                3, 5,
                listener);
    }

    /**
     * confirm/cancel dialog
     *
     * @param context
     * @param title
     * @param errorCode
     * @param message
     * @param iTag1
     * @param iTag2
     * @param listener
     */
    public static void showConfirmCancelDialog(Activity context, String title, String errorCode,
                                               String message, int iTag1, int iTag2, View.OnClickListener listener) {
        ResourceUtil resourceUtil = new ResourceUtil(context);
        resourceUtil.getResourceString("common_dialog_title_info");
        // Button labels here always come from common_confirm and common_cancel. Use the
        // nine-argument overload to set other labels.
        String strBtnConfirm = resourceUtil.getResourceString("common_confirm");
        String strBtnCancel = resourceUtil.getResourceString("common_cancel");
        showConfirmCancelDialog(context, title, errorCode, message, strBtnConfirm, strBtnCancel,
                iTag1, iTag2, listener);
    }

    /**
     * confirm/cancel dialog
     *
     * @param context
     * @param title
     * @param errorCode
     * @param message
     * @param strBtn1
     * @param strBtn2
     * @param iTag1
     * @param iTag2
     * @param listener
     */
    public static void showConfirmCancelDialog(Activity context, String title, String errorCode,
                                               String message, String strBtn1, String strBtn2, int iTag1,
                                               int iTag2, View.OnClickListener listener) {
        initCommonDialog(context);
        // The arguments interleave label and tag: strBtn1 goes with iTag1 and strBtn2 goes with
        // iTag2. Swapping either pair changes which button counts as confirm in
        // CommonOnClickListener.
        commonDialog.initConfirmCancelDialog(title, errorCode, message, strBtn1, iTag1, strBtn2,
                iTag2,
                listener);
        initCommonDialogWidthHeight();
        commonDialog.show();
    }

    /**
     * Keeps at most one shared dialog. A dialog that is still visible is dismissed first, so two
     * shared dialogs never overlap.
     */
    private static CustomDialog initCommonDialog(Activity context) {
        if (commonDialog != null) {
            if (commonDialog.isShowing()) {
                commonDialog.dismiss();
            }
        }
        // The dialog is rebuilt when none exists yet or when getCurrentContent is a different
        // object from the caller's activity; the check compares references, not equality.
        // Otherwise the same instance is reused and only its content is replaced. Callers in this
        // class ignore the return value and read commonDialog directly.
        if (commonDialog == null || commonDialog.getCurrentContent() != context) {
            commonDialog = new CustomDialog(context);
        }
        return commonDialog;
    }

    private static void initCommonDialogWidthHeight() {
    }

    /**
     * These are thin wrappers over Context.getResources(). Each lookup throws
     * Resources.NotFoundException for an unknown id, and no value is cached.
     */
    public static String getResourceString(Context context, int resID) {
        String resStr = context.getResources().getString(resID);
        return resStr;
    }

    public static int getResourceInteger(Context context, int resID) {
        int iResult = context.getResources().getInteger(resID);
        return iResult;
    }

    public static int getResourceColor(Context context, int resID) {
        // The colour comes back as a packed ARGB int.
        Integer iResult = context.getResources().getColor(resID);
        return iResult;
    }

    /**
     * get string array
     *
     * @param context
     * @param resID
     * @return
     */
    public static String[] getResourceStringArray(Context context, int resID) {
        String[] sResult = context.getResources().getStringArray(resID);
        return sResult;
    }

    /**
     * get int array
     *
     * @param context
     * @param resID
     * @return
     */
    public static int[] getResourceIntArray(Context context, int resID) {
        int[] iResult = context.getResources().getIntArray(resID);
        return iResult;
    }

    public static float gethRatioX() {
        return hRatioX;
    }

    /**
     * The ratio setters accept any float with no range check, and the new value applies to every
     * later reader.
     */
    public static void sethRatioX(float hRatioX) {
        DialogManager.hRatioX = hRatioX;
    }

    public static float gethRatioY() {
        return hRatioY;
    }

    public static void sethRatioY(float hRatioY) {
        DialogManager.hRatioY = hRatioY;
    }

    public static float getvRatioX() {
        return vRatioX;
    }

    public static void setvRatioX(float vRatioX) {
        DialogManager.vRatioX = vRatioX;
    }

    public static float getvRatioY() {
        return vRatioY;
    }

    public static void setvRatioY(float vRatioY) {
        DialogManager.vRatioY = vRatioY;
    }

    /**
     * Default click handling for the shared dialog. For tag 3 it dismisses commonDialog if it is
     * showing and then calls onConfirm; for tag 5 it does the same and calls onCancel; any other
     * Integer tag does nothing. To react to a choice, override the hooks in a subclass and pass an
     * instance of that subclass as the listener.
     */
    public static class CommonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The field is null only if no show call has ever created the shared dialog; in that
            // case the click is logged and dropped.
            if (commonDialog == null) {
                Log.w(TAG, " commonDialog is null!");
            } else {
                // The clicked view's tag must be an Integer. A null tag fails on unboxing with a
                // NullPointerException, and a tag of another type fails with a ClassCastException.
                switch ((Integer) view.getTag()) {
                    // ok
                    case 3:
                        // The dialog is dismissed before the hook runs, so a hook that opens
                        // another dialog through DialogManager reuses or replaces commonDialog
                        // after the old one has already left the screen.
                        if (commonDialog.isShowing()) {
                            commonDialog.dismiss();
                        }
                        onConfirm(view);
                        break;
                    // cancel
                    case 5:
                        if (commonDialog.isShowing()) {
                            commonDialog.dismiss();
                        }
                        onCancel(view);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * The clicked view is passed in so an override can read its tag or its context.
         */
        protected void onConfirm(View view) {
            // nothing,create derived class
        }

        protected void onCancel(View view) {
            // nothing,create derived class
        }
    }
}
