// Stand-in for the host platform (not the real platform): where caches come from.
package kd.bos.cache;

public class CacheFactory {
    private static final CommonCacheFactory FACTORY = new CommonCacheFactory();

    public static CommonCacheFactory getCommonCacheFactory() {
        return FACTORY;
    }
}
