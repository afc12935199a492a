/*
 * Finds the accounting orgs in an org's subtree. It loads every org once, indexes them by parent,
 * and walks breadth-first from the starting org.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织工具
 */
public class DapUtil {

    /**
     * The accounting orgs among the org and the orgs below it, level by level: the org itself
     * first when it is one.
     */
    public static Set<Long> getAcctOrgIncludeSelf(long orgId) {
        Map<Long, List<DynamicObject>> children = new HashMap<>();
        DynamicObject self = null;
        // One unfiltered query reads all orgs, so the cost grows with the whole org table, not
        // with the subtree.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent,isaccounting", null, "id")) {
            children.computeIfAbsent(org.getLong("parent"), k -> new ArrayList<>()).add(org);
            if (org.getLong("id") == orgId) {
                self = org;
            }
        }
        Set<Long> acctOrgs = new LinkedHashSet<>();
        List<DynamicObject> level = new ArrayList<>();
        // An unknown org id leaves the first level empty, so the result is an empty set.
        if (self != null) {
            level.add(self);
        }
        Set<Long> seen = new LinkedHashSet<>();
        while (!level.isEmpty()) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject org : level) {
                long id = org.getLong("id");
                // The seen set stops an org reached twice, for example through a parent cycle,
                // from being visited again and looping forever.
                if (!seen.add(id)) {
                    continue;
                }
                if (org.getBoolean("isaccounting")) {
                    acctOrgs.add(id);
                }
                next.addAll(children.getOrDefault(id, new ArrayList<>()));
            }
            level = next;
        }
        return acctOrgs;
    }
}
