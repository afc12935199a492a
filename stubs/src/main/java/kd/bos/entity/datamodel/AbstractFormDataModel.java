// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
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

    public boolean isInit() {
        return initLevel > 0;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.findProperty(name);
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
        } else if (p.getPropertyType() != Object.class) {
            value = Store.convert(value, p.getPropertyType());
        }
        owner.set(name, value);
        dataChanged = true;
        changed.accept(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(row, owner, old, value)}));
    }

    public DynamicObject getDataEntity() {
        return data;
    }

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
        DynamicObject owner = parent == null ? data : getEntryEntity(parent).get(getEntryCurrentRowIndex(parent));
        return owner.getDynamicObjectCollection(entryKey);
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
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        row.setParent((DynamicObject) rows.getParent());
        row.set("seq", rows.size());
        dataChanged = true;
        return rows.size() - 1;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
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
