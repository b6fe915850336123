// Stand-in for the host platform (not the real platform): a distributed cache region, kept in memory.
package kd.bos.cache;

import java.util.Map;

import kd.host.HostCache;

public class DistributeSessionlessCache {
    private final Map<String, Object> values;

    public DistributeSessionlessCache(String region) {
        this.values = HostCache.region(region);
    }

    public long inc(String key) {
        long v = values.get(key) == null ? 0L : Long.parseLong(values.get(key).toString());
        values.put(key, String.valueOf(v + 1));
        return v + 1;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * The timeout is ignored in this stub, so the value stays until removed; the platform cache
     * drops it once the timeout has passed.
     */
    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }
}
