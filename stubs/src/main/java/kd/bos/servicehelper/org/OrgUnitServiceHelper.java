// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.servicehelper.org;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class OrgUnitServiceHelper {
    /** The org without a parent. */
    public static long getRootOrgId() {
        List<DynamicObject> orgs = Store.all("bos_org");
        for (DynamicObject org : orgs) {
            if (org.getRefPk("parent") == null) {
                return org.getLong("id");
            }
        }
        return 0L;
    }
}
