/*
 * Receives a broadcast that carries an SSOAppToAppData extra under APP_TO_APP_DATA_KEY. It passes
 * the data to onLogin only when the data's target package name equals this app's own package name.
 * Subclasses override onLogin to act on the login; the base version only logs.
 */
package cn.com.talletia.android.securityauth.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.securityauth.model.SSOAppToAppData;

public class SSOAppToLoginReceiver extends BroadcastReceiver {

    private static final String TAG = SSOAppToLoginReceiver.class.getSimpleName();

    public static final String APP_TO_APP_DATA_KEY = "appToAppData";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");

        // A missing extra gives null, and the broadcast is then ignored.
        SSOAppToAppData appToAppData = intent.getParcelableExtra(APP_TO_APP_DATA_KEY);
        if (appToAppData == null) {
            Log.i(TAG, "appToAppData is null, skip call onLogin");
            return;
        }
        Log.i(TAG, "onReceive appToAppData" + JsonUtil.toJson(appToAppData));

        String strTargetPackageName = appToAppData.getTargetPackageName();
        String packageName = context.getPackageName();
        // equals is called on the app's own package name, so a null target fails the match and
        // returns instead of throwing.
        if (!packageName.equals(strTargetPackageName)) {
            Log.i(TAG, "packageName not match, skip to call onLogin");
            return;
        }

        onLogin(context, intent, appToAppData);
    }

    /**
     * Need to implement
     *
     * @param context
     * @param intent
     * @param appToAppData
     */
    protected void onLogin(Context context, Intent intent, SSOAppToAppData appToAppData) {
        Log.i(TAG, "app need to implement onLogin");
    }
}
