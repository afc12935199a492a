package kd.fi.frm.common.cache.frm;

import java.util.Map;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 对账任务的应用缓存：每个批次一个 Map，任务 id -> Base64 的 TaskInfo
 */
public class AppCacheHelper {
    private static final String BATCH_PREFIX = "frm_task_batch_";

    private static IAppCache getCache() {
        return AppCache.get("frm");
    }

    /** The Base64 TaskInfo of one task of a batch, or null. */
    @SuppressWarnings("unchecked")
    public static String getTaskCache(String batchNo, String taskId) {
        Map<String, String> batch = getCache().get(BATCH_PREFIX + batchNo, Map.class);
        return batch == null ? null : batch.get(taskId);
    }
}
