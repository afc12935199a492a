// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Rows;
import kd.bos.stub.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Store.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = Store.query(entity, fields, filters, orderBy, top);
        return Rows.of(rows, Rows.fieldsOf(rows.getDynamicObjectType()));
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Store.query(entity, fields, filters, orderBy, -1);
        return Rows.of(rows, Rows.fieldsOf(rows.getDynamicObjectType()));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.load(entity, filters, null).isEmpty();
    }
}
