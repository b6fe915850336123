// Stand-in for the host platform (not the real platform): the distributed caches, kept in memory.
package kd.host;

import java.util.HashMap;
import java.util.Map;

public final class HostCache {
    private static final Map<String, Map<String, Object>> REGIONS = new HashMap<>();

    private HostCache() {
    }

    static void clear() {
        REGIONS.clear();
    }

    public static Map<String, Object> region(String name) {
        return REGIONS.computeIfAbsent(name, k -> new HashMap<>());
    }
}
