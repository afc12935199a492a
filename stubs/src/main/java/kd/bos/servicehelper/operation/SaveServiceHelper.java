// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    /** Stores the records with their entries; new ones and new rows get ids. */
    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Store.save(objects[i]);
            ids[i] = objects[i].getPkValue();
        }
        return ids;
    }
}
