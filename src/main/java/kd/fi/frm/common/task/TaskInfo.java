package kd.fi.frm.common.task;

import java.io.Serializable;

/**
 * 对账任务的状态快照，放在应用缓存中供页面轮询
 */
public class TaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String batchNo;
    private Integer percent;
    private TaskStatusEnum taskStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Integer getPercent() {
        return percent;
    }

    public void setPercent(Integer percent) {
        this.percent = percent;
    }

    public TaskStatusEnum getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatusEnum taskStatus) {
        this.taskStatus = taskStatus;
    }
}
