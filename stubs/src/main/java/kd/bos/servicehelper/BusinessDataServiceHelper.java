// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/** Loads whole objects from the store; the field lists are not narrowed by the stand-in. */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Store.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The stored records of the keys, whole; keys without a record are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            DynamicObject row = Store.reference(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** A new, empty record of the entity. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.reference(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Store.reference(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.load(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.reference(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return Store.reference(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : Store.load(entity, filters, null)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }
}
