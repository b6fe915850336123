// Stand-in for the host platform (not the real platform): the shared state of one run and the printer of platform actions.
package kd.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;

public final class Host {
    /** every line printed in this run, for tests */
    public static final List<String> OUT = new ArrayList<>();
    public static final MemStore STORE = new MemStore();
    public static final Map<String, Object> SETTINGS = new HashMap<>();
    /** listeners registered on controls: control -> listeners */
    public static final Map<Object, List<Object>> LISTENERS = new HashMap<>();
    public static boolean quiet;
    /** prints a data entity inside a map or list by its values */
    private static final com.alibaba.fastjson.serializer.SerializeConfig PRINT_CONFIG = new com.alibaba.fastjson.serializer.SerializeConfig();

    static {
        PRINT_CONFIG.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) ->
                serializer.write(((DynamicObject) object).values()));
    }

    private Host() {
    }

    public static void reset() {
        OUT.clear();
        STORE.clear();
        SETTINGS.clear();
        LISTENERS.clear();
        HostFiles.clear();
        HostCache.clear();
        HostDb.reset();
        kd.bos.mutex.DataMutex.clear();
    }

    public static void print(String line) {
        OUT.add(line);
        if (!quiet) {
            System.out.println(line);
        }
    }

    /** a platform call on a control prints; other plain calls are only kept */
    public static void call(Object src, String method, Object... args) {
        if (src instanceof Control) {
            print("[control " + ((Control) src).getKey() + "] " + method + "(" + text(args) + ")");
        }
    }

    public static void listen(Object src, Object... listeners) {
        LISTENERS.computeIfAbsent(src, k -> new ArrayList<>()).addAll(Arrays.asList(listeners));
    }

    /** the class of a control named by its simple name */
    public static String controlClass(String simple) {
        String[] pkgs = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.chart.", "kd.bos.form.container.", "kd.bos.list.",
            "kd.bos.report.", "kd.bos.ext.form.control.", "kd.bos.filter."};
        for (String p : pkgs) {
            try {
                Class.forName(p + simple);
                return p + simple;
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return simple;
    }

    public static String text(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; args != null && i < args.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(text(args[i]));
        }
        return sb.toString();
    }

    public static String text(Object o) {
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Enum) {
            return String.valueOf(o);
        }
        if (o instanceof DynamicObject) {
            return ((DynamicObject) o).toString();
        }
        if (o instanceof Object[]) {
            return "[" + text((Object[]) o) + "]";
        }
        if (o instanceof Collection && !((Collection<?>) o).isEmpty() && ((Collection<?>) o).iterator().next() instanceof DynamicObject) {
            return "[" + text(((Collection<?>) o).toArray()) + "]";
        }
        if (o instanceof Map || o instanceof Collection || o.getClass().getName().startsWith("com.alibaba")) {
            try {
                return JSON.toJSONString(o, PRINT_CONFIG, SerializerFeature.WriteDateUseDateFormat,
                        SerializerFeature.DisableCircularReferenceDetect);
            } catch (RuntimeException e) {
                return String.valueOf(o);
            }
        }
        if (o instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) o);
        }
        if (o instanceof byte[]) {
            return "bytes(" + ((byte[]) o).length + ")";
        }
        StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
        boolean first = true;
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object v = f.get(o);
                    if (v != null && v != o) {
                        sb.append(first ? "" : ", ").append(f.getName().replaceFirst("^f(?=[A-Z])", "")).append('=').append(text(v));
                        first = false;
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // a field that cannot be read is left out
                }
            }
        }
        return sb.append('}').toString();
    }
}
