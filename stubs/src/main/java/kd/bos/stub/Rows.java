// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The stand-in's data set: field names and rows of values, in memory. */
public class Rows implements DataSet {
    private final List<String> fields;
    private final List<Object[]> values;
    private final RowMeta rowMeta;
    private int next;

    public Rows(List<String> fields, List<Object[]> values) {
        this(fields, values, null);
    }

    public Rows(List<String> fields, List<Object[]> values, RowMeta rowMeta) {
        this.fields = fields;
        this.values = values;
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        if (rowMeta != null) {
            return rowMeta;
        }
        DataType[] types = new DataType[fields.size()];
        java.util.Arrays.fill(types, DataType.AnyType);
        return new RowMeta(fields.toArray(new String[0]), types);
    }

    public CachedDataSet cache(CacheHint hint) {
        return Algo.cache(getRowMeta(), new ArrayList<>(values.subList(next, values.size())));
    }

    /** The rows of a query result, its properties as the fields. */
    public static Rows of(List<DynamicObject> rows, List<String> fields) {
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] v = new Object[fields.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(fields.get(i));
            }
            values.add(v);
        }
        return new Rows(fields, values);
    }

    public static List<String> fieldsOf(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            fields.add(p.getName());
        }
        return fields;
    }

    public List<String> getFields() {
        return fields;
    }

    /** Appends the rows of another data set, by field position. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(values.subList(next, values.size()));
        Rows rest = (Rows) other;
        all.addAll(rest.values.subList(rest.next, rest.values.size()));
        return new Rows(fields, all, rowMeta);
    }

    /** Understands a field name and cast(field as string). */
    public DataSet updateField(String field, String expression) {
        String e = expression.trim();
        boolean toText = e.startsWith("cast(") && e.endsWith(" as string)");
        int from = fields.indexOf(toText ? e.substring(5, e.length() - 11).trim() : e);
        int to = fields.indexOf(field);
        if (from < 0 || to < 0) {
            throw new IllegalArgumentException("cannot compute " + field + " = " + expression);
        }
        List<Object[]> all = new ArrayList<>();
        for (Object[] v : values.subList(next, values.size())) {
            Object[] copy = v.clone();
            copy[to] = toText && v[from] != null ? v[from].toString() : v[from];
            all.add(copy);
        }
        return new Rows(fields, all, rowMeta);
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public boolean hasNext() {
        return next < values.size();
    }

    public Row next() {
        Object[] v = values.get(next++);
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            row.put(fields.get(i), v[i]);
        }
        return new MapRow(row);
    }

    public void close() {
        next = values.size();
    }

    /** A row over a map of field values. */
    public static class MapRow implements Row {
        private final Map<String, Object> values;

        public MapRow(Map<String, Object> values) {
            this.values = values;
        }

        public Object get(String field) {
            if (!values.containsKey(field)) {
                throw new IllegalArgumentException("no field " + field + " in " + values.keySet());
            }
            return values.get(field);
        }

        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        public Long getLong(String field) {
            return (Long) Store.convert(get(field), Long.class);
        }

        public Integer getInteger(String field) {
            return (Integer) Store.convert(get(field), Integer.class);
        }

        public BigDecimal getBigDecimal(String field) {
            return (BigDecimal) Store.convert(get(field), BigDecimal.class);
        }

        public Boolean getBoolean(String field) {
            return (Boolean) Store.convert(get(field), Boolean.class);
        }

        public Date getDate(String field) {
            return (Date) Store.convert(get(field), Date.class);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
