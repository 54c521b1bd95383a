/*
 * Maps the default Locale to one of two fixed IDs by language code alone, so any Chinese variant
 * such as zh_TW gets 2052 and every other language gets 1033.
 */
package cn.com.talletia.android.common.util;

import java.util.Locale;

/**
 * 语言ID工具：服务端以Windows LCID表示语言，2052为简体中文，1033为英文
 */
public class LocaleUtil {

    public static final String LOCALE_ID_ZH_CN = "2052";
    public static final String LOCALE_ID_EN_US = "1033";

    private LocaleUtil() {
    }

    /**
     * 按当前系统语言返回语言ID，中文返回2052，其它语言返回1033
     */
    public static String getLocaleID() {
        Locale locale = Locale.getDefault();
        if (locale != null && "zh".equalsIgnoreCase(locale.getLanguage())) {
            return LOCALE_ID_ZH_CN;
        }
        return LOCALE_ID_EN_US;
    }
}
