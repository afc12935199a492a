// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.Control;

/** A control that holds others. */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
