// Stand-in for the host platform (not the real platform): the caches, kept in memory.
package kd.bos.cache;

public class CommonCacheFactory {
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return new DistributeSessionlessCache(region);
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
