// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/** The search text as the client sends it: per entry the field names and the values; null when cleared. */
public class SearchEnterEvent extends EventObject {
    private final String text;
    private final List<Map<String, Object>> searchFields;

    public SearchEnterEvent(Object source, String text, List<Map<String, Object>> searchFields) {
        super(source);
        this.text = text;
        this.searchFields = searchFields;
    }

    public String getText() {
        return text;
    }

    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }
}
