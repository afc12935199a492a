// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class BaseDataServiceHelper {
    /**
     * The filter on the base data an org may use. The stand-in shares base data downwards: rows
     * of the org or of an org above it, by the entity's create org or else its use org.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataFilter(entity, Collections.singletonList(orgId), false);
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSelf) {
        List<Object> orgs = new ArrayList<>();
        for (Long orgId : orgIds) {
            for (DynamicObject org = Store.reference("bos_org", orgId); org != null; org = org.getDynamicObject("parent")) {
                orgs.add(org.getPkValue());
            }
        }
        String orgField = Meta.exists(entity) && Meta.form(entity).getType().getProperty("createorg") != null ? "createorg" : "useorg";
        return new QFilter(orgField, "in", orgs);
    }

    /**
     * The orgs that may create base data of the entity in the app: the enabled orgs, as the
     * stand-in user holds every permission.
     */
    public static List<Long> getCreateOrgList(String entity, String appId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : Store.load("bos_org", new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)}, "id")) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }
}
