/*
 * Copies a data rule's use org onto each reconciliation plan that lacks one, loading every plan
 * together with its rule's use org in the same query. Only plans missing a use org whose rule has
 * one are changed. They are saved in one batch and their count is returned as text.
 */
package kd.fi.frm.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 对账方案使用组织修复：方案没有使用组织时，取其取数规则的使用组织。
 */
public class SchemeUseOrgUpgradeService {

    /** Repairs every plan; the result names how many were changed. */
    public String afterExecuteSqlWithResult(String dbKey, String sql, String version, String param) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject plan : BusinessDataServiceHelper.load("frm_reconciliation_scheme",
                "id,useorg,reconciliactionconfig,reconciliactionconfig.useorg", new QFilter[0])) {
            DynamicObject rule = plan.getDynamicObject("reconciliactionconfig");
            if (plan.getDynamicObject("useorg") == null && rule != null && rule.getDynamicObject("useorg") != null) {
                plan.set("useorg", rule.getDynamicObject("useorg"));
                changed.add(plan);
            }
        }
        // An empty list still reaches save, and the result is then "0".
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return String.valueOf(changed.size());
    }
}
