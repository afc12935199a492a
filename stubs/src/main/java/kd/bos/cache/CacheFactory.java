// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.cache;

/** The host's caches; the stand-in has the temp-file cache. */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
