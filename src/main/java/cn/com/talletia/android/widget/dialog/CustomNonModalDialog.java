/*
 * A CustomDialog variant that lets touches outside it reach the windows behind it, and closes
 * itself on such a touch. The constructor makes it cancelable by the back key, resizes the window
 * rather than panning for the keyboard, and sets the non-modal window flags. onTouchEvent then
 * dismisses the dialog on ACTION_OUTSIDE.
 */
package cn.com.talletia.android.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cn.com.talletia.android.resource.util.ResourceUtil;

import java.lang.ref.WeakReference;

public class CustomNonModalDialog extends CustomDialog {

    private static final String TAG = CustomNonModalDialog.class.getSimpleName();

    public CustomNonModalDialog(Activity context) {
        this(context, new ResourceUtil(context).getStyleResourceId("ThemeDialog"));
    }

    /**
     * 构造函数
     *
     * @param context        上下文信息
     * @param dialogThemeRes 对话框主题
     */
    public CustomNonModalDialog(Activity context, int dialogThemeRes) {
        super(context, dialogThemeRes);
        currentContentRef = new WeakReference<Context>(context);
        this.setCancelable(true);
        // The framework's own outside-touch cancel stays off; onTouchEvent handles outside touches
        // by calling dismiss instead.
        this.setCanceledOnTouchOutside(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setNonModal();
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    public void setDimAmount(float f) {

        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        wmlp.dimAmount = f;
    }

    // Let touches outside the dialog reach the windows behind it and report them as ACTION_OUTSIDE
    public void setNonModal() {
        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        wmlp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE is reported because setNonModal set FLAG_WATCH_OUTSIDE_TOUCH, and dismiss
        // also unregisters from ZteEventBus. Returning false leaves every event unconsumed.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            dismiss();
        }
        return false;
    }
}
