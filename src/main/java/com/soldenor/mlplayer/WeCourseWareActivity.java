/*
 * Shows a confirmation screen started for a result, whose content depends on whether a session id
 * is stored. onCreate clears the stored session when launched with the iskicked extra. onResume
 * rechecks the SID and switches between a login prompt and an authorization prompt. The confirm
 * button either starts login or returns a map from CMGlobal with result code 3. The back button
 * returns the same code with no data.
 */
package com.soldenor.mlplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMSettings;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class WeCourseWareActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The result code for both a back press (null data) and a confirmed authorization (the message
     * map).
     */
    private final int RESPONSE_WE_AUTHORIZATION = 3;
    private final int REQUEST_LOGIN = 4;
    private TextView messageView;
    private Button confirm;

    /**
     * Read from the iskicked extra; startLogin also uses it to restart a task that holds several
     * activities from its base activity.
     */
    private boolean isKicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.we_course);

        isKicked = getIntent().getBooleanExtra("iskicked", false);

        if (isKicked) {
            // 被踢时清空本地SID
            CMSettings.GetInstance().LogoutWithClearSid();
        }
        messageView = (TextView) findViewById(R.id.message);
        confirm = (Button) findViewById(R.id.confirm);
        confirm.setOnClickListener(this);
    }

    /**
     * An empty SID shows the logout text and a login button. Otherwise the screen shows the
     * authorization text, formatted with the app name and rendered from HTML, with an OK button.
     */
    public void changeInfo(boolean isSidEmpty) {
        if (isSidEmpty) {
            messageView.setText(R.string.we_logout);
            confirm.setText(R.string.login);
        } else {
            messageView.setText(Html.fromHtml((String.format(
                    getString(R.string.we_authorization),
                    getString(R.string.app_name)))));
            confirm.setText(R.string.OK);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume so the text changes after the user comes back from login.
        changeInfo(TextUtils.isEmpty(CMSettings.GetInstance().GetSID()));
    }

    /**
     * Sends a NEW_TASK and CLEAR_TOP intent flagged we_login to an activity in this app's running
     * task. It goes to the top activity when the task has one activity, and to the base activity
     * when kicked; otherwise nothing starts. When no task of this package is found, CMLaunchUI is
     * started.
     */
    public void startLogin(Context mContext) {
        ActivityManager mAm = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("we_login", true);

        // At most 100 running tasks are scanned, and the first one whose base activity is in this
        // package decides the outcome.
        List<ActivityManager.RunningTaskInfo> mList = mAm.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo rti : mList) {
            if (rti.baseActivity.getPackageName().equalsIgnoreCase(
                    this.getPackageName())) {
                if (rti.numActivities == 1) {
                    // 当前Task中只有一个Activity时，直接把当前Activity作为LoginActivity启动
                    intent.setClassName(this.getPackageName(),
                            rti.topActivity.getClassName());
                } else if (isKicked) {
                    intent.setClassName(this.getPackageName(),
                            rti.baseActivity.getClassName());
                } else {
                    return;
                }
                startActivity(intent);
                return;
            }
        }
        intent.setClass(this, CMLaunchUI.class);
        startActivity(intent);
    }


    /**
     * A back press gives the same code as confirm but with null data.
     */
    public void onBackPressed() {
        setResult(RESPONSE_WE_AUTHORIZATION, null);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                // With no SID, confirm starts login, and onResume redraws this screen when it
                // comes back to the front.
                if (TextUtils.isEmpty(CMSettings.GetInstance().GetSID())) {
                    startLogin(this);
                } else {
                    Intent intent = new Intent();
                    Map<String, String> map = CMGlobal.getInstance().createMapForWE();
                    // 暂不检查返回参数
                    Bundle bundle = new Bundle();
                    // The map is cast to Serializable, so createMapForWE must return a
                    // serializable Map implementation.
                    bundle.putSerializable("message", (Serializable) map);
                    intent.putExtras(bundle);
                    setResult(RESPONSE_WE_AUTHORIZATION, intent);
                    finish();
                }
                break;
        }
    }
}
