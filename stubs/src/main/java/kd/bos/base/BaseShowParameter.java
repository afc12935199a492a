// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

/** Opens a stored record of an entity, by its primary key when it has one. */
public class BaseShowParameter extends FormShowParameter {
    private Object pkId;
    private boolean hasRight;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
