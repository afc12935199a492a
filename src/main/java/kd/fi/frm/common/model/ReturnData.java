/*
 * Carries a child form's result back to its parent form as a success flag, a message and a data
 * string, all kept as serializable fields.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;

/**
 * 子界面返回父界面的结果
 */
public class ReturnData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Java's default of false stands until a caller sets it.
     */
    private boolean status;
    private String message;
    private String dataStr;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDataStr() {
        return dataStr;
    }

    public void setDataStr(String dataStr) {
        this.dataStr = dataStr;
    }
}
