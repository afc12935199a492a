package kd.fi.frm.common.task;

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
}
