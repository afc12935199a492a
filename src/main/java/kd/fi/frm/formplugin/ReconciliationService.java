/*
 * Consumes reconciliation task messages from a queue. Each message is a map carrying taskId,
 * batchNo, paramModel and optionally glparam. onMessage loads the task record and skips or defers
 * it by its stored status. It then narrows the parameter model to the task's org and app, marks
 * the task DOING in the database and cache, and hands off to execute, which picks a reconciliation
 * service by data type and init flag. Failures are written back as ERROR status plus a cached
 * error message, and the finally block either acks or denies the message.
 */
package kd.fi.frm.formplugin;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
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
import kd.fi.frm.mservice.impl.ReconciliationInitService;
import kd.fi.frm.mservice.impl.ReconciliationPeriodCloseService;
import kd.fi.frm.mservice.impl.detail.ReconDetailService;
import kd.fi.frm.mservice.impl.detail.ReconciliationDetailService;

public class ReconciliationService implements MessageConsumer {

    private static final Log log = LogFactory.getLog(ReconciliationService.class);

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {

        log.info("receive task message: {}", message);
        // A null payload is acked here, outside the try, so it is dropped rather than redelivered.
        if (message == null) {
            log.warn("对账任务接收的消息内容为空, messageId = {}", messageId);
            acker.ack(messageId);
            return;
        }

        boolean deny = false;
        RelationDataParam3 glParam = null;
        ReconciliationParamModel paramModel = null;
        TaskInfo taskInfo = null;
        Object taskId = null;
        String batchNo = null;

        // Every path in this try passes through the finally block, including the early returns for
        // a deleted or finished task. The message is therefore acked unless deny was set.
        try {
            log.info("################################# 对账，AbstractTask  开始执行 ################################# pageId:{}", message);
            Map<String, Object> params = (Map<String, Object>) message;
            taskId = params.get("taskId");
            batchNo = String.valueOf(params.get("batchNo"));
            // taskId is parsed through its string form, so a Long or a numeric String both work. A
            // missing taskId becomes "null", fails parsing, and lands in the catch block with
            // taskInfo still null.
            taskInfo = TaskDao.getTaskInfo(Long.parseLong(String.valueOf(taskId)));
            if (taskInfo == null) {
                log.info("对账任务已被删除，无需进行对账");
                return;
            }
            // A FINISHED, STOPPED or ERROR task means a repeated delivery, so it is acked and
            // dropped. A DOING task sets deny and waits 10 seconds before the finally block denies
            // the message for later redelivery. Any other status that is not NOT_START falls
            // through and runs.
            if (TaskStatusEnum.NOT_START != taskInfo.getTaskStatus()) {
                TaskStatusEnum taskStatus = taskInfo.getTaskStatus();
                if (TaskStatusEnum.FINISHED == taskStatus
                        || TaskStatusEnum.STOPPED == taskStatus
                        || TaskStatusEnum.ERROR == taskStatus) {
                    log.info("任务已完成，消息重复推送或者系统停止服务导致消息重新推送，应答消息！");
                    return;
                }else if(TaskStatusEnum.DOING == taskStatus){
                    log.info("消息重复推送或者系统停止服务导致消息重新推送，等待10秒后拒绝消息！");
                    deny = true;
                    Thread.sleep(10*1000);// 等待10秒后再拒绝消息
                    return;
                }
            }

            String instanceId = Instance.getInstanceId();
            Object objGlParam = params.get("glparam");
            if (objGlParam != null) {
                glParam = (RelationDataParam3) objGlParam;
            }

            Object reconParamModel = params.get("paramModel");
            if (reconParamModel == null) {
                throw new KDBizException(ResManager.loadKDString("对账任务参数在传递中丢失", "ReconciliationService_4", "fi-frm-formplugin", new Object[0]));
            }

            paramModel = (ReconciliationParamModel) reconParamModel;
            Set<Long> orgIds = paramModel.getOrgIds();
            // Empties the org and app sets taken from the model and refills each with the single
            // value from the task record. The run then follows the task, not the ids sent in the
            // message.
            orgIds.clear();
            orgIds.add(taskInfo.getOrgId());
            Set<String> appIds = paramModel.getAppIds();
            appIds.clear();
            appIds.add(taskInfo.getAppId());
            paramModel.setTaskInfo(taskInfo);

            // 将任务设置为“正在执行”
            Date beginTime = new Date();
            TaskDao.startTask(taskInfo, instanceId, beginTime, SerializationUtils.toJsonString(params));
            AppCacheHelper.updateTaskStatusWithDB(batchNo, taskId.toString(), null, null, TaskStatusEnum.DOING, null, null);
            execute(paramModel, glParam);
            log.info("################################# 对账，AbstractTask  执行结束 ## 结果集");
        }catch (Throwable exception) {
			log.error("################################# 对账，AbstractTask ",exception);

			//出错需要更新任务状态，否则会一直是doing状态
            try {
                // taskInfo is null when the failure came before the task was loaded, so only the
                // cached error is written. A failure while writing is only logged, so the finally
                // block still settles the message.
                if (taskInfo != null) {
                    taskInfo.setConsumed(true);
                    taskInfo.setTaskStatus(TaskStatusEnum.ERROR);
                    taskInfo.setError(new String[]{exception.getMessage(), ThrowableHelper.toString(exception)});
                    AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()),
                            ReconcilationResultEnum.error,null, TaskStatusEnum.ERROR, null, taskInfo.getError());
                }
                // 将错误信息放到缓存
                AppCacheHelper.putResultCache("fi_ai_reconciliationError_" + taskId, exception.getMessage());
            }catch (Exception e){
                log.error("################################# 对账，无法写入缓存 ", e);
            }
		}finally {
			if (deny) {
                // 拒绝消息，重新消费
                acker.deny(messageId);
            } else {
                // 应答
                acker.ack(messageId);
            }
		}
	}
	
	/**
	 * Detail reconciliation reads the frm_detail_dapmul parameter of glParam's accounting org to
	 * choose between two detail services, so it needs the glparam entry. Otherwise isInit true
	 * selects the init service and false selects period-close, and the chosen service does the
	 * work in its own execute.
	 */
	private void execute(ReconciliationParamModel paramModel,RelationDataParam3 glParam) {
        Boolean isInit = paramModel.isInit();
        IReconciliationService service = null;
        if (paramModel.getDataType().getValue() == DataTypeEnum.Detail.getValue()) {
            // 明细对账
            boolean dapMulEnable = FaBillParamUtils.getBooleanValue(glParam.getAcctOrgID(), "frm_detail_dapmul");
            if(dapMulEnable){
                service = new ReconDetailService(paramModel,glParam);
            }else{
                service = new ReconciliationDetailService(paramModel,glParam);
            }
        } else if (isInit) {
            // 初始化对账
            service = new ReconciliationInitService(paramModel);
        } else {
            // 期结对账
            service = new ReconciliationPeriodCloseService(paramModel);
        }
        service.execute();
    }

}
