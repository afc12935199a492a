// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.stub.Store;

/**
 * The data of one page. Each change is handed to the page, which shows it and, outside
 * beginInit/endInit, fires propertyChanged.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final DynamicObject data;
    private final Consumer<PropertyChangedArgs> changed;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type, DynamicObject data, Consumer<PropertyChangedArgs> changed) {
        this.type = type;
        this.data = data;
        this.changed = changed;
    }

    /** Takes over the focused rows and the changed flag of the model this one replaces. */
    public void copyState(AbstractFormDataModel other) {
        currentRows.putAll(other.currentRows);
        dataChanged = other.dataChanged;
    }

    public boolean isInit() {
        return initLevel > 0;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.findProperty(name);
        if (p == null && name.endsWith("_id")) {
            // "x_id" is the key of base data x, held by the same row
            p = type.findProperty(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        return p;
    }

    /** The object that holds a field: the header, or the row of its entry. */
    private DynamicObject owner(DynamicProperty p, int row) {
        String entry = p.getParent().getName();
        return type.getName().equals(entry) ? data : getEntryEntity(entry).get(row);
    }

    public Object getValue(String name) {
        return getValue(name, getEntryCurrentRowIndex(property(name).getParent().getName()));
    }

    public Object getValue(String name, int row) {
        return owner(property(name), row).get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, getEntryCurrentRowIndex(property(name).getParent().getName()));
    }

    public void setValue(String name, Object value, int row) {
        DynamicProperty p = property(name);
        DynamicObject owner = owner(p, row);
        Object old = owner.get(name);
        if (p instanceof BasedataProp) {
            boolean empty = value == null || "".equals(value) || Long.valueOf(0L).equals(value) || Integer.valueOf(0).equals(value);
            value = empty || value instanceof DynamicObject ? (empty ? null : value)
                    : Store.reference(((BasedataProp) p).getBaseEntityId(), value);
        } else if (p instanceof MulBasedataProp) {
            value = mulBasedata((MulBasedataProp) p, owner, value);
        } else if (p.getPropertyType() != Object.class) {
            // an emptied text keeps its default, ""
            value = value == null && p instanceof TextProp ? p.getDefValue() : Store.convert(value, p.getPropertyType());
        }
        owner.set(name, value);
        if (same(old, value)) {
            return;
        }
        dataChanged = true;
        changed.accept(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(row, owner, old, value)}));
    }

    /** The host fires no change when a value is set to what it was: empty counts as null, base data by key. */
    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        boolean emptyA = a == null || "".equals(a) || a instanceof Collection && ((Collection<?>) a).isEmpty();
        boolean emptyB = b == null || "".equals(b) || b instanceof Collection && ((Collection<?>) b).isEmpty();
        return emptyA && emptyB || !(a instanceof Collection) && a != null && a.equals(b);
    }

    /** A multi-select value from a collection, or from keys (an array or a collection of them). */
    private static DynamicObjectCollection mulBasedata(MulBasedataProp p, DynamicObject owner, Object value) {
        DynamicObjectCollection items = new MulBasedataDynamicObjectCollection(p.getItemType(), owner);
        if (value instanceof DynamicObjectCollection || value == null) {
            if (value != null) {
                items.addAll((DynamicObjectCollection) value);
            }
            return items;
        }
        Collection<?> keys = value instanceof Collection ? (Collection<?>) value
                : value.getClass().isArray() ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object key : keys) {
            DynamicObject item = items.addNew();
            item.set("fbasedataid", key instanceof DynamicObject ? key : Store.reference(p.getBaseEntityId(), key));
        }
        return items;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored, so the same object comes back either way; the platform's model
     * loads the entry rows first when it is true.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = type.getEntryParent(entryKey);
        if (parent != null && getEntryEntity(parent).isEmpty()) {
            // a sub-entry of no row: empty
            return new DynamicObjectCollection(type.getAllEntities().get(entryKey), null);
        }
        DynamicObject owner = parent == null ? data : getEntryEntity(parent).get(getEntryCurrentRowIndex(parent));
        return owner.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows.subList(Math.min(start, rows.size()), Math.min(end, rows.size())).toArray(new DynamicObject[0]);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return type.getName().equals(entryKey) ? 0 : currentRows.getOrDefault(entryKey, 0);
    }

    /** Moves the focus of an entry to a row, as a row click does. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public int createNewEntryRow(String entryKey) {
        int added = createRow(entryKey, -1);
        afterAddRow(entryKey, new int[] {added});
        return added;
    }

    /** Adds rows with the setter's values, without firing propertyChanged; returns their indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] added = new int[setter.getCount()];
        beginInit();
        try {
            for (int i = 0; i < added.length; i++) {
                added[i] = createRow(entryKey, -1);
                for (Map.Entry<String, Object> v : setter.getRow(i).entrySet()) {
                    if ("id".equals(v.getKey())) {
                        // the row's own id, not the header's
                        getEntryEntity(entryKey).get(added[i]).set("id", v.getValue());
                    } else {
                        setValue(v.getKey(), v.getValue(), added[i]);
                    }
                }
            }
        } finally {
            endInit();
        }
        afterAddRow(entryKey, added);
        return added;
    }

    /** Inserts a new row at that index; returns it. */
    public int insertEntryRow(String entryKey, int row) {
        int added = createRow(entryKey, row);
        afterAddRow(entryKey, new int[] {added});
        return added;
    }

    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        // Unlike the platform, which raises its delete-row events to the plug-ins, this stub only
        // removes the row, renumbers seq, moves the focus and marks the data changed.
        rows.remove(row);
        currentRows.put(entryKey, Math.max(0, Math.min(row, rows.size() - 1)));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        dataChanged = true;
    }

    /** Moves each row one place up, in the order given. */
    public void moveEntryRowsUp(String entryKey, int[] moved) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int row : moved) {
            if (row > 0 && row < rows.size()) {
                rows.add(row - 1, rows.remove(row));
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /** Called after rows are added; the page fires afterAddRow. */
    protected void afterAddRow(String entryKey, int[] rows) {
    }

    private int createRow(String entryKey, int at) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.setParent((DynamicObject) rows.getParent());
        int index = at < 0 || at > rows.size() ? rows.size() : at;
        rows.add(index, row);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        dataChanged = true;
        return index;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    public void beginInit() {
        initLevel++;
    }

    public void endInit() {
        initLevel--;
    }

    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
