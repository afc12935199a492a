package kd.fi.frm.common.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.mq.ReconciliationPublish;

/**
 * 对账任务（frm_task）的读写
 */
public class TaskDao {
    private static final String TASK = "frm_task";

    /**
     * The tasks not yet over (not started or running) for the model's orgs and apps, and for its
     * period when it has one; never null. Rows carry id, batchno, org, bizapp and taskstatus.
     */
    public static DynamicObjectCollection getExistTasks(ReconciliationParamModel paramModel) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("taskstatus", QCP.in,
                new String[] {TaskStatusEnum.NOT_START.getValue(), TaskStatusEnum.DOING.getValue()}));
        if (paramModel.getOrgIds() != null && !paramModel.getOrgIds().isEmpty()) {
            filters.add(new QFilter("org", QCP.in, paramModel.getOrgIds()));
        }
        if (paramModel.getAppIds() != null && !paramModel.getAppIds().isEmpty()) {
            filters.add(new QFilter("bizapp", QCP.in, paramModel.getAppIds()));
        }
        if (!paramModel.isInit() && paramModel.getPeriodId() != null && paramModel.getPeriodId() != 0L) {
            filters.add(new QFilter("period", QCP.equals, paramModel.getPeriodId()));
        }
        return QueryServiceHelper.query(TASK, "id,batchno,org,bizapp,taskstatus", filters.toArray(new QFilter[0]));
    }

    /** A new task of a launch of its own, by the current user. */
    public static DynamicObject buildTask(long orgId, String appId, ReconciliationParamModel paramModel) {
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject task = buildTask(orgId, appId, paramModel, EntityMetadataCache.getDataEntityType(TASK), userId, now, null);
        task.set("batchno", batchNo(now, userId, UUID.randomUUID().toString().substring(0, 8)));
        return task;
    }

    /**
     * A new, unsaved task for the org and app. Tasks built with the same user, time and instance
     * belong to one launch and share its batch number.
     */
    public static DynamicObject buildTask(long orgId, String appId, ReconciliationParamModel paramModel, MainEntityType taskType,
                                          long currUserId, Date now, String instanceNumber) {
        DynamicObject task = new DynamicObject(taskType);
        task.set("batchno", batchNo(now, currUserId, instanceNumber));
        task.set("org", orgId);
        task.set("bizapp", appId);
        task.set("booktype", paramModel.getBookTypeId());
        Long periodId = paramModel.getPeriodId();
        if (paramModel.isInit() || periodId == null || periodId == 0L) {
            // an init run reconciles the opening balances of the book's start period
            periodId = getStartPeriodId(orgId, paramModel.getBookTypeId());
        }
        task.set("period", periodId == null || periodId == 0L ? null : periodId);
        task.set("taskstatus", TaskStatusEnum.NOT_START.getValue());
        task.set("reconresulttype", getResultType(paramModel));
        task.set("percent", 0);
        task.set("creator", currUserId);
        task.set("createtime", now);
        task.set("instance", instanceNumber);
        return task;
    }

    private static String batchNo(Date now, long userId, String suffix) {
        String batchNo = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(now) + "-" + userId;
        return StringUtils.isEmpty(suffix) ? batchNo : batchNo + "-" + Math.abs(suffix.hashCode());
    }

    private static Long getStartPeriodId(long orgId, Long bookTypeId) {
        if (bookTypeId == null) {
            return null;
        }
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "startperiod",
                new QFilter[] {new QFilter("org", QCP.equals, orgId), new QFilter("bookstype", QCP.equals, bookTypeId),
                    new QFilter("enable", QCP.equals, "1")});
        return book == null || book.get("startperiod") == null ? null : book.getLong("startperiod");
    }

    /** 1 period close, 2 init, 3 detail, 4 started through the API. */
    private static String getResultType(ReconciliationParamModel paramModel) {
        if (paramModel.isApi()) {
            return "4";
        }
        if (paramModel.getDataType() == DataTypeEnum.Detail) {
            return "3";
        }
        return paramModel.isInit() ? "2" : "1";
    }

    public static void addNew(DynamicObject task, Supplier<? extends ReconciliationPublish> publishSupplier) {
        addNew(Collections.singletonList(task), publishSupplier);
    }

    /**
     * Saves the tasks, puts each one's state in the cache of its batch and sends one message per
     * task. Each message carries its own copy of the parameters, since the consumer narrows them.
     */
    public static void addNew(List<DynamicObject> tasks, Supplier<? extends ReconciliationPublish> publishSupplier) {
        if (tasks.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
        for (DynamicObject task : tasks) {
            AppCacheHelper.putTaskCache(toTaskInfo(task));
        }
        for (DynamicObject task : tasks) {
            ReconciliationPublish publisher = publishSupplier.get();
            Map<String, Object> message = new HashMap<>(8);
            message.put("taskId", task.getPkValue());
            message.put("batchNo", task.getString("batchno"));
            if (publisher.getParamModel() != null) {
                message.put("paramModel", SerializationUtils.fromJsonString(
                        SerializationUtils.toJsonString(publisher.getParamModel()), ReconciliationParamModel.class));
            }
            if (publisher.getGlParam() != null) {
                message.put("glparam", SerializationUtils.fromJsonString(
                        SerializationUtils.toJsonString(publisher.getGlParam()), RelationDataParam3.class));
            }
            publisher.publish(message);
        }
    }

    /** The state of the task as stored, or null when the task is gone. */
    public static TaskInfo getTaskInfo(long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne(TASK, "id,batchno,org,bizapp,percent,taskstatus,reconresult,reconplan",
                new QFilter("id", QCP.equals, taskId).toArray());
        if (task == null) {
            return null;
        }
        TaskInfo taskInfo = toTaskInfo(task);
        int result = task.getInt("reconresult");
        if (result != 0) {
            taskInfo.setCode(ReconcilationResultEnum.getOrgTypeEnumByIndex(result));
        }
        if (task.get("reconplan") != null && task.getLong("reconplan") != 0L) {
            taskInfo.setPlanId(task.getLong("reconplan"));
        }
        return taskInfo;
    }

    private static TaskInfo toTaskInfo(DynamicObject task) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(task.getLong("id"));
        taskInfo.setBatchNo(task.getString("batchno"));
        Object org = task.get("org");
        taskInfo.setOrgId(org instanceof DynamicObject ? (Long) ((DynamicObject) org).getPkValue() : task.getLong("org"));
        Object app = task.get("bizapp");
        taskInfo.setAppId(app instanceof DynamicObject ? String.valueOf(((DynamicObject) app).getPkValue()) : (String) app);
        taskInfo.setPercent(task.getInt("percent"));
        TaskStatusEnum status = TaskStatusEnum.getEnum(task.getString("taskstatus"));
        taskInfo.setTaskStatus(status == null ? TaskStatusEnum.NOT_START : status);
        return taskInfo;
    }

    /** Marks the task as running on the instance and keeps the message it runs from; a stopped task stays stopped. */
    public static void startTask(TaskInfo taskInfo, String instanceId, Date beginTime, String paramsJson) {
        DynamicObject task = load(taskInfo.getId());
        if (task != null && !TaskStatusEnum.STOPPED.getValue().equals(task.getString("taskstatus"))) {
            task.set("taskstatus", TaskStatusEnum.DOING.getValue());
            task.set("begintime", beginTime);
            task.set("instance", instanceId);
            task.set("apiparam_tag", paramsJson);
            SaveServiceHelper.save(new DynamicObject[] {task});
        }
        taskInfo.setTaskStatus(TaskStatusEnum.DOING);
    }

    /** Records the plan that the task runs. */
    public static void updatePlan(long taskId, Long planId) {
        DynamicObject task = load(taskId);
        if (task != null) {
            task.set("reconplan", planId);
            SaveServiceHelper.save(new DynamicObject[] {task});
        }
    }

    /**
     * Adds one row per reconciled plan row to the task, with the time it took and the data rule
     * entries that fed it.
     */
    public static void addPlanEntry(long taskId, long planDetailId, Date begin, Date end, List<Long> ruleEntryIds) {
        DynamicObject task = load(taskId);
        if (task == null) {
            return;
        }
        DynamicObjectCollection planEntries = task.getDynamicObjectCollection("planentry");
        DynamicObject planEntry = planEntries.addNew();
        planEntry.set("plandetailid", planDetailId);
        planEntry.set("entrybegin", begin);
        planEntry.set("entryend", end);
        DynamicObjectCollection ruleEntries = planEntry.getDynamicObjectCollection("ruleentry");
        for (Long ruleEntryId : ruleEntryIds) {
            DynamicObject ruleEntry = ruleEntries.addNew();
            ruleEntry.set("ruleentryid", ruleEntryId);
            ruleEntry.set("detailbegin", begin);
            ruleEntry.set("detailend", end);
        }
        SaveServiceHelper.save(new DynamicObject[] {task});
    }

    private static DynamicObject load(Long taskId) {
        if (taskId == null || !QueryServiceHelper.exists(TASK, new QFilter("id", QCP.equals, taskId).toArray())) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(taskId, TASK);
    }

    /**
     * A task is over once it is finished, stopped or failed. Its state is read from the task
     * cache of its batch, else from frm_task; a task found in neither is over.
     */
    public static boolean isTaskOver(TaskInfo taskInfo) {
        String cached = AppCacheHelper.getTaskCache(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()));
        String status;
        if (StringUtils.isEmpty(cached)) {
            DynamicObject task = QueryServiceHelper.queryOne("frm_task", "taskstatus",
                    new QFilter("id", QCP.equals, taskInfo.getId()).toArray());
            if (task == null) {
                return true;
            }
            status = task.getString("taskstatus");
        } else {
            status = ((TaskInfo) SerializationUtils.deSerializeFromBase64(cached)).getTaskStatus().getValue();
        }
        return !TaskStatusEnum.NOT_START.getValue().equals(status) && !TaskStatusEnum.DOING.getValue().equals(status);
    }
}
