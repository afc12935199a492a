// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

/** What happens when the user clicks a job in the background-task list. */
public abstract class AbstractTaskClick {
    private JobForm.Job job;

    /** The stand-in's scheduler hands the click the job it is for. */
    public void setJob(JobForm.Job job) {
        this.job = job;
    }

    public void click(ClickEventArgs e) {
    }

    public void itemClick(ItemClickEventArgs e) {
    }

    public TaskInfo queryTask() {
        return job.getTaskInfo();
    }

    /** The page that started the job, or null once it has closed. */
    public IFormView getParentView() {
        return job.getView().isClosed() ? null : job.getView();
    }

    public IFormView getMainView() {
        return job.getView();
    }

    public JobFormInfo getJobFormInfo() {
        return job.getJobFormInfo();
    }

    public String getTaskId() {
        return job.getTaskInfo().getId();
    }

    public boolean isExistProgressForm() {
        return job.getProgressPageId() != null && !JobForm.pageClosed(job.getProgressPageId());
    }

    public void setProgressPageId(String pageId) {
        job.setProgressPageId(pageId);
    }
}
