/*
 * Wraps one shared Gson instance for converting objects to and from JSON. The same exclusion rule
 * applies in both directions, but only an @Expose flag set to false removes a field, so
 * unannotated fields still take part. When Gson rejects a class during serializing, the code falls
 * back to a reflective walk of the class hierarchy. Parsing returns null instead of throwing on
 * empty input or malformed JSON.
 */
package cn.com.talletia.android.common.util;

import cn.com.talletia.android.common.log.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * JSON 序列化工具（Gson）。
 * 字段上 {@code @Expose(serialize = false)} / {@code @Expose(deserialize = false)} 的字段不参与
 * 序列化 / 反序列化；其它字段按字段名原样输出（服务端报文字段即为字段名，如 RC、RM）。
 */
public class JsonUtil {

    private static final String TAG = JsonUtil.class.getSimpleName();

    /**
     * HTML escaping is off, so characters such as < and = are written literally instead of as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .addSerializationExclusionStrategy(new ExposeStrategy(true))
            .addDeserializationExclusionStrategy(new ExposeStrategy(false))
            .create();

    private JsonUtil() {
    }

    public static String toJson(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return GSON.toJson(obj);
        } catch (IllegalArgumentException e) {
            // 子类重新声明了父类的同名字段（Gson不允许），按子类字段优先逐字段输出
            return toJsonByFields(obj);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        // Null is returned both for empty input and for a parse failure, so callers cannot tell
        // the two apart.
        if (StringUtil.isEmpty(json) || clazz == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            Log.w(TAG, "fromJson error: " + clazz.getName(), e);
            return null;
        }
    }

    /**
     * Use this form for generic targets such as a List of a bean type, where a Class object would
     * lose the element type.
     */
    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        if (StringUtil.isEmpty(json) || typeToken == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, typeToken.getType());
        } catch (Exception e) {
            Log.w(TAG, "fromJson error: " + typeToken.getType(), e);
            return null;
        }
    }

    private static String toJsonByFields(Object obj) {
        JsonObject result = new JsonObject();
        Set<String> names = new HashSet<String>();
        ExposeStrategy strategy = new ExposeStrategy(true);
        // Walks from the runtime class up to, but not including, Object. Because the first name
        // seen is recorded, a subclass field hides a superclass field of the same name: if both
        // declare RC, only the subclass value is written.
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Static, transient and synthetic fields are skipped to match what Gson leaves out
                // by default, along with fields whose @Expose has serialize set to false.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || names.contains(f.getName()) || strategy.skip(f.getAnnotation(Expose.class))) {
                    continue;
                }
                names.add(f.getName());
                try {
                    f.setAccessible(true);
                    Object value = f.get(obj);
                    // Null values are omitted, matching Gson's default of not writing null fields.
                    if (value != null) {
                        JsonElement element = GSON.toJsonTree(value);
                        result.add(f.getName(), element);
                    }
                } catch (Exception e) {
                    // A field that fails, including a nested value that Gson rejects in the same
                    // way, is logged and left out while the other fields are still written.
                    Log.w(TAG, "toJson field error: " + f.getName(), e);
                }
            }
        }
        return GSON.toJson(result);
    }

    private static class ExposeStrategy implements ExclusionStrategy {
        private final boolean serialize;

        ExposeStrategy(boolean serialize) {
            this.serialize = serialize;
        }

        boolean skip(Expose expose) {
            if (expose == null) {
                return false;
            }
            // For serialization only @Expose(serialize = false) excludes a field, and for
            // deserialization only deserialize = false does, so a field can be written but never
            // read back, or the reverse.
            return serialize ? !expose.serialize() : !expose.deserialize();
        }

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return skip(f.getAnnotation(Expose.class));
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }
}
