// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerSearchClickArgs extends EventObject {
    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }
}
