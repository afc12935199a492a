// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.control;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** Fires search, as pressing enter in the box does. */
    public void search(String text, List<String> fieldNames) {
        List<Map<String, Object>> fields = null;
        if (text != null && !text.isEmpty()) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("fieldName", fieldNames);
            entry.put("value", Collections.singletonList(text));
            fields = Collections.singletonList(entry);
        }
        for (SearchEnterListener listener : new ArrayList<>(listeners)) {
            listener.search(new SearchEnterEvent(this, text, fields));
        }
    }
}
