/*
 * Finds resources by name and type with Resources.getIdentifier in the context's own package. It
 * then reads string resources by ID and parses key/value XML resources into maps. Every entry
 * point returns 0 or null instead of throwing when the context, a name, a type or an ID is
 * missing, so lookups can be chained safely.
 */
package cn.com.talletia.android.resource.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import cn.com.talletia.android.common.log.Log;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 按名称查找资源（库代码不依赖应用的R类）。名称不存在时资源ID为0（同 Resources.getIdentifier），
 * 字符串为null。
 * <p>res/xml 下的配置文件格式（getResourceHashMap）：</p>
 * <pre>
 * &lt;map&gt;
 *     &lt;entry key="键"&gt;值&lt;/entry&gt;
 *     &lt;entry key="键" value="值"/&gt;
 * &lt;/map&gt;
 * </pre>
 */
public class ResourceUtil {

    private static final String TAG = ResourceUtil.class.getSimpleName();

    private static final String TAG_ENTRY = "entry";
    private static final String ATTR_KEY = "key";
    private static final String ATTR_VALUE = "value";

    private final Context context;

    public ResourceUtil(Context context) {
        this.context = context;
    }

    /**
     * 按资源名称与类型（string、layout、id、style、xml…）取资源ID，不存在时为0
     */
    public int getResourceIdResNameAndResType(String resName, String resType) {
        // Any null input gives 0, the same value getIdentifier uses for not found, so callers have
        // only one value to test.
        if (context == null || resName == null || resType == null) {
            return 0;
        }
        // The lookup runs in context.getPackageName(), i.e. among the resources of the application
        // that hosts this code.
        return context.getResources().getIdentifier(resName, resType, context.getPackageName());
    }

    public int getLayoutResourceId(String resName) {
        return getResourceIdResNameAndResType(resName, "layout");
    }

    public int getIDResourceId(String resName) {
        return getResourceIdResNameAndResType(resName, "id");
    }

    public int getStyleResourceId(String resName) {
        return getResourceIdResNameAndResType(resName, "style");
    }

    public int getStringResourceId(String resName) {
        return getResourceIdResNameAndResType(resName, "string");
    }

    /**
     * 取字符串资源，ID为0或不存在时返回null
     */
    public String getResourceString(int resID) {
        // An ID of 0 stops here, so a failed getStringResourceId lookup passed in produces null
        // without an exception.
        if (context == null || resID == 0) {
            return null;
        }
        try {
            return context.getString(resID);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "string not found: 0x" + Integer.toHexString(resID));
            return null;
        }
    }

    public String getResourceString(String resName) {
        return getResourceString(getStringResourceId(resName));
    }

    /**
     * 读取 res/xml 下的键值配置文件
     *
     * @param xmlResId xml资源ID
     * @return 键值表，读取失败时为null
     */
    public Map<String, String> getResourceHashMap(int xmlResId) {
        if (context == null || xmlResId == 0) {
            return null;
        }
        // A fresh map is built on each call; a key that repeats is overwritten by its last entry.
        Map<String, String> map = new HashMap<String, String>();
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(xmlResId);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only entry start tags count; the enclosing map element and any other tags are
                // skipped.
                if (eventType == XmlPullParser.START_TAG && TAG_ENTRY.equals(parser.getName())) {
                    String key = parser.getAttributeValue(null, ATTR_KEY);
                    String value = parser.getAttributeValue(null, ATTR_VALUE);
                    // The value attribute wins; otherwise the element text is used and trimmed,
                    // e.g. <entry key="a"> x </entry> gives "x", and an empty <entry key="a"/>
                    // gives "".
                    if (value == null) {
                        value = parser.nextText();
                        value = value == null ? null : value.trim();
                    }
                    // Entries with no key attribute are dropped.
                    if (key != null) {
                        map.put(key, value);
                    }
                }
                // After nextText the parser sits on the entry's end tag, so this next() moves past
                // it and the loop does not see the entry twice.
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.w(TAG, "read xml map error: 0x" + Integer.toHexString(xmlResId), e);
            // Any parse or I/O error discards the partial map and returns null, so the caller gets
            // either the whole file or nothing.
            return null;
        } finally {
            if (parser != null) {
                // Closing in finally releases the parser whether parsing succeeded or failed.
                parser.close();
            }
        }
        return map;
    }

    public Context getContext() {
        return context;
    }
}
