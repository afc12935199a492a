// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/** The filter panel above a list. */
public class FilterContainer extends Control {
    private final List<BeforeFilterF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Fires beforeF7Select for a lookup of the filter field. */
    public BeforeFilterF7SelectEvent fireBeforeF7Select(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        for (BeforeFilterF7SelectListener listener : listeners) {
            listener.beforeF7Select(event);
        }
        return event;
    }
}
