/*
 * Finds which business orgs an accounting org collects bills from. The org must first have an
 * enabled book of the given book type. The org tree is then walked downward level by level from
 * the org, adding each qualifying child and descending into it.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对账取数的账簿与业务组织：核算组织有该账簿类型的启用账簿时，它自己与其下不属于其他核算组织的业务组织
 */
public class RecAccountBookUtil {

    /**
     * The business orgs of the accounting org for the app; with includeDisabled, disabled business
     * orgs count as well. No enabled book of the type: no business orgs.
     */
    public static RecAccountBookResult getAccountBookResultFromFRM(String appNumber, Long acctOrgId, Long bookTypeId,
                                                                   boolean includeDisabled) {
        RecAccountBookResult result = new RecAccountBookResult();
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id", new QFilter[] {
            new QFilter("org", QCP.equals, acctOrgId), new QFilter("bookstype", QCP.equals, bookTypeId),
            new QFilter("enable", QCP.equals, "1")});
        // Without such a book the result is empty and does not even hold the accounting org
        // itself.
        if (book == null) {
            return result;
        }
        Map<Long, List<DynamicObject>> children = new HashMap<>();
        // A single query loads every org ordered by id and groups them by parent, so the walk
        // itself issues no further queries.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent,isaccounting,enable", null, "id")) {
            children.computeIfAbsent(org.getLong("parent"), k -> new ArrayList<>()).add(org);
        }
        result.getBizIds().add(acctOrgId);
        List<Long> level = new ArrayList<>();
        level.add(acctOrgId);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Long id : level) {
                for (DynamicObject child : children.getOrDefault(id, new ArrayList<>())) {
                    // a lower accounting org keeps its own business orgs
                    if (child.getBoolean("isaccounting") || !includeDisabled && !child.getBoolean("enable")
                            || !result.getBizIds().add(child.getLong("id"))) {
                        continue;
                    }
                    next.add(child.getLong("id"));
                }
            }
            level = next;
        }
        return result;
    }
}
