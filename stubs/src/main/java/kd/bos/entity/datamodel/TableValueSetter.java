// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Values for a batch of new entry rows: field, value and row index. */
public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final List<String> fields = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            set(field, values[i], i);
        }
    }

    public void addRow(Object... values) {
        int row = rows.size();
        for (int i = 0; i < values.length; i++) {
            set(fields.get(i), values[i], row);
        }
        if (values.length == 0) {
            rows.add(new LinkedHashMap<>());
        }
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
