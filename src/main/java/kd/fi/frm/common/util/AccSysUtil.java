package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.frm.common.enums.PermissonType;

/**
 * 核算组织工具
 */
public class AccSysUtil {

    /**
     * The ids of the accounting orgs on which the current user holds the permission for the
     * entity, in id order. Disabled orgs count only when includeDisabled is set.
     */
    public static List<Long> getAcctOrgPkList(String entityNumber, boolean includeDisabled, PermissonType permType) {
        QFilter filter = new QFilter("isaccounting", QCP.equals, Boolean.TRUE);
        if (!includeDisabled) {
            filter.and(new QFilter("enable", QCP.equals, Boolean.TRUE));
        }
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                entityNumber, permType.getPermItemId());
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and(new QFilter("id", QCP.in, permOrgs.getHasPermOrgs()));
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", filter.toArray(), "id")) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }
}
