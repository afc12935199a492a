// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Store;

/**
 * A data row of an entity type. Base data values may hold the referenced primary key until they
 * are read; then the referenced object is loaded from the store.
 */
public class DynamicObject implements Serializable, com.alibaba.fastjson.JSONAware {
    private DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    private DataEntityState dataEntityState;

    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState();
        }
        return dataEntityState;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** The base data property that a key "x_id" stands for, or null. */
    private BasedataProp refIdOf(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
        return p instanceof BasedataProp ? (BasedataProp) p : null;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return p;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        if (refIdOf(name) != null) {
            return getRefPk(refIdOf(name).getName());
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            // a path through base data, "valuesource.number", or through an entry's first row
            Object first = get(name.substring(0, dot));
            DynamicObject ref = first instanceof DynamicObjectCollection
                    ? ((DynamicObjectCollection) first).isEmpty() ? null : ((DynamicObjectCollection) first).get(0)
                    : (DynamicObject) first;
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        DynamicProperty p = property(name);
        name = p.getName();
        if (!values.containsKey(name)) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = p instanceof MulBasedataProp
                        ? new MulBasedataDynamicObjectCollection(itemType, this) : new DynamicObjectCollection(itemType, this);
                values.put(name, rows);
                return rows;
            }
            return p.getDefValue();
        }
        Object v = values.get(name);
        if (v != null && p instanceof BasedataProp && !(v instanceof DynamicObject)) {
            v = Store.reference(((BasedataProp) p).getBaseEntityId(), v);
            values.put(name, v);
        }
        return v;
    }

    /** The stand-in's own: the key a base data value refers to, without loading that row. */
    public Object getRefPk(String name) {
        name = property(name).getName();
        Object v = values.get(name);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** The value of the property at that position of the type. */
    public Object get(int index) {
        return get(((DynamicProperty) type.getProperties().get(index)).getName());
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public void set(String name, Object value) {
        if (refIdOf(name) != null) {
            name = refIdOf(name).getName();
        }
        name = property(name).getName();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(this);
            }
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : (Long) Store.convert(v, Long.class);
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : (Integer) Store.convert(v, Integer.class);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** As JSON the row is its values: base data by key, entries as arrays of rows. */
    public String toJSONString() {
        java.util.Map<String, Object> json = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            json.put(p.getName(), p instanceof BasedataProp ? getRefPk(p.getName()) : get(p.getName()));
        }
        return com.alibaba.fastjson.JSON.toJSONString(json);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
