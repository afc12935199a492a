// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

/** The list of what a picker has selected so far. */
public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    /** Adds the items handed over to those shown before. */
    public void addItems(List<ValueTextItem> added) {
        items.addAll(added);
        show();
    }

    public void removeAllItems() {
        items.clear();
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    /** Fires the remove of one shown item (a value) or of all (null), as the list's buttons do. */
    public void remove(String value) {
        if (value == null) {
            removeAllItems();
        } else if (!items.removeIf(item -> value.equals(item.getValue()))) {
            throw new IllegalArgumentException(value + " is not in the list " + getKey());
        }
        for (F7SelectedListRemoveListener listener : new ArrayList<>(value == null ? removeAllListeners : removeListeners)) {
            listener.RemoveClick(new F7SelectedListRemoveEvent(this, value));
        }
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        for (ValueTextItem item : items) {
            text.append(text.length() > 0 ? ", " : "").append(item.getValue()).append(' ').append(item.getText());
        }
        ((kd.bos.stub.Page) getView()).show("selected " + getKey() + ": " + text);
    }
}
