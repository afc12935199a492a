/*
 * Fills in the data rule of reconciliation plans that have none. It chooses the first enabled rule
 * of the plan's use org and app, or of the root org when the use org has none. Plans that already
 * have a rule, or lack an app or org, are left alone. All changed plans are saved in one batch
 * whose size is returned as text.
 */
package kd.fi.frm.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 对账方案取数规则升级：方案未指定取数规则或所指规则已不存在时，改指使用组织（没有时为根组织）该应用下第一个启用的取数规则。
 */
public class ReconPlanDataRuleIdUpgradeService {

    /** Repairs every plan; the result names how many were changed. */
    public String afterExecuteSqlWithResult(String dbKey, String sql, String version, String param) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject plan : BusinessDataServiceHelper.load("frm_reconciliation_scheme",
                "id,bizapp,useorg,reconciliactionconfig,dataruledesc", new QFilter[0])) {
            DynamicObject app = plan.getDynamicObject("bizapp");
            DynamicObject org = plan.getDynamicObject("useorg");
            // A plan already pointing at a rule is skipped, as is one without an app or use org,
            // since the rule lookup needs both.
            if (plan.getDynamicObject("reconciliactionconfig") != null || app == null || org == null) {
                continue;
            }
            DynamicObject rule = firstRule(org.getPkValue(), app.getPkValue());
            if (rule == null) {
                rule = firstRule(OrgUnitServiceHelper.getRootOrgId(), app.getPkValue());
            }
            if (rule != null) {
                plan.set("reconciliactionconfig", rule);
                plan.set("dataruledesc", rule.getString("name"));
                changed.add(plan);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return String.valueOf(changed.size());
    }

    private static DynamicObject firstRule(Object orgId, Object appId) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("frm_recdatarule", "id,name", new QFilter[] {
            new QFilter("useorg", QCP.equals, orgId), new QFilter("bizapp", QCP.equals, appId), new QFilter("enable", QCP.equals, "1")});
        // The load sets no order, so the first rule is whichever the query returns first; an empty
        // result yields null, which triggers the root-org fallback.
        return rules.length == 0 ? null : rules[0];
    }
}
