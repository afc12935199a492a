// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/** The search text as the client sends it: per entry the field names and the values; null when cleared. */
public class SearchEnterEvent extends EventObject {
    private final List<Map<String, Object>> searchFields;

    public SearchEnterEvent(Object source, List<Map<String, Object>> searchFields) {
        super(source);
        this.searchFields = searchFields;
    }

    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }
}
