package cn.com.talletia.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.talletia.android.common.log.Log;

/**
 * SharedPreferences读写工具，按文件名与键读写
 */
public class SharedPreferencesUtil {

    private static final String TAG = SharedPreferencesUtil.class.getSimpleName();

    private static SharedPreferencesUtil instance;

    private final Context context;

    private SharedPreferencesUtil(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /**
     * 应用的实例（应用重建时，如每个Robolectric测试，换用新应用的实例）
     */
    public static synchronized SharedPreferencesUtil getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != (app != null ? app : context)) {
            instance = new SharedPreferencesUtil(context);
        }
        return instance;
    }

    private SharedPreferences sp(String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public int getInt(String fileName, String key, int defValue) {
        return sp(fileName).getInt(key, defValue);
    }

    public boolean addOrModifyInt(String fileName, String key, int value) {
        return sp(fileName).edit().putInt(key, value).commit();
    }

    public String getString(String fileName, String key, String defValue) {
        return sp(fileName).getString(key, defValue);
    }

    /**
     * 读取字符串，不存在时返回空串
     */
    public String getString(String fileName, String key) {
        return getString(fileName, key, "");
    }

    public boolean addOrModify(String fileName, String key, String value) {
        return sp(fileName).edit().putString(key, value).commit();
    }

    /**
     * 以可被其它应用读取的方式写入；系统不再允许全局可读文件时（API 24起）退回私有模式
     */
    @SuppressWarnings("deprecation")
    public boolean addOrModifyAllowOtherAppRead(String fileName, String key, String value) {
        SharedPreferences objSp;
        try {
            objSp = context.getSharedPreferences(fileName, Context.MODE_WORLD_READABLE);
        } catch (SecurityException e) {
            Log.w(TAG, "MODE_WORLD_READABLE not allowed, use MODE_PRIVATE: " + fileName);
            objSp = sp(fileName);
        }
        return objSp.edit().putString(key, value).commit();
    }
}
