// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.algo;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The data-set engine: builders, and cached data sets kept by id for the process. */
public class Algo {
    private static final Map<String, CachedDataSet> CACHED = new ConcurrentHashMap<>();
    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The cached data set of the id; an unknown id is an error, as when the cache has expired. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = CACHED.get(String.valueOf(cacheId));
        if (cached == null) {
            throw new IllegalStateException("no cached data set " + cacheId);
        }
        return cached;
    }

    /** Keeps the rows under a new id. */
    public static CachedDataSet cache(RowMeta rowMeta, List<Object[]> values) {
        CachedDataSet cached = new CachedDataSet(UUID.randomUUID().toString(), rowMeta, values);
        CACHED.put(cached.getCacheId(), cached);
        return cached;
    }
}
