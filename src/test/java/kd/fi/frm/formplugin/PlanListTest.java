/*
 * Drives the plan list of frm_reconciliation_scheme: its filter and hidden items, the export of
 * plans and their import into another org with and without cover, and the upgrade items that
 * repair a plan's use org and data rule. plansOf reads the stored plans by org and number, which
 * lets a test check that an import neither duplicates a plan nor loses one. The test that edits
 * plan 9301 saves it back in a finally block.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Page;
import kd.bos.stub.Store;

/** Area 3: the plan list, its upgrade items, export and import. */
class PlanListTest extends ClientTest {

    /**
     * Loads ids only; an empty array means the org has no plan with that number.
     */
    private static DynamicObject[] plansOf(long orgId, String number) {
        return BusinessDataServiceHelper.load("frm_reconciliation_scheme", "id", new QFilter[] {
            new QFilter("useorg", "=", orgId), new QFilter("number", "=", number)});
    }

    @Test
    void listHidesBackupsAndItsAppLookupsOfferTheReconciliationApps() {
        Page list = run("login 10 101", "list frm_reconciliation_scheme");
        // The list leaves out backups through bak = false and hides the two upgrade items.
        assertTrue(showed(list, "filter: [bak = false]"));
        assertTrue(showed(list, "visible false: schemeupgrade,useorgrepair"));
        // The app column's filter allows exactly the five apps listed.
        assertEquals("[id in ('ARAPP','APAPP','83bfebc800001aac','FRMAPP','BDAPP')]", list.columnFilter("bizapp.name").toString());
    }

    @Test
    void exportedPlansImportIntoAnotherOrgWithTheirRowsAndRules() {
        // Export with no row selected only shows a tip; selecting row 0 lets it succeed.
        Page list = run("login 10 101", "list frm_reconciliation_scheme", "item export");
        assertTrue(showed(list, "tip: 请选择需要导出的方案"));
        run("select 0", "item export");
        assertTrue(showed(list, "success: 导出成功"));
        // The dialog takes org 102 and the uploaded file, which must be the zip just exported.
        Page dialog = run("item import", "set org 102", "upload attachmentpanelap download");
        assertTrue(dialog.getModel().getValue("files").toString().endsWith(".zip"));
        run("click btnok");
        // The imported plan keeps account 2003 on its first row and brings its rule DR-AR-101, now
        // belonging to org 102.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(plansOf(102L, "FA-AR-101")[0].getPkValue(), "frm_reconciliation_scheme");
        assertEquals(2003L, plan.getDynamicObjectCollection("modularentryentity").get(0)
                .getDynamicObjectCollection("accounts").get(0).getDynamicObject("fbasedataid").getPkValue());
        DynamicObject rule = plan.getDynamicObject("reconciliactionconfig");
        assertEquals("DR-AR-101", rule.getString("number"));
        assertEquals(102L, rule.getDynamicObject("useorg").getPkValue());
        // again without cover: the plan that exists is reported and kept
        run("item import", "set org 102", "upload attachmentpanelap download", "click btnok");
        assertTrue(showed(list, "confirm: 对账方案[FA-AR-101 华东应收对账方案]在该组织已存在，未引入。\n (OK)"));
        // There is still exactly one plan, so an import without cover adds nothing.
        assertEquals(1, plansOf(102L, "FA-AR-101").length);
        // with cover, after the confirm, the stored plan is overwritten in place
        plan.set("name", "改过的名称");
        // The stored plan is renamed, so the covered import can be seen to write the exported name
        // back.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {plan});
        run("item import", "set org 102", "upload attachmentpanelap download", "set iscover true", "click btnok", "answer Yes");
        DynamicObject[] covered = plansOf(102L, "FA-AR-101");
        // One plan with the exported name again, so it was overwritten in place and not added.
        assertEquals(1, covered.length);
        assertEquals("华东应收对账方案", covered[0].getString("name"));
    }

    @Test
    void importedPlanRowKeepsItsBaseDataDimensionValues() {
        // Held so that the finally block can save plan 9301 back after the test edits it.
        DynamicObject exported = Store.reference("frm_reconciliation_scheme", 9301L);
        try {
            // Puts customers 6001 and 6002 on the first row of plan 9301, exports it and imports
            // it with cover into org 102.
            run("login 10 101", "list frm_reconciliation_scheme", "select 0", "op modify", "f7 basedata0 6001,6002 0", "op save",
                    "close", "list frm_reconciliation_scheme", "select 0", "item export", "item import", "set org 102",
                    "upload attachmentpanelap download", "set iscover true", "click btnok", "answer Yes");
            Page plan = run("open frm_reconciliation_scheme pk=" + plansOf(102L, "FA-AR-101")[0].getPkValue());
            DynamicObjectCollection customers = plan.getModel().getEntryEntity("modularentryentity").get(0)
                    .getDynamicObjectCollection("basedata0");
            assertEquals(2, customers.size());
            // The imported values still point at bd_customer records, in their original order.
            assertEquals("bd_customer", customers.get(1).getDynamicObject("fbasedataid").getDataEntityType().getName());
            assertEquals(6001L, pk(customers.get(0).getDynamicObject("fbasedataid")));
            assertEquals(6002L, pk(customers.get(1).getDynamicObject("fbasedataid")));
        } finally {
            Store.save(exported);
        }
    }

    @Test
    void importDialogNeedsAFileAndAnOrgThatMayCreatePlans() {
        Page dialog = run("login 10 101", "list frm_reconciliation_scheme", "select 0", "item export", "item import",
                "click btnok");
        // Clicking OK before any upload shows a tip asking for the zip file.
        assertTrue(showed(dialog, "tip: 请先上传需要导入的模板文件(*.zip)。"));
        run("set org 104");
        assertTrue(showed(dialog, "tip: 当前组织不允许创建基础数据。"));
        // Org 104 may not create data here, so the dialog shows a tip and sets the org back to
        // null.
        assertNull(dialog.getModel().getValue("org"));
        run("upload attachmentpanelap download", "click btnok");
        // With a file but no org, OK asks for the org.
        assertTrue(showed(dialog, "tip: 请选择引入核算主体"));
        run("set org 102", "set iscover true", "click btnok", "answer No");
        // Answering No to the cover confirm leaves the dialog open.
        assertTrue(!dialog.isClosed());
    }

    @Test
    void upgradeItemsRepairPlansRuleAndUseOrg() {
        // Saved with only a number and an app, the plan has neither data rule nor use org.
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("frm_reconciliation_scheme");
        plan.set("number", "FA-UPG");
        plan.set("bizapp", BusinessDataServiceHelper.loadSingle("ARAPP", "bos_devportal_bizapp"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {plan});
        run("login 10 101", "list frm_reconciliation_scheme", "item useorgrepair");
        // without a rule there is no org to repair from; the rule upgrade needs the use org
        run("item schemeupgrade");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "frm_reconciliation_scheme");
        // The rule upgrade set no rule while the use org was missing.
        assertNull(stored.getDynamicObject("reconciliactionconfig"));
        stored.set("reconciliactionconfig", BusinessDataServiceHelper.loadSingle(9101L, "frm_recdatarule"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {stored});
        run("item useorgrepair");
        stored = BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "frm_reconciliation_scheme");
        // With rule 9101 set, the use-org repair gives the plan org 101.
        assertEquals(101L, stored.getDynamicObject("useorg").getPkValue());
        stored.set("reconciliactionconfig", null);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {stored});
        // The rule is cleared again, and with the use org now repaired, the rule upgrade sets
        // 9101.
        run("item schemeupgrade");
        stored = BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "frm_reconciliation_scheme");
        assertEquals(9101L, stored.getDynamicObject("reconciliactionconfig").getPkValue());
    }
}
