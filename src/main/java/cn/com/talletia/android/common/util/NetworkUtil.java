/*
 * Reports the active connection as NONE, WIFI, MOBILE, or the upper-cased type name of any other
 * kind of network.
 */
package cn.com.talletia.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class NetworkUtil {

    public static final String NET_STATE_NONE = "NONE";
    public static final String NET_STATE_WIFI = "WIFI";
    public static final String NET_STATE_MOBILE = "MOBILE";

    private NetworkUtil() {
    }

    /**
     * 当前网络类型：WIFI、MOBILE、其它连接的类型名，无连接时为NONE
     */
    public static String getNetStateStr(Context context) {
        // Any exception, for example a SecurityException when the app lacks ACCESS_NETWORK_STATE,
        // is reported as NONE instead of being thrown.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A network that exists but is still connecting counts as no connection.
            if (info == null || !info.isConnected()) {
                return NET_STATE_NONE;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NET_STATE_WIFI;
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NET_STATE_MOBILE;
            }
            return info.getTypeName() == null ? NET_STATE_NONE : info.getTypeName().toUpperCase();
        } catch (Exception e) {
            return NET_STATE_NONE;
        }
    }
}
