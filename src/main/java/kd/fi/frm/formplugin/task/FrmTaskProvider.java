/*
 * Extends the standard list data provider so every fetched page of task rows gets derived values
 * after the base query returns. Each row gets a timespentdesc text in a string property added to
 * the rows' type. Rows of running tasks also get a percent read from the application cache.
 * Missing begin or end times are filled in with the current time, or with the creation time for a
 * missing begin.
 */
package kd.fi.frm.formplugin.task;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.DateUtil;

public class FrmTaskProvider extends ListDataProvider {

    /**
     * Also the header field that FrmTaskFormPlugin fills with the same kind of text.
     */
    private static final String TIME_SPENT_DESC = "timespentdesc";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        //计算用时
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(TIME_SPENT_DESC, String.class, ""));
        for (DynamicObject row : rows) {
            // A stopped task without an end time is skipped entirely, so it shows neither elapsed
            // time nor a cached percent.
            if (TaskStatusEnum.STOPPED.getValue().equals(row.getString("taskstatus"))) {
                if (row.getDate("endtime") == null) {
                    continue;
                }
            }
            // The begin time falls back to createtime and then to now; e.g. with no begintime, a
            // createtime of 10:00 and no endtime, the text covers 10:00 until the moment of the
            // fetch.
            Date startTime;
            if (row.getDate("begintime")!=null) {
                startTime = row.getDate("begintime");
            } else if (row.getDate("createtime")!=null) {
                startTime = row.getDate("createtime");
            } else{
                startTime = new Date();
            }
            Date endTime;
            if (row.getDate("endtime")!=null) {
                endTime = row.getDate("endtime");
            } else{
                endTime = new Date();
            }
            row.set(TIME_SPENT_DESC, DateUtil.getPeriodStr(startTime, endTime));
            //填充百分比
            String taskStatus = row.getString("taskstatus");
            // Only running tasks read the cache; for other statuses the stored percent is left as
            // queried.
            if (TaskStatusEnum.DOING.getValue().equals(taskStatus)) {
                String taskId = row.getString("id");
                String batchNo = row.getString("batchno");
                if(batchNo==null||taskId==null) {
                    continue;
                }
                // An empty cache entry for the batch and task leaves the percent unchanged and
                // moves on to the next row.
                String cacheTaskStr = AppCacheHelper.getTaskCache(batchNo, taskId);
                if (StringUtils.isEmpty(cacheTaskStr)) {
                    continue;
                }
                TaskInfo cacheTaskInfo = SerializationUtils.deSerializeFromBase64(cacheTaskStr);
                Integer taskPercent = cacheTaskInfo.getPercent();
                row.set("percent", taskPercent);
            }
        }
        return rows;
    }
}
