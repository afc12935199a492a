// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/** The cache of one page; every PageCache of the same page id reads the same entries. */
public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final String pageId;
    private final Map<String, String> entries;

    public PageCache(String pageId, boolean ignored) {
        this.pageId = pageId;
        this.entries = PAGES.computeIfAbsent(pageId, id -> new ConcurrentHashMap<>());
    }

    public String getPageId() {
        return pageId;
    }

    public String get(String key) {
        return entries.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
