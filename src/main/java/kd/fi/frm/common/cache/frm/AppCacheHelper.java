package kd.fi.frm.common.cache.frm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;

/**
 * 对账任务的应用缓存：每个批次一个 Map，任务 id -> Base64 的 TaskInfo；
 * 另有结果缓存（键 -> 文本）、结果清单（键 -> {字段 -> 缓存数据集 id}）与文本列表（键 -> 多个文本）
 */
public class AppCacheHelper {
    private static final String BATCH_PREFIX = "frm_task_batch_";
    private static final String MAP_PREFIX = "frm_task_map_";
    private static final String RESULT_PREFIX = "frm_task_result_";
    private static final String LIST_PREFIX = "frm_task_list_";
    // every read-change-write of a map entry goes through this lock
    private static final Object LOCK = new Object();

    private static IAppCache getCache() {
        return AppCache.get("frm");
    }

    /** The Base64 TaskInfo of one task of a batch, or null. */
    @SuppressWarnings("unchecked")
    public static String getTaskCache(String batchNo, String taskId) {
        Map<String, String> batch = getCache().get(BATCH_PREFIX + batchNo, Map.class);
        return batch == null ? null : batch.get(taskId);
    }

    /**
     * Every task of the batch: task id -> Base64 TaskInfo; empty when the batch is unknown. Other
     * entries of the batch (task id + "." + name) are left out.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getBatchCache(String batchNo) {
        Map<String, String> batch = getCache().get(BATCH_PREFIX + batchNo, Map.class);
        Map<String, String> tasks = new HashMap<>();
        if (batch != null) {
            for (Map.Entry<String, String> entry : batch.entrySet()) {
                if (entry.getKey().indexOf('.') < 0) {
                    tasks.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return tasks;
    }

    /** Puts a text of a task in its batch, under task id + "." + name (e.g. the file of a detail export). */
    public static void putTaskCache(String batchNo, String key, String value) {
        putMapEntry(BATCH_PREFIX + batchNo, key, value);
    }

    /** Puts the task's state in its batch, under its id; a task stopped meanwhile stays stopped. */
    public static void putTaskCache(TaskInfo taskInfo) {
        synchronized (LOCK) {
            TaskInfo cached = getTaskInfo(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()));
            if (cached != null && isStopped(cached.getTaskStatus(), taskInfo.getTaskStatus())) {
                taskInfo.setTaskStatus(TaskStatusEnum.STOPPED);
            }
            putMapEntry(BATCH_PREFIX + taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()),
                    SerializationUtils.serializeToBase64(taskInfo));
        }
    }

    /** The cached state of a task, or null. */
    public static TaskInfo getTaskInfo(String batchNo, String taskId) {
        String cached = getTaskCache(batchNo, taskId);
        return StringUtils.isEmpty(cached) ? null : (TaskInfo) SerializationUtils.deSerializeFromBase64(cached);
    }

    /**
     * Changes the state of a task in the cache and in its frm_task row; a null argument leaves
     * that part as it is. FINISHED sets the percent to 100, and every end state sets the end time
     * (now when none is given). A stopped task keeps its status.
     */
    public static void updateTaskStatusWithDB(String batchNo, String taskId, ReconcilationResultEnum code, Integer percent,
                                              TaskStatusEnum status, Date endTime, String[] error) {
        boolean over = status == TaskStatusEnum.FINISHED || status == TaskStatusEnum.STOPPED || status == TaskStatusEnum.ERROR;
        if (over && endTime == null) {
            endTime = new Date();
        }
        if (status == TaskStatusEnum.FINISHED && percent == null) {
            percent = 100;
        }
        synchronized (LOCK) {
            TaskInfo taskInfo = getTaskInfo(batchNo, taskId);
            if (taskInfo != null) {
                if (isStopped(taskInfo.getTaskStatus(), status)) {
                    return;
                }
                if (status != null) {
                    taskInfo.setTaskStatus(status);
                }
                if (code != null) {
                    taskInfo.setCode(code);
                }
                if (percent != null) {
                    taskInfo.setPercent(percent);
                }
                if (error != null) {
                    taskInfo.setError(error);
                }
                putTaskCache(taskInfo);
            }
            DynamicObject task = BusinessDataServiceHelper.loadSingle("frm_task", "id,taskstatus,reconresult,percent,endtime,error,error_tag",
                    new QFilter("id", QCP.equals, Long.valueOf(taskId)).toArray());
            if (task == null || isStopped(TaskStatusEnum.getEnum(task.getString("taskstatus")), status)) {
                return;
            }
            if (status != null) {
                task.set("taskstatus", status.getValue());
            }
            if (code != null) {
                task.set("reconresult", code.getIndex());
            }
            if (percent != null) {
                task.set("percent", percent);
            }
            if (endTime != null) {
                task.set("endtime", endTime);
            }
            if (error != null && error.length > 0) {
                task.set("error", error[0]);
                task.set("error_tag", error.length > 1 ? error[1] : error[0]);
            }
            SaveServiceHelper.save(new DynamicObject[] {task});
        }
    }

    /** The running task was stopped from the pages; false without a task. */
    public static boolean isTaskStopped(TaskInfo taskInfo) {
        if (taskInfo == null) {
            return false;
        }
        TaskInfo cached = getTaskInfo(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()));
        return cached != null && cached.getTaskStatus() == TaskStatusEnum.STOPPED;
    }

    /** Ends the running task as FINISHED with its result; nothing without a task. */
    public static void finishTask(TaskInfo taskInfo, ReconcilationResultEnum code) {
        if (taskInfo == null) {
            return;
        }
        taskInfo.setCode(code);
        taskInfo.setConsumed(true);
        updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), code, 100, TaskStatusEnum.FINISHED,
                new Date(), null);
    }

    private static boolean isStopped(TaskStatusEnum current, TaskStatusEnum next) {
        return current == TaskStatusEnum.STOPPED && next != null && next != TaskStatusEnum.STOPPED;
    }

    public static void putResultCache(String key, String value) {
        getCache().put(RESULT_PREFIX + key, value);
    }

    public static String getResultCache(String key) {
        return getCache().get(RESULT_PREFIX + key, String.class);
    }

    public static void removeResultCache(String key) {
        getCache().remove(RESULT_PREFIX + key);
    }

    /** Adds one entry to the map kept under the key, e.g. a result data set id under a task id. */
    public static void put(String key, String field, String value) {
        putMapEntry(MAP_PREFIX + key, field, value);
    }

    /** The map kept under the key; empty when there is none. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getAll(String key) {
        Map<String, String> map = getCache().get(MAP_PREFIX + key, Map.class);
        return map == null ? new HashMap<>() : new HashMap<>(map);
    }

    /** Drops the map kept under the key. */
    public static void removeAll(String key) {
        getCache().remove(MAP_PREFIX + key);
    }

    /** Adds a text to the list kept under the key, e.g. the summaries of a detail run. */
    @SuppressWarnings("unchecked")
    public static void addList(String key, String value) {
        synchronized (LOCK) {
            List<String> old = getCache().get(LIST_PREFIX + key, List.class);
            List<String> list = old == null ? new ArrayList<>() : new ArrayList<>(old);
            list.add(value);
            getCache().put(LIST_PREFIX + key, list);
        }
    }

    /** The texts listed under the key; empty when there are none. */
    @SuppressWarnings("unchecked")
    public static String[] getList(String key) {
        List<String> list = getCache().get(LIST_PREFIX + key, List.class);
        return list == null ? new String[0] : list.toArray(new String[0]);
    }

    public static void removeList(String key) {
        getCache().remove(LIST_PREFIX + key);
    }

    @SuppressWarnings("unchecked")
    private static void putMapEntry(String cacheKey, String field, String value) {
        synchronized (LOCK) {
            Map<String, String> old = getCache().get(cacheKey, Map.class);
            Map<String, String> map = old == null ? new HashMap<>() : new HashMap<>(old);
            map.put(field, value);
            getCache().put(cacheKey, map);
        }
    }
}
