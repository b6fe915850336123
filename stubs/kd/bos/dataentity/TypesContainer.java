// Stand-in for the host platform (not the real platform): one instance per class name.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new HashMap<>();

    public static synchronized Object getOrRegisterSingletonInstance(String className) {
        return SINGLETONS.computeIfAbsent(className, n -> {
            try {
                return Class.forName(n).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no class " + n, e);
            }
        });
    }
}
