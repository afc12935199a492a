/*
 * Lists the five task states, each with the combo value it stores and a localized display name.
 * getEnum maps a stored value back to its constant.
 */
package kd.fi.frm.common.task;

import kd.bos.dataentity.resource.ResManager;

/**
 * 对账任务状态，值与 frm_task.taskstatus 的下拉项一致
 */
public enum TaskStatusEnum {
    NOT_START("0"),
    DOING("1"),
    FINISHED("2"),
    STOPPED("3"),
    ERROR("4");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getDisplayName() {
        switch (this) {
            case NOT_START:
                return ResManager.loadKDString("未开始", "TaskStatusEnum_0", "fi-frm-common");
            case DOING:
                return ResManager.loadKDString("进行中", "TaskStatusEnum_1", "fi-frm-common");
            case FINISHED:
                return ResManager.loadKDString("已完成", "TaskStatusEnum_2", "fi-frm-common");
            case STOPPED:
                return ResManager.loadKDString("已终止", "TaskStatusEnum_3", "fi-frm-common");
            default:
                // Only ERROR reaches this branch, since every other constant has its own case.
                return ResManager.loadKDString("异常", "TaskStatusEnum_4", "fi-frm-common");
        }
    }

    /** The status with that combo value, or null. */
    public static TaskStatusEnum getEnum(String value) {
        for (TaskStatusEnum status : values()) {
            // The constant's value is the receiver of equals, so a null argument matches nothing
            // and yields null rather than throwing.
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
