// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private final Object primaryKeyValue;
    private String name;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
