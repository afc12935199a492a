// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The stand-in's data set: field names and rows of values, in memory. Its operations work on the
 * rows not yet read and leave this data set as it is.
 */
public class Rows implements DataSet {
    private static final String NAME = "([\\p{L}_$][\\p{L}\\p{N}_$.]*)";
    private static final Pattern AS_ALIAS = Pattern.compile("(?is)(.+)\\s+as\\s+" + NAME);
    private static final Pattern NAME_ALIAS = Pattern.compile(NAME + "\\s+" + NAME);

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

    /** Without a declared meta, each field's type is that of its first value that is not null. */
    public RowMeta getRowMeta() {
        if (rowMeta != null) {
            return rowMeta;
        }
        DataType[] types = new DataType[fields.size()];
        Arrays.fill(types, DataType.AnyType);
        return meta(fields, types, values);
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

    /** Appends the rows of another data set, by field position. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(values.subList(next, values.size()));
        Rows rest = (Rows) other;
        all.addAll(rest.values.subList(rest.next, rest.values.size()));
        return new Rows(fields, all, rowMeta);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    /** A row a group, in the order groups first appear: the group fields, then the sums (null adds 0). */
    public DataSet group(String[] groupFields, List<String> sums) {
        int[] by = indexes(Arrays.asList(groupFields));
        int[] summed = indexes(sums);
        List<Object[]> groups = new ArrayList<>();
        for (Object[] v : rest()) {
            Object[] group = null;
            for (Object[] g : groups) {
                boolean same = true;
                for (int i = 0; i < by.length && same; i++) {
                    same = Store.equal(g[i], v[by[i]]);
                }
                if (same) {
                    group = g;
                    break;
                }
            }
            if (group == null) {
                group = new Object[by.length + summed.length];
                for (int i = 0; i < by.length; i++) {
                    group[i] = v[by[i]];
                }
                Arrays.fill(group, by.length, group.length, BigDecimal.ZERO);
                groups.add(group);
            }
            for (int i = 0; i < summed.length; i++) {
                Object x = v[summed[i]];
                if (x != null) {
                    BigDecimal sum = (BigDecimal) group[by.length + i];
                    group[by.length + i] = sum.add((BigDecimal) Store.convert(x, BigDecimal.class));
                }
            }
        }
        DataType[] types = types();
        List<String> names = new ArrayList<>();
        DataType[] out = new DataType[by.length + summed.length];
        for (int i = 0; i < out.length; i++) {
            int f = i < by.length ? by[i] : summed[i - by.length];
            names.add(fields.get(f));
            out[i] = types[f];
        }
        // a sum keeps the type of its field
        for (Object[] g : groups) {
            for (int i = by.length; i < out.length; i++) {
                g[i] = out[i] == DataType.LongType ? Store.convert(g[i], Long.class)
                        : out[i] == DataType.IntegerType ? Store.convert(g[i], Integer.class) : g[i];
            }
        }
        return new Rows(names, groups, meta(names, out, groups));
    }

    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        if (type == null) {
            throw new IllegalArgumentException("no join type");
        }
        return new JoinDataSet(this, (Rows) other, type);
    }

    /**
     * Pairs the rows whose on fields are equal (null matches nothing; a cross join pairs all); a
     * left, right or full join keeps the unmatched rows of its side(s), the other side null. Without
     * a select, the fields of both sides, the right side's clashing names prefixed with "right_".
     */
    public DataSet join(Rows right, JoinType type, List<String[]> on, String[] select, String[] rightSelect) {
        int[] l = new int[on.size()];
        int[] r = new int[on.size()];
        for (int i = 0; i < l.length; i++) {
            l[i] = index(on.get(i)[0]);
            r[i] = right.index(on.get(i)[1]);
        }
        List<Object[]> rs = right.rest();
        List<Object[]> lOut = new ArrayList<>();
        List<Object[]> rOut = new ArrayList<>();
        boolean[] rightMatched = new boolean[rs.size()];
        for (Object[] lv : rest()) {
            boolean matched = false;
            for (int j = 0; j < rs.size(); j++) {
                boolean same = true;
                for (int k = 0; k < l.length && same && type != JoinType.CROSS; k++) {
                    same = lv[l[k]] != null && Store.equal(lv[l[k]], rs.get(j)[r[k]]);
                }
                if (same) {
                    lOut.add(lv);
                    rOut.add(rs.get(j));
                    matched = rightMatched[j] = true;
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                lOut.add(lv);
                rOut.add(new Object[right.fields.size()]);
            }
        }
        for (int j = 0; j < rs.size(); j++) {
            if (!rightMatched[j] && (type == JoinType.RIGHT || type == JoinType.FULL)) {
                lOut.add(new Object[fields.size()]);
                rOut.add(rs.get(j));
            }
        }
        Rows leftSide = new Rows(fields, lOut, getRowMeta());
        Rows rightSide = new Rows(right.fields, rOut, right.getRowMeta());
        if (rightSelect != null) {
            return zip((Rows) leftSide.select(select), (Rows) rightSide.select(rightSelect));
        }
        Rows both = zip(leftSide, rightSide);
        return select == null ? both : both.select(select);
    }

    /** The fields of a, then those of b ("right_" before a name taken); the rows side by side. */
    private static Rows zip(Rows a, Rows b) {
        List<String> names = new ArrayList<>(a.fields);
        for (String name : b.fields) {
            while (indexOf(names, name) >= 0) {
                name = "right_" + name;
            }
            names.add(name);
        }
        List<DataType> types = new ArrayList<>(Arrays.asList(a.types()));
        types.addAll(Arrays.asList(b.types()));
        List<Object[]> as = a.rest();
        List<Object[]> bs = b.rest();
        List<Object[]> values = new ArrayList<>();
        for (int i = 0; i < as.size(); i++) {
            Object[] v = Arrays.copyOf(as.get(i), names.size());
            System.arraycopy(bs.get(i), 0, v, a.fields.size(), b.fields.size());
            values.add(v);
        }
        return new Rows(names, values, new RowMeta(names.toArray(new String[0]), types.toArray(new DataType[0])));
    }

    public DataSet filter(String expression) {
        RowExpr condition = new RowExpr(expression, fields);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] v : rest()) {
            Object holds = condition.eval(v);
            if (holds != null && !(holds instanceof Boolean)) {
                throw new IllegalArgumentException("not a condition: " + expression);
            }
            if (Boolean.TRUE.equals(holds)) {
                kept.add(v);
            }
        }
        return new Rows(fields, kept, getRowMeta());
    }

    /** A field keeps its type; a computed item takes the type of its first value that is not null. */
    public DataSet select(String[] items) {
        List<String> names = new ArrayList<>();
        List<RowExpr> exprs = new ArrayList<>();
        for (String item : items) {
            String text = item.trim();
            Matcher m = AS_ALIAS.matcher(text);
            boolean aliased = m.matches();
            if (!aliased) {
                m = NAME_ALIAS.matcher(text);
                // "field alias" only where the first word is a field, so "not flag" stays an expression
                aliased = m.matches() && indexOf(fields, m.group(1)) >= 0;
            }
            RowExpr expr = new RowExpr(aliased ? m.group(1) : text, fields);
            exprs.add(expr);
            names.add(aliased ? m.group(2) : expr.field() >= 0 ? fields.get(expr.field()) : text);
        }
        List<Object[]> values = new ArrayList<>();
        for (Object[] v : rest()) {
            Object[] out = new Object[exprs.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = exprs.get(i).eval(v);
            }
            values.add(out);
        }
        DataType[] from = types();
        DataType[] types = new DataType[exprs.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = exprs.get(i).field() >= 0 ? from[exprs.get(i).field()] : DataType.AnyType;
        }
        return new Rows(names, values, meta(names, types, values));
    }

    public DataSet copy() {
        List<Object[]> copy = new ArrayList<>();
        for (Object[] v : rest()) {
            copy.add(v.clone());
        }
        return new Rows(fields, copy, getRowMeta());
    }

    /** The names with their types, an AnyType taken from the first value that is not null. */
    private static RowMeta meta(List<String> names, DataType[] types, List<Object[]> values) {
        types = types.clone();
        for (int i = 0; i < types.length; i++) {
            for (int r = 0; r < values.size() && types[i] == DataType.AnyType; r++) {
                Object v = values.get(r)[i];
                types[i] = v instanceof String ? DataType.StringType : v instanceof Long ? DataType.LongType
                        : v instanceof Integer ? DataType.IntegerType : v instanceof Number ? DataType.BigDecimalType
                        : v instanceof Boolean ? DataType.BooleanType : v instanceof Date ? DataType.DateType
                        : DataType.AnyType;
            }
        }
        return new RowMeta(names.toArray(new String[0]), types);
    }

    private DataType[] types() {
        RowMeta meta = getRowMeta();
        DataType[] types = new DataType[meta.getFieldCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = meta.getField(i).getDataType();
        }
        return types;
    }

    private List<Object[]> rest() {
        return values.subList(next, values.size());
    }

    /** The position of a field, in any case, or -1. */
    static int indexOf(List<String> fields, String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        return -1;
    }

    private int index(String name) {
        int i = indexOf(fields, name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name + " in " + fields);
        }
        return i;
    }

    private int[] indexes(List<String> names) {
        int[] at = new int[names.size()];
        for (int i = 0; i < at.length; i++) {
            at[i] = index(names.get(i));
        }
        return at;
    }

    /** Understands a field name and cast(field as string). */
    public DataSet updateField(String field, String expression) {
        // Unlike the platform, which evaluates a general expression for the new value, this stub
        // accepts only a bare field name or cast(field as string) and throws on anything else;
        // names here are matched with exact case.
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
