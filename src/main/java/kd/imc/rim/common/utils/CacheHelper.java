/*
 * Thin wrapper over the platform's distributed sessionless cache in region imc-rim. Values are
 * read back as strings, and a put with a null value acts as a remove.
 */
package kd.imc.rim.common.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 发票云收票的分布式缓存（字符串值）
 */
public class CacheHelper {
    private static final String REGION = "imc-rim";
    /** 未指定超时时间时的缓存秒数 */
    private static final int DEFAULT_TIMEOUT = 3600;

    private static DistributeSessionlessCache cache() {
        // The cache is looked up from the factory on every call rather than held in a field.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    public static String get(String key) {
        Object value = cache().get(key);
        return value == null ? null : value.toString();
    }

    public static void put(String key, String value) {
        put(key, value, DEFAULT_TIMEOUT);
    }

    public static void put(String key, String value, int timeoutSeconds) {
        // A null key is ignored silently in put and remove, while get passes it on to the cache.
        if (key == null) {
            return;
        }
        if (value == null) {
            cache().remove(key);
            return;
        }
        cache().put(key, value, timeoutSeconds);
    }

    public static void remove(String key) {
        if (key != null) {
            cache().remove(key);
        }
    }
}
