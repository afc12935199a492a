// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.datamodel;

/** A column of a list: a property path of the list's entity. */
public class ListField {
    private final String fieldName;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
