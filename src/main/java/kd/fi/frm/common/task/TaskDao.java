package kd.fi.frm.common.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;

/**
 * 对账任务（frm_task）的读写
 */
public class TaskDao {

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
