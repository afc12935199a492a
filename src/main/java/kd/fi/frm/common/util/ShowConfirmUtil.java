/*
 * Asks the user whether to stop reconciliation tasks that are still running, and stops them on
 * Yes. showTaskConfirm must run first: it writes the task ids, joined by commas, to the page cache
 * and opens a Yes/No box. The answer comes back later, together with the cached id string.
 * taskConfirm then reads those tasks again from frm_task and sets the ones not yet finished to
 * stopped. The two methods share only the cache key and the callback id.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.task.TaskStatusEnum;

/**
 * 对账任务仍在执行时的确认：询问是否终止，确认后终止这些任务
 */
public class ShowConfirmUtil {
    /**
     * Callback id given to the confirm box, so its answer can be told apart from other confirms on
     * the same page.
     */
    private static final String STOP_TASK = "stopTask";
    /**
     * Page-cache key that holds the comma-joined ids between showing the box and handling its
     * answer.
     */
    private static final String EXIST_TASK_IDS = "existTaskIds";

    /**
     * Keeps the ids of the running tasks in the page cache and asks whether to stop them; the
     * answer comes back to the page's plug-ins as confirm "stopTask".
     */
    public static void showTaskConfirm(IFormView view, IPageCache pageCache, DynamicObjectCollection existTasks) {
        List<String> ids = new ArrayList<>(existTasks.size());
        for (DynamicObject task : existTasks) {
            ids.add(task.getString("id"));
        }
        // Stored before the box opens because the answer arrives in a separate callback. An empty
        // collection stores an empty string, and taskConfirm returns on that without querying.
        pageCache.put(EXIST_TASK_IDS, String.join(",", ids));
        view.showConfirm(String.format(ResManager.loadKDString("有%s个对账任务正在执行，是否终止这些任务？", "ShowConfirmUtil_0",
                "fi-frm-common"), ids.size()), MessageBoxOptions.YesNo, new ConfirmCallBackListener(STOP_TASK, null));
    }

    /** On Yes, stops the tasks of the comma list, in frm_task and in the task cache. */
    public static void taskConfirm(MessageBoxClosedEvent event, String existTaskIds, IFormView view) {
        // Any answer other than Yes, or no cached ids, leaves every task as it is and shows no
        // notification.
        if (event.getResult() != MessageBoxResult.Yes || StringUtils.isEmpty(existTaskIds)) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        // Blank pieces are skipped, so "12, 15,,20" gives the ids 12, 15 and 20.
        for (String id : existTaskIds.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        // An id with no row in frm_task adds nothing, so it is neither stopped nor counted.
        DynamicObjectCollection tasks = QueryServiceHelper.query("frm_task", "id,batchno,taskstatus",
                new QFilter("id", QCP.in, ids).toArray());
        // Counts only the tasks actually stopped. With three ids of which one has already
        // finished, the notice reports 2.
        int stopped = 0;
        for (DynamicObject task : tasks) {
            String status = task.getString("taskstatus");
            // a task that ended meanwhile keeps its end state
            if (TaskStatusEnum.NOT_START.getValue().equals(status) || TaskStatusEnum.DOING.getValue().equals(status)) {
                AppCacheHelper.updateTaskStatusWithDB(task.getString("batchno"), task.getString("id"), null, null,
                        TaskStatusEnum.STOPPED, null, null);
                stopped++;
            }
        }
        view.showSuccessNotification(String.format(ResManager.loadKDString("已终止%s个对账任务。", "ShowConfirmUtil_1",
                "fi-frm-common"), stopped));
    }
}
