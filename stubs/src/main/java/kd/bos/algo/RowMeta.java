// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

/** The fields of a data set's rows, in order. */
public class RowMeta implements Serializable {
    private final String[] fieldNames;
    private final DataType[] types;

    public RowMeta(String[] fieldNames, DataType[] types) {
        this.fieldNames = fieldNames;
        this.types = types;
    }

    public RowMeta(Field[] fields) {
        this(Arrays.stream(fields).map(Field::getName).toArray(String[]::new),
                Arrays.stream(fields).map(Field::getDataType).toArray(DataType[]::new));
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    public int getFieldCount() {
        return fieldNames.length;
    }

    public Field[] getFields() {
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(fieldNames[i], types[i]);
        }
        return fields;
    }

    public Field getField(int index) {
        return new Field(fieldNames[index], types[index]);
    }
}
