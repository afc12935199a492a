package kd.fi.frm.common.cache.gl;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;

/**
 * 总账对账的缓存入口
 */
public class CacheHelper {
    /** The temp-file cache that exported files are handed out from. */
    public static TempFileCache getTempFileCache() {
        return CacheFactory.getCommonCacheFactory().getTempFileCache();
    }
}
