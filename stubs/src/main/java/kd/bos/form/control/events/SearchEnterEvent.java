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

    /** The text typed, or null when the box was cleared. */
    public String getText() {
        if (searchFields == null || searchFields.isEmpty()) {
            return null;
        }
        Object values = searchFields.get(0).get("value");
        return values instanceof List && !((List<?>) values).isEmpty() ? String.valueOf(((List<?>) values).get(0)) : null;
    }
}
