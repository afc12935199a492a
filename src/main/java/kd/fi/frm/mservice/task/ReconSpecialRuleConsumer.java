/*
 * Runs queued detail-reconciliation tasks; each message is a map with the task id, a parameter
 * model and an optional ledger parameter. The stored task status picks the path: a missing or
 * ended task is acknowledged and dropped, and a running one is denied after ten seconds for
 * redelivery. Any other task is started, narrowed to its own org and app, and executed. Any
 * throwable marks the task as errored in the database and cache, and the finally block answers the
 * message once.
 */
package kd.fi.frm.mservice.task;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.IReconciliationService;
import kd.fi.frm.mservice.impl.detail.ReconDetailService;
import kd.fi.frm.mservice.impl.detail.ReconciliationDetailService;

/**
 * 专项规则（明细）对账任务的消息：{taskId, batchNo, paramModel, glparam}，同对账任务消息。
 * 任务已结束的消息应答后丢弃，进行中的 10 秒后拒绝（重发）；否则按任务的组织与业务系统执行明细对账，
 * 失败时任务记为异常
 */
public class ReconSpecialRuleConsumer implements MessageConsumer {
    private static final Log log = LogFactory.getLog(ReconSpecialRuleConsumer.class);

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        if (message == null) {
            acker.ack(messageId);
            return;
        }
        // Set only on the running-task path; the finally block then denies instead of
        // acknowledging.
        boolean deny = false;
        TaskInfo taskInfo = null;
        Object taskId = null;
        try {
            Map<String, Object> params = (Map<String, Object>) message;
            taskId = params.get("taskId");
            // A missing or non-numeric taskId makes parseLong throw, reaching the catch with
            // taskInfo null, so only the error cache entry is written.
            taskInfo = TaskDao.getTaskInfo(Long.parseLong(String.valueOf(taskId)));
            if (taskInfo == null) {
                return;
            }
            TaskStatusEnum status = taskInfo.getTaskStatus();
            if (status == TaskStatusEnum.FINISHED || status == TaskStatusEnum.STOPPED || status == TaskStatusEnum.ERROR) {
                return;
            }
            if (status == TaskStatusEnum.DOING) {
                deny = true;
                // The pause keeps redelivery from cycling rapidly while the task runs; an
                // interrupt goes to the catch and marks the task errored, yet the message is still
                // denied.
                Thread.sleep(10 * 1000L);
                return;
            }
            Object model = params.get("paramModel");
            if (model == null) {
                throw new IllegalArgumentException(ResManager.loadKDString("对账任务参数在传递中丢失", "ReconSpecialRuleConsumer_0",
                        "fi-frm-mservice"));
            }
            ReconciliationParamModel paramModel = (ReconciliationParamModel) model;
            RelationDataParam3 glParam = (RelationDataParam3) params.get("glparam");
            // Clearing first leaves the service exactly one org and one app, the task's, whatever
            // the message carried.
            paramModel.getOrgIds().clear();
            paramModel.getOrgIds().add(taskInfo.getOrgId());
            paramModel.getAppIds().clear();
            paramModel.getAppIds().add(taskInfo.getAppId());
            paramModel.setDataType(DataTypeEnum.Detail);
            paramModel.setTaskInfo(taskInfo);
            TaskDao.startTask(taskInfo, Instance.getInstanceId(), new Date(), SerializationUtils.toJsonString(params));
            // Once the status is DOING, a redelivered copy of this message takes the deny path.
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null, null,
                    TaskStatusEnum.DOING, null, null);
            // The ledger parameter's accounting org, when set, decides whose frm_detail_dapmul
            // flag chooses ReconDetailService over ReconciliationDetailService.
            Long orgId = glParam != null && glParam.getAcctOrgID() != null ? glParam.getAcctOrgID() : taskInfo.getOrgId();
            IReconciliationService service = FaBillParamUtils.getBooleanValue(orgId, "frm_detail_dapmul")
                    ? new ReconDetailService(paramModel, glParam) : new ReconciliationDetailService(paramModel, glParam);
            service.execute();
        } catch (Throwable e) {
            log.error("detail reconciliation failed", e);
            try {
                if (taskInfo != null) {
                    taskInfo.setConsumed(true);
                    taskInfo.setTaskStatus(TaskStatusEnum.ERROR);
                    taskInfo.setError(new String[] {e.getMessage(), ThrowableHelper.toString(e)});
                    AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()),
                            ReconcilationResultEnum.error, null, TaskStatusEnum.ERROR, null, taskInfo.getError());
                }
                AppCacheHelper.putResultCache("fi_ai_reconciliationError_" + taskId, e.getMessage());
            } catch (RuntimeException cacheError) {
                // Recording failures are only logged, so the finally block still answers the
                // message.
                log.error("the failure could not be recorded", cacheError);
            }
        } finally {
            if (deny) {
                acker.deny(messageId);
            } else {
                acker.ack(messageId);
            }
        }
    }
}
