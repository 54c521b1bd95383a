/*
 * Checks for null or empty strings and for common container types.
 */
package cn.com.talletia.android.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 字符串及对象判空工具
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * 字符串为null或长度为0
     */
    public static boolean isEmpty(String str) {
        // Whitespace is not trimmed, so " " counts as non-empty.
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 对象为null，或为空字符串、空集合、空Map、空数组
     */
    public static boolean isEmptyObj(Object obj) {
        // CharSequence covers StringBuilder as well as String, and Array.getLength handles
        // primitive arrays too; any other non-null object is never empty.
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    public static boolean isNotEmptyObj(Object obj) {
        return !isEmptyObj(obj);
    }
}
