// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.stub.Page;
import kd.bos.stub.Queues;

/**
 * Starts jobs from a page: the task runs on a worker thread and the modal progress form
 * sch_taskprogress follows it; when it ends, the progress form returns {"taskinfo": TaskInfo JSON}
 * to the job's close callback.
 */
public class JobForm {
    private static final List<Job> JOBS = Collections.synchronizedList(new ArrayList<>());

    public static void dispatch(JobFormInfo jobFormInfo, kd.bos.form.IFormView view) {
        Job job = new Job(jobFormInfo, (Page) view);
        JOBS.add(job);
        Queues.runInBackground(job::run);
        FormShowParameter progress = new FormShowParameter();
        progress.setFormId("sch_taskprogress");
        progress.getOpenStyle().setShowType(ShowType.Modal);
        progress.setCustomParam("sch_taskid", job.getTaskInfo().getId());
        progress.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(progress);
        job.setProgressPageId(progress.getPageId());
    }

    /** The job of a task id. */
    public static Job job(String taskId) {
        for (Job job : new ArrayList<>(JOBS)) {
            if (job.getTaskInfo().getId().equals(taskId)) {
                return job;
            }
        }
        return null;
    }

    /** Clicks the newest job in the background-task list, through its click class. */
    public static void clickLast() {
        Job job = JOBS.get(JOBS.size() - 1);
        try {
            AbstractTaskClick click = (AbstractTaskClick) Class.forName(job.getJobFormInfo().getClickClassName())
                    .getDeclaredConstructor().newInstance();
            click.setJob(job);
            ClickEventArgs args = new ClickEventArgs();
            click.click(args);
            if (args.isClearTask()) {
                JOBS.remove(job);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean pageClosed(String pageId) {
        for (Page page : new ArrayList<>(Page.pages())) {
            if (page.getPageId().equals(pageId)) {
                return page.isClosed();
            }
        }
        return true;
    }

    /** A dispatched job: its task, its state and the page that started it. */
    public static class Job {
        private final JobFormInfo jobFormInfo;
        private final Page view;
        private final TaskInfo taskInfo = new TaskInfo();
        private AbstractTask task;
        private String progressPageId;

        Job(JobFormInfo jobFormInfo, Page view) {
            this.jobFormInfo = jobFormInfo;
            this.view = view;
            taskInfo.setId(jobFormInfo.getJobInfo().getId());
            taskInfo.setJobId(jobFormInfo.getJobInfo().getId());
        }

        void run() {
            try {
                task = (AbstractTask) Class.forName(jobFormInfo.getJobInfo().getTaskClassname()).getDeclaredConstructor().newInstance();
                task.setTaskInfo(taskInfo);
                task.execute(RequestContext.get(), jobFormInfo.getJobInfo().getParams());
            } catch (Exception e) {
                taskInfo.setDesc(String.valueOf(e.getMessage()));
            } finally {
                taskInfo.setTaskEnd(true);
            }
        }

        public JobFormInfo getJobFormInfo() {
            return jobFormInfo;
        }

        public Page getView() {
            return view;
        }

        public TaskInfo getTaskInfo() {
            return taskInfo;
        }

        public String getProgressPageId() {
            return progressPageId;
        }

        void setProgressPageId(String progressPageId) {
            this.progressPageId = progressPageId;
        }

        /** The task's state as JSON, as the progress form hands it back. */
        public String taskInfoJson() {
            return SerializationUtils.toJsonString(taskInfo);
        }

        public void stop() {
            if (task != null) {
                task.requestStop();
            }
        }
    }
}
