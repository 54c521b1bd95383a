package cn.com.talletia.android.common.log;

/**
 * 日志输出工具：统一的日志入口，转调 android.util.Log，可按级别关闭输出。
 */
public class Log {

    /** 当前输出级别，低于该级别的日志不输出（取值同 android.util.Log.VERBOSE..ERROR） */
    private static int level = android.util.Log.VERBOSE;

    /** 是否输出日志 */
    private static boolean enabled = true;

    private Log() {
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setLevel(int logLevel) {
        level = logLevel;
    }

    private static boolean loggable(int logLevel) {
        return enabled && logLevel >= level;
    }

    public static void v(String tag, String msg) {
        if (loggable(android.util.Log.VERBOSE)) {
            android.util.Log.v(tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (loggable(android.util.Log.VERBOSE)) {
            android.util.Log.v(tag, String.valueOf(msg), tr);
        }
    }

    public static void d(String tag, String msg) {
        if (loggable(android.util.Log.DEBUG)) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (loggable(android.util.Log.DEBUG)) {
            android.util.Log.d(tag, String.valueOf(msg), tr);
        }
    }

    public static void i(String tag, String msg) {
        if (loggable(android.util.Log.INFO)) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (loggable(android.util.Log.INFO)) {
            android.util.Log.i(tag, String.valueOf(msg), tr);
        }
    }

    public static void w(String tag, String msg) {
        if (loggable(android.util.Log.WARN)) {
            android.util.Log.w(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (loggable(android.util.Log.WARN)) {
            android.util.Log.w(tag, String.valueOf(msg), tr);
        }
    }

    public static void e(String tag, String msg) {
        if (loggable(android.util.Log.ERROR)) {
            android.util.Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (loggable(android.util.Log.ERROR)) {
            android.util.Log.e(tag, String.valueOf(msg), tr);
        }
    }
}
