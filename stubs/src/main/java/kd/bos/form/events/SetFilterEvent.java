// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.orm.query.QFilter;

/** A list is about to read its rows; plug-ins add filters. */
public class SetFilterEvent extends EventObject {
    private final String fieldName;
    private final List<QFilter> qFilters = new ArrayList<>();

    public SetFilterEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
