// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.operate;

/** An operation of a form, such as save or delete entry, run by its key. */
public class FormOperate {
    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
