/*
 * Formats a Date with a pattern supplied by the caller, using a new SimpleDateFormat in Locale.US
 * on each call; it returns null when the date is null or the pattern is empty.
 */
package cn.com.talletia.android.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化工具
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * 按格式输出日期，如 yyyy-MM-dd HH:mm:ss
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null || StringUtil.isEmpty(pattern)) {
            return null;
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
