/*
 * Returns a per-device identifier. ANDROID_ID is used when it can be read and is not the one fixed
 * value the code rejects. Otherwise a random UUID is stored in a private preferences file, so
 * later calls return the same string.
 */
package cn.com.talletia.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * 设备信息工具
 */
public class DeviceUtil {

    private static final String UDID_SHARE_FILE = "talletia_device_udid";
    private static final String UDID_KEY = "udid";

    private DeviceUtil() {
    }

    /**
     * 获取设备唯一标识：优先使用ANDROID_ID，取不到时生成一个UUID并保存，保证同一设备上不变
     */
    public static synchronized String getUDID(Context context) {
        String udid = null;
        try {
            udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            udid = null;
        }
        if (StringUtil.isNotEmpty(udid) && !"9774d56d682e549c".equals(udid)) {
            return udid;
        }
        SharedPreferences sp = context.getSharedPreferences(UDID_SHARE_FILE, Context.MODE_PRIVATE);
        udid = sp.getString(UDID_KEY, null);
        if (StringUtil.isEmpty(udid)) {
            // A 36-character UUID without its four hyphens leaves 32 hex characters; commit writes
            // synchronously, and the method's lock keeps two first callers from storing different
            // values.
            udid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(UDID_KEY, udid).commit();
        }
        return udid;
    }
}
