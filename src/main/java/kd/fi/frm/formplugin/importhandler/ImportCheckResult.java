/*
 * Outcome of one import check: a Boolean status, which stays null until it is set, and a message
 * giving the reason.
 */
package kd.fi.frm.formplugin.importhandler;

/**
 * 校验结果：是否通过及不通过的原因
 */
public class ImportCheckResult {
    private Boolean status;
    private String message;

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
