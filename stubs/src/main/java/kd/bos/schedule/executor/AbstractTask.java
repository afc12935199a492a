// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.schedule.executor;

import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

/** A job's work; it feeds back progress and data to the task state the progress form reads. */
public abstract class AbstractTask {
    private TaskInfo taskInfo;
    private volatile boolean stopRequested;

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    /** The stand-in's scheduler hands the task its state before it runs. */
    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    /** Asks the task to stop, as the progress form's stop button does. */
    public void requestStop() {
        stopRequested = true;
    }

    protected void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        if (customData != null) {
            feedbackCustomdata(customData);
        }
    }

    protected void feedbackCustomdata(Map<String, Object> customData) {
        taskInfo.setData(SerializationUtils.toJsonString(customData));
    }

    public boolean isStop() {
        return stopRequested;
    }

    /** Ends the task at the task's own request. */
    public void stop() {
        stopRequested = true;
    }
}
