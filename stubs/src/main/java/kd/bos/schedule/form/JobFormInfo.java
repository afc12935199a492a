// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.schedule.form;

import java.io.Serializable;
import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/** A job as the client starts it: the job, its progress form's settings, its click class. */
public class JobFormInfo implements Serializable {
    private JobInfo jobInfo;
    private boolean canBackground;
    private boolean canStop;
    private transient CloseCallBack closeCallBack;
    private String clickClassName;
    private String caption;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public boolean isCanBackground() {
        return canBackground;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public boolean isCanStop() {
        return canStop;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    /**
     * No setter or constructor here fills caption, so it is always null in this stub, while the
     * host's class lets the caller set it with setCaption.
     */
    public String getCaption() {
        return caption;
    }
}
