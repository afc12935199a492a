// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.stub;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory database: rows per entity, seeded from data/&lt;entity&gt;.json on first use.
 * Loads materialize rows as DynamicObjects; queries read property paths (org.id,
 * entryentity.amttype.name) into flat rows, one per entry row that a path reaches, and evaluate
 * QFilters on the same paths.
 */
public final class Store {
    private static final Map<String, Map<Object, JSONObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** A primary key in the type of the entity's id. */
    private static Object key(DynamicObjectType type, Object pk) {
        return convert(pk, type.getProperty("id").getPropertyType());
    }

    private static synchronized Map<Object, JSONObject> table(String entity) {
        Map<Object, JSONObject> table = TABLES.get(entity);
        if (table == null && (table = viewRows(entity)) == null) {
            table = new LinkedHashMap<>();
            TABLES.put(entity, table);
            if (Store.class.getClassLoader().getResource("data/" + entity + ".json") != null) {
                MainEntityType type = Meta.form(entity).getType();
                for (Object row : JSON.parseArray(Meta.resource("data/" + entity + ".json"), Feature.OrderedField)) {
                    JSONObject raw = (JSONObject) row;
                    table.put(key(type, raw.get("id")), raw);
                }
            }
        }
        return table;
    }

    /**
     * The rows of an entity whose table is another entity's entry table, read afresh from it: the
     * entry row's id (fentryid) and each field from the column it names; null for any other entity.
     */
    private static Map<Object, JSONObject> viewRows(String entity) {
        String table = Meta.form(entity).getString("table");
        for (String other : table == null ? Collections.<String>emptySet() : tableNames()) {
            String field = other.equals(entity) ? null : Meta.form(other).getTableField(table);
            if (field != null && isEntry(Meta.form(other).getType().findProperty(field))) {
                MainEntityType type = Meta.form(entity).getType();
                Map<Object, JSONObject> rows = new LinkedHashMap<>();
                for (Map<String, Object> row : tableRows(table)) {
                    JSONObject raw = new JSONObject(true);
                    for (IDataEntityProperty p : type.getProperties()) {
                        raw.put(p.getName(), row.get("id".equals(p.getName()) ? "fentryid" : p.getAlias()));
                    }
                    rows.put(key(type, raw.get("id")), raw);
                }
                return rows;
            }
        }
        return null;
    }

    /** Every row of the entity, materialized. */
    public static synchronized List<DynamicObject> all(String entity) {
        MainEntityType type = Meta.form(entity).getType();
        List<DynamicObject> rows = new ArrayList<>();
        for (JSONObject raw : table(entity).values()) {
            rows.add(toObject(type, raw));
        }
        return rows;
    }

    /** The referenced row of a base data value, or null when there is none. */
    public static synchronized DynamicObject reference(String entity, Object pk) {
        MainEntityType type = Meta.form(entity).getType();
        JSONObject raw = table(entity).get(key(type, pk));
        return raw == null ? null : toObject(type, raw);
    }

    /** Saves a header with its entries; a row without an id gets a new one. */
    public static synchronized void save(DynamicObject obj) {
        JSONObject raw = toRaw(obj);
        table(obj.getDataEntityType().getName()).put(obj.getPkValue(), raw);
    }

    /**
     * The first stored row that refers to the row by base data (header, entry or multi-select), as
     * "entity id"; null when none does. Every table with sample data counts.
     */
    public static synchronized String referencedBy(String entity, Object pk) {
        for (String other : tableNames()) {
            MainEntityType type = Meta.form(other).getType();
            List<String> paths = new ArrayList<>();
            for (EntityType part : type.getAllEntities().values()) {
                for (IDataEntityProperty p : part.getProperties()) {
                    String prefix = part == type ? "" : part.getName() + ".";
                    if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId())) {
                        paths.add(prefix + p.getName());
                    } else if (p instanceof MulBasedataProp && entity.equals(((MulBasedataProp) p).getBaseEntityId())) {
                        paths.add(prefix + p.getName() + ".fbasedataid");
                    }
                }
            }
            for (String path : paths) {
                DynamicObjectCollection users = query(other, "id", new QFilter[] {new QFilter(path, "=", pk)}, null, 1);
                if (!users.isEmpty()) {
                    return other + " " + users.get(0).getPkValue();
                }
            }
        }
        return null;
    }

    /**
     * The rows of a physical table, column to value, for the stand-in's raw SQL: an entity's own
     * table (fid and f&lt;field&gt;), an entry's (fid, fentryid and f&lt;field&gt;) or a multi-select
     * field's (fentryid, fbasedataid, fpkid).
     */
    public static synchronized List<Map<String, Object>> tableRows(String table) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String entity : tableNames()) {
            String field = Meta.form(entity).getTableField(table);
            if (field == null) {
                continue;
            }
            MainEntityType type = Meta.form(entity).getType();
            for (DynamicObject obj : all(entity)) {
                if (field.isEmpty()) {
                    rows.add(columns(obj, "fid"));
                    continue;
                }
                String owner = type.findProperty(field).getParent().getName();
                List<DynamicObject> owners = owner.equals(entity) ? Collections.singletonList(obj) : obj.getDynamicObjectCollection(owner);
                for (DynamicObject ownerRow : owners) {
                    for (DynamicObject item : ownerRow.getDynamicObjectCollection(field)) {
                        if (isEntry(type.findProperty(field))) {
                            Map<String, Object> row = columns(item, "fentryid");
                            row.put("fid", ownerRow.getPkValue());
                            rows.add(row);
                            continue;
                        }
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("fentryid", ownerRow.getPkValue());
                        row.put("fbasedataid", item.getRefPk("fbasedataid"));
                        row.put("fpkid", item.get("pkid"));
                        rows.add(row);
                    }
                }
            }
            return rows;
        }
        throw new IllegalArgumentException("no table " + table);
    }

    /** An entry of rows, not a multi-select base data field (which the stand-in also keeps as one). */
    private static boolean isEntry(DynamicProperty p) {
        return p instanceof EntryProp && !(p instanceof MulBasedataProp);
    }

    /** The columns of a stored row: its id as the given column and f&lt;field&gt; for each field but entries. */
    private static Map<String, Object> columns(DynamicObject obj, String idColumn) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp)) {
                row.put("id".equals(p.getName()) ? idColumn : "f" + p.getName(),
                        p instanceof BasedataProp ? obj.getRefPk(p.getName()) : obj.get(p.getName()));
            }
        }
        return row;
    }

    /** The entity whose own table this is. */
    public static synchronized String entityOfTable(String table) {
        for (String entity : tableNames()) {
            if ("".equals(Meta.form(entity).getTableField(table))) {
                return entity;
            }
        }
        throw new IllegalArgumentException("no table " + table);
    }

    /** The entities with rows: those read so far and those with sample data. */
    private static Set<String> tableNames() {
        Set<String> names = new LinkedHashSet<>(TABLES.keySet());
        try {
            for (java.net.URL data : Collections.list(Store.class.getClassLoader().getResources("data"))) {
                if ("file".equals(data.getProtocol())) {
                    for (String file : new java.io.File(data.toURI()).list()) {
                        names.add(file.replace(".json", ""));
                    }
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    public static synchronized void delete(String entity, Object pk) {
        MainEntityType type = Meta.form(entity).getType();
        table(entity).remove(key(type, pk));
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject raw) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!raw.containsKey(p.getName())) {
                continue;
            }
            Object v = raw.get(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object row : (JSONArray) v) {
                    DynamicObject item = toObject(((EntryProp) p).getDynamicCollectionItemPropertyType(), (JSONObject) row);
                    item.setParent(obj);
                    rows.add(item);
                }
            } else {
                obj.set(p.getName(), p instanceof BasedataProp ? refKey((BasedataProp) p, v) : convert(v, p.getPropertyType()));
            }
        }
        return obj;
    }

    /** A stored reference as a key of the referenced entity's key type. */
    private static Object refKey(BasedataProp p, Object v) {
        String entity = p.getBaseEntityId();
        return v == null || entity == null || !Meta.exists(entity) ? v : key(Meta.form(entity).getType(), v);
    }

    private static JSONObject toRaw(DynamicObject obj) {
        JSONObject raw = new JSONObject(true);
        Object pk = obj.getPkValue();
        if (obj.containsProperty("id") && (pk == null || pk.equals(0L) || "".equals(pk))) {
            obj.set("id", key(obj.getDataEntityType(), newId()));
        }
        for (IDataEntityProperty ip : obj.getDataEntityType().getProperties()) {
            Object v = ip instanceof BasedataProp ? obj.getRefPk(ip.getName()) : obj.get(ip.getName());
            if (ip instanceof EntryProp) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toRaw(row));
                }
                v = rows;
            }
            raw.put(ip.getName(), v);
        }
        return raw;
    }

    /** Converts a stored or entered value to the type of a property. */
    public static Object convert(Object v, Class<?> type) {
        if (v == null || type.isInstance(v) && !(v instanceof Date)) {
            return v;
        }
        String text = v.toString().trim();
        if (type == Long.class) {
            return v instanceof Number ? ((Number) v).longValue() : text.isEmpty() ? 0L : Long.parseLong(text);
        } else if (type == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : text.isEmpty() ? 0 : Integer.parseInt(text);
        } else if (type == BigDecimal.class) {
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        } else if (type == Boolean.class) {
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        } else if (type == Date.class) {
            if (v instanceof Date || v instanceof Number) {
                return new Date(v instanceof Date ? ((Date) v).getTime() : ((Number) v).longValue());
            }
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text, e);
            }
        } else if (type == String.class) {
            return v.toString();
        }
        return v;
    }

    /** Rows of the entity that pass the filters, as loaded objects. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = Meta.form(entity).getType();
        List<String> paths = paths(filters, new ArrayList<>());
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(type, obj, paths)) {
                if (accept(type, obj, ctx, filters)) {
                    rows.add(obj);
                    break;
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy, (obj, path) -> value(type, obj, Collections.emptyMap(), path)));
        }
        return rows;
    }

    /**
     * Flat rows of the selected paths ("path [[as] alias]" joined by commas); a path ending at base
     * data gives its primary key.
     */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters,
                                                             String orderBy, int top) {
        MainEntityType type = Meta.form(entity).getType();
        Map<String, String> columns = new LinkedHashMap<>();
        for (String field : fields.split(",")) {
            field = field.trim();
            // a quoted text is a constant column: '0' type
            int literal = field.startsWith("'") ? field.indexOf('\'', 1) + 1 : 0;
            String[] pathAlias = field.substring(literal).trim().split("(?i)\\s+(as\\s+)?");
            columns.put(pathAlias[pathAlias.length - 1].trim(), literal > 0 ? field.substring(0, literal) : pathAlias[0].trim());
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (Map.Entry<String, String> column : columns.entrySet()) {
            DynamicProperty leaf = leaf(type, column.getValue());
            String base = leaf instanceof BasedataProp ? ((BasedataProp) leaf).getBaseEntityId() : null;
            Class<?> leafType = base != null && Meta.exists(base)
                    ? Meta.form(base).getType().getProperty("id").getPropertyType()
                    : leaf == null || base != null ? Object.class : leaf.getPropertyType();
            rowType.addProperty(new DynamicSimpleProperty(column.getKey(), leafType, null));
        }
        List<String> paths = paths(filters, new ArrayList<>(columns.values()));
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(type, obj, paths)) {
                if (accept(type, obj, ctx, filters)) {
                    found.add(new Object[]{obj, ctx});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort(order(orderBy, (row, path) -> value(type, (DynamicObject) row[0],
                    (Map<String, DynamicObject>) row[1], columns.getOrDefault(path, path))));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] row : found) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            DynamicObject out = new DynamicObject(rowType);
            for (Map.Entry<String, String> column : columns.entrySet()) {
                out.set(column.getKey(), value(type, (DynamicObject) row[0], (Map<String, DynamicObject>) row[1],
                        column.getValue()));
            }
            rows.add(out);
        }
        return rows;
    }

    private static List<String> paths(QFilter[] filters, List<String> paths) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.add(filter.getProperty());
                    for (Object[] nest : filter.getNests()) {
                        paths(new QFilter[]{(QFilter) nest[1]}, paths);
                    }
                }
            }
        }
        return paths;
    }

    private static <T> Comparator<T> order(String orderBy, java.util.function.BiFunction<T, String, Object> value) {
        Comparator<T> order = null;
        for (String item : orderBy.split(",")) {
            String[] pathDir = item.trim().split("\\s+");
            Comparator<T> one = (a, b) -> compare(value.apply(a, pathDir[0]), value.apply(b, pathDir[0]));
            one = pathDir.length > 1 && "desc".equalsIgnoreCase(pathDir[1]) ? one.reversed() : one;
            order = order == null ? one : order.thenComparing(one);
        }
        return order;
    }

    /** The entries a path passes through, named from the header down; a bare entry field key counts. */
    private static List<String> entriesOf(MainEntityType type, String path) {
        List<String> entries = new ArrayList<>();
        DynamicObjectType current = type;
        for (String segment : path.split("\\.")) {
            DynamicProperty p = current.getProperty(segment);
            if (p == null && current.getName().equals(type.getName())) {
                p = type.findProperty(segment);
                for (String e = p == null ? null : p.getParent().getName(); e != null && !e.equals(type.getName());
                     e = type.getEntryParent(e)) {
                    entries.add(0, e);
                }
            }
            if (p instanceof EntryProp) {
                entries.add(segment);
                current = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            } else {
                break;
            }
        }
        return entries;
    }

    private static DynamicProperty leaf(MainEntityType type, String path) {
        DynamicObjectType current = type;
        DynamicProperty p = null;
        for (String segment : path.split("\\.")) {
            if (p instanceof EntryProp) {
                current = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            } else if (p instanceof BasedataProp) {
                current = Meta.form(((BasedataProp) p).getBaseEntityId()).getType();
            } else if (p != null) {
                return null;
            }
            p = current.getProperty(segment);
            if (p == null && current instanceof MainEntityType) {
                p = ((MainEntityType) current).findProperty(segment);
            }
        }
        return p;
    }

    /** One context per combination of the entry rows the paths reach; an empty entry gives null. */
    private static List<Map<String, DynamicObject>> contexts(MainEntityType type, DynamicObject obj, List<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            entries.addAll(entriesOf(type, path));
        }
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        contexts.add(new HashMap<>());
        for (String entry : entries) {
            // an entry's parent, or the holder of a multi-select base data field
            String parent = type.getAllEntities().containsKey(entry) ? type.getEntryParent(entry)
                    : type.findProperty(entry).getParent().getName();
            parent = type.getName().equals(parent) ? null : parent;
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : contexts) {
                DynamicObject owner = parent == null ? obj : ctx.get(parent);
                List<DynamicObject> rows = owner == null ? Collections.emptyList() : owner.getDynamicObjectCollection(entry);
                if (rows.isEmpty()) {
                    ctx.put(entry, null);
                    next.add(ctx);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> copy = new HashMap<>(ctx);
                    copy.put(entry, row);
                    next.add(copy);
                }
            }
            contexts = next;
        }
        return contexts;
    }

    /** The value at a path in a context; base data at the end of a path gives its primary key. */
    static Object value(MainEntityType type, DynamicObject obj, Map<String, DynamicObject> ctx, String path) {
        if (path.startsWith("'")) {
            return path.substring(1, path.length() - 1);
        }
        DynamicObject current = obj;
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            if (current == null) {
                return null;
            }
            DynamicProperty p = current.getDataEntityType().getProperty(segments[i]);
            if (p == null && (current == obj || ctx.containsValue(current))) {
                p = type.findProperty(segments[i]);
                if (p == null) {
                    throw new IllegalArgumentException(type.getName() + " has no field " + path);
                }
                current = ctx.get(p.getParent().getName());
                if (current == null) {
                    return null;
                }
            }
            if (p instanceof EntryProp) {
                current = ctx.get(segments[i]);
                continue;
            }
            if (i == segments.length - 1 && p instanceof BasedataProp) {
                return current.getRefPk(segments[i]);
            }
            Object v = current.get(segments[i]);
            if (i == segments.length - 1) {
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
            current = (DynamicObject) v;
        }
        return current == null ? null : current.getPkValue();
    }

    private static boolean accept(MainEntityType type, DynamicObject obj, Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !accept(type, obj, ctx, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** One filter with its nests: AND binds before OR, as in SQL. */
    private static boolean accept(MainEntityType type, DynamicObject obj, Map<String, DynamicObject> ctx, QFilter filter) {
        boolean any = false;
        boolean all = test(value(type, obj, ctx, filter.getProperty()), filter.getCP(), filter.getValue());
        for (Object[] nest : filter.getNests()) {
            boolean next = accept(type, obj, ctx, (QFilter) nest[1]);
            if ("OR".equals(nest[0])) {
                any |= all;
                all = next;
            } else {
                all &= next;
            }
        }
        return any || all;
    }

    /** Compares a row value with a filter value under a QCP operator. */
    public static boolean test(Object v, String cp, Object expected) {
        switch (cp) {
            case "=":
                return equal(v, expected);
            // A null row value passes != and <> here, while SQL's <> is never true for NULL, so
            // such rows would drop out there.
            case "!=":
            case "<>":
                return !equal(v, expected);
            case ">":
                return v != null && compare(v, expected) > 0;
            case ">=":
                return v != null && compare(v, expected) >= 0;
            case "<":
                return v != null && compare(v, expected) < 0;
            case "<=":
                return v != null && compare(v, expected) <= 0;
            case "in":
            case "not in":
                boolean found = false;
                for (Object item : items(expected)) {
                    found |= equal(v, item);
                }
                return found == "in".equals(cp);
            case "like":
                // % stands for any text, as in SQL
                return v != null && v.toString().matches(("\\Q" + expected + "\\E").replace("%", "\\E.*\\Q"));
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        List<Object> items = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    public static boolean equal(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** Numbers by value, dates by time, everything else by text; null sorts first. */
    static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return v instanceof String && !((String) v).isEmpty() ? new BigDecimal((String) v) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
