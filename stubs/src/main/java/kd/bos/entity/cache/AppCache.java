// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cache of an app, shared by every page and background thread of the process. */
public class AppCache {
    private static final Map<String, IAppCache> APPS = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return APPS.computeIfAbsent(appId, id -> new IAppCache() {
            private final Map<String, Object> entries = new ConcurrentHashMap<>();

            public <T> T get(String key, Class<T> type) {
                return type.cast(entries.get(key));
            }

            public void put(String key, Object value) {
                entries.put(key, value);
            }

            public void remove(String key) {
                entries.remove(key);
            }
        });
    }
}
