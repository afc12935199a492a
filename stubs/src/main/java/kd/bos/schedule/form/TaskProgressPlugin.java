// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.schedule.form;

import java.util.Collections;
import java.util.EventObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The host's own plug-in of the progress form sch_taskprogress: it shows the job's progress and,
 * when the job ends, returns its state to the form that started it and closes.
 */
public class TaskProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    @Override
    public void registerListener(EventObject e) {
        ProgressBar bar = getControl("progressbar");
        bar.addProgressListener(this);
        addClickListeners("btnstop");
    }

    @Override
    public void afterBindData(EventObject e) {
        ((ProgressBar) getControl("progressbar")).start();
    }

    @Override
    public void click(EventObject e) {
        JobForm.job((String) getView().getFormShowParameter().getCustomParam("sch_taskid")).stop();
    }

    public void onProgress(ProgressEvent e) {
        JobForm.Job job = JobForm.job((String) getView().getFormShowParameter().getCustomParam("sch_taskid"));
        e.setProgress(job.getTaskInfo().getProgress());
        if (job.getTaskInfo().isTaskEnd()) {
            ((ProgressBar) getControl("progressbar")).stop();
            getView().returnDataToParent(Collections.singletonMap("taskinfo", job.taskInfoJson()));
            getView().close();
        }
    }
}
