/*
 * Runs the reconciliation difference-detail export as a realtime, stoppable background job and
 * hands its download link back to the client. createAndDispatchTask builds the job with this class
 * as the executor and ExportTaskDownClick as the click handler, then dispatches it from a form
 * view. execute starts an export batch through ExportDetailService, then polls the app cache every
 * 500 ms for a Base64-serialized status record keyed by batch number and record id. It reports
 * progress until the record shows an error, a stop or completion. On completion it reports a
 * custom-data map holding downUrl, and download later reads that key back from the ended task's
 * data to start the browser download.
 */
package kd.fi.frm.formplugin.export;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.MapUtil;
import kd.fi.frm.formplugin.util.ExportDetailService;

import org.apache.commons.collections4.MapUtils;

public class ExportTaskDownTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(ExportTaskDownTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> param) throws KDException {

        // The job parameters arrive as plain values: the model as JSON, the flags and the plan id
        // as separate keys. showAll, export, enableMore and recPlanId must be present, because
        // their values are unboxed to primitives.
        String paramModelStr = MapUtils.getString(param, "paramModel");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(paramModelStr, ReconciliationParamModel.class);

        String glassgrps = (String) param.get("glassgrps");

        boolean showAll = MapUtils.getBoolean(param, "showAll");
        boolean export = MapUtils.getBoolean(param, "export");
        boolean enableMore = MapUtils.getBoolean(param, "enableMore");
        long recPlanId = MapUtils.getLong(param, "recPlanId");
        String isRelation = MapUtils.getString(param, "isRelation");

        // 开始日志批次
        DynamicObject task = ExportDetailService.begin(paramModel, glassgrps, showAll, export, isRelation);
        // The record returned by begin supplies both parts of the cache key polled below: its
        // batch number and its id.
        String batchNo = task.getString("batchno");

        long recTaskId = task.getLong("id");
        // Counts only the polls that found no cache entry. Twenty misses at about 500 ms each end
        // the wait after roughly ten seconds without any status.
        int retryTimes = 0;

        // 每隔500ms,检测一次，执行结果呈现
        while (true) {
            // Checked before each sleep, so a user stop ends the loop within one polling interval.
            if (isUserStop() || retryTimes >= 20) {
                break;
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                logger.error("InterruptedException",e);
            }

            // The second part of the key is the record id as text, for example "123" when the id
            // is 123.
            String taskCache = AppCacheHelper.getTaskCache(batchNo, "" + recTaskId);
            if (StringUtils.isEmpty(taskCache)) {
                retryTimes += 1;
                continue;
            }

            TaskInfo taskInfo = SerializationUtils.deSerializeFromBase64(taskCache);
            TaskStatusEnum taskStatus = taskInfo.getTaskStatus();

            // A missing percent counts as 0. A reported 100, or anything above it, is held at 98,
            // so the bar never looks finished before the download link exists.
            int percent = taskInfo.getPercent() == null? 0 : taskInfo.getPercent();
            if (percent >= 100) {
                // 未生成下载结果前进度不超过98
                percent = 98;
            }

            // A task that has not started reports 0 percent and keeps polling. This branch does
            // not touch the retry counter.
            if (TaskStatusEnum.NOT_START == taskStatus) {
                feedbackProgress(0, taskStatus.getDisplayName(), null);
                continue;
            } else if (TaskStatusEnum.ERROR == taskStatus || ReconcilationResultEnum.error == taskInfo.getCode()) {
                String[] error = taskInfo.getError();

                String errorDesc = ResManager.loadKDString("导出异常","ExportTaskDownTask_2",
                        "fi-frm-formplugin",new Object[0]);

                Map<String, Object> result = new HashMap<>();
                result.put("success", "false");

                if(error != null) {
                    // The second entry is the message; a one-element array holds only the first.
                    result.put("msg", error.length == 1 ? error[0] : error[1]);
                }else {
                    result.put("msg", errorDesc);
                }
                // 异常结束
                feedbackProgress(percent, errorDesc, result);
                break;
            } else if (TaskStatusEnum.STOPPED == taskStatus) {
                // A stopped task reports its last percent and ends the loop without producing a
                // file.
                feedbackProgress(percent, taskStatus.getDisplayName(), null);
                break;
            } else if (TaskStatusEnum.DOING == taskStatus) {
                feedbackProgress(percent, taskStatus.getDisplayName(), null);
                continue;
            }

            // Reached only when the status is none of NOT_START, ERROR, STOPPED or DOING and the
            // code is not error; this is treated as completion.
            String fileUrl = "";
            // With enableMore, the file URL is expected to be cached already under the record id
            // plus ".detail.export". Otherwise finish builds the file now and returns its URL.
            if(enableMore) {
                fileUrl = AppCacheHelper.getTaskCache(batchNo, recTaskId + ".detail.export");
            }else {
                fileUrl = ExportDetailService.finish(paramModel, batchNo, String.valueOf(recTaskId),recPlanId,showAll);
            }
            Map<String, Object> result = MapUtil.newHashMap();
            result.put("downUrl", fileUrl);
            // The map's downUrl key is the one download reads back from the ended task's data.
            feedbackCustomdata(result);
            break;
        }
    }

    /**
     * When the scheduler reports a stop request, stop() is called before returning true, so the
     * caller can leave the loop.
     */
    protected boolean isUserStop(){
        boolean stop = isStop();
        if (stop) {
            // 中断后续线程
            stop();
        }
        return stop;
    }

    /**
     * 反馈任务执行进度
     */
    @Override
    protected void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        super.feedbackProgress(progress, desc, customData);
    }

    /**
     * The paramMap becomes the job parameters that execute reads. The CloseCallBack sends the
     * "taskcloseback" action to formPlugin when the job's form closes. Clicking the background
     * entry runs ExportTaskDownClick.
     */
    public static void createAndDispatchTask(final Map<String, Object> paramMap, IFormPlugin formPlugin, final IFormView view) {
        JobInfo jobInfo = new JobInfo();
        final String appId = "frm";
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        // A new global id per call gives each dispatched export its own job id.
        String jobId = String.valueOf(DB.genGlobalLongId());
        jobInfo.setName( ResManager.loadKDString("对账差异明细表引出","ExportTaskDownTask_3",
                "fi-frm-formplugin",new Object[0]) );
        jobInfo.setId(jobId);
        // The scheduler is given the executor by class name, so this string must keep matching
        // this class's package and name.
        jobInfo.setTaskClassname("kd.fi.frm.formplugin.export.ExportTaskDownTask");

        jobInfo.setCanStop(true);

        // 设置任务参数
        jobInfo.setParams(paramMap);

        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "taskcloseback");

        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setCanStop(true);
        clientJobInfo.setCloseCallBack(closeCallBack);

        // 客户端click事件
        clientJobInfo.setClickClassName("kd.fi.frm.formplugin.export.ExportTaskDownClick");

        // Dispatching from the given view makes that view the parent page that ExportTaskDownClick
        // later reopens the progress form in.
        JobForm.dispatch(clientJobInfo, view);
    }

    /**
     * Does nothing on a null result, when the taskinfo entry is missing or empty, or when the task
     * has not ended.
     */
    public static void download(Map<String, Object> exportTaskResult, IFormView view) {
        // 点击下载
        if (exportTaskResult == null) {
            return;
        }

        if (exportTaskResult.containsKey("taskinfo")) {
            String taskInfoStr = (String) exportTaskResult.get("taskinfo");
            if (StringUtils.isNotEmpty(taskInfoStr)) {
                kd.bos.schedule.api.TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, kd.bos.schedule.api.TaskInfo.class);
                // The task's data is the JSON of the custom map fed back by execute. If it is
                // empty, the error is logged and a notification points the user to the
                // reconciliation task.
                if (taskInfo.isTaskEnd()) {
                    String data = taskInfo.getData();
                    if (StringUtils.isEmpty(data)) {
                        logger.error("导出任务返回data为空，taskInfo = {}", taskInfoStr);
                        view.showErrorNotification( ResManager.loadKDString("对账差异明细表引出异常，打开对账任务查看原因","ExportTaskDownTask_4",
                                "fi-frm-formplugin",new Object[0]) );
                        return;
                    }
                    Map downData = SerializationUtils.fromJsonString(data,  Map.class);
                    String downUrl = (String) downData.get("downUrl");

                    // A map without downUrl, or with an empty one, gets the same error
                    // notification as empty data.
                    if (StringUtils.isNotEmpty(downUrl)) {
                        view.download(downUrl);
                    } else {
                        view.showErrorNotification(
                                ResManager.loadKDString("对账差异明细表引出异常，打开对账任务查看原因","ExportTaskDownTask_4",
                                        "fi-frm-formplugin",
                                        new Object[0]));
                    }
                }
            }
        }

    }
}
