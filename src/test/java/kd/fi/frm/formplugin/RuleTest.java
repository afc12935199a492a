/*
 * Drives the data-rule forms through scripted client commands. Each test passes command strings to
 * run and then asserts on the page that run returns, on that page's model values, or on the lines
 * the page recorded as shown. Calls to run that name no page act on the page opened last, so a
 * test that calls rule() and then run("set ...") edits that rule. Rule 9101, plan 9301 and the
 * common filters are stored data that several tests read. Most tests here leave that data as they
 * changed it.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Page;

/** Area 4: data rules, their lists, common filters, the condition and formula editors, the report-app form. */
class RuleTest extends ClientTest {
    /** The stored rule 9101, opened from the rule list to edit. */
    private Page rule() {
        // The two commands run in order. The rule form comes back and stays the current page, so
        // the test's later bare commands act on it.
        return run("login 10 101", "open frm_recdatarule pk=9101");
    }

    @Test
    void planLooksUpRulesInTheRuleListAndANewRuleOpensInLookupMode() {
        // The plan gets its app, ARAPP, before the rule lookup opens, because that lookup filters
        // on the app.
        run("login 10 101", "list frm_reconciliation_scheme", "op new", "f7 bizapp ARAPP");
        Page list = run("f7 reconciliactionconfig");
        // The list is expected to filter on the chosen app and to leave out rows whose bak flag is
        // set.
        assertTrue(showed(list, "filter: [bizapp = 'ARAPP', bak = false]"));
        assertTrue(showedStart(list, "row 0: id=9101, number=DR-AR-101, name=华东应收取数规则, bizapp=ARAPP, createorg=101, "
                + "useorg=101, reconassist=客户,客户分类"));
        // Returning with no row selected only gives a prompt and fills nothing.
        assertEquals("请选择取数规则", message("item btnreturndata"));
        // Creating from the lookup closes the list. The new rule takes the plan's app and the
        // login org 101 as its use org, and the app field is locked.
        Page rule = run("click clicknew");
        assertTrue(list.isClosed());
        assertEquals("ARAPP", pk(rule.getModel().getValue("bizapp")));
        assertEquals(101L, pk(rule.getModel().getValue("useorg")));
        assertTrue(showed(rule, "enable false: bizapp"));
    }

    @Test
    void pickedRuleGoesBackToThePlan() {
        Page plan = run("login 10 101", "list frm_reconciliation_scheme", "op new", "f7 bizapp ARAPP");
        // select 1 picks the second row, rule 9102, and returning the data writes that id into the
        // plan's field.
        run("f7 reconciliactionconfig", "select 1", "item btnreturndata");
        assertEquals(9102L, pk(plan.getModel().getValue("reconciliactionconfig")));
    }

    @Test
    void ruleOfAnotherOrgOpensToViewAndCopies() {
        run("login 10 101", "list frm_reconciliation_scheme", "op new", "f7 bizapp ARAPP", "f7 reconciliactionconfig");
        // The link on row 1 opens that rule read-only, with every editable field and the entry
        // disabled. The copy item closes the view and opens a COPY owned by the login org.
        Page view = run("link number 1");
        assertTrue(showed(view, "enable false: number,name,bizapp,amounttypedesc,bizassist,entryentity,entrybtnap"));
        Page copy = run("item copy");
        assertTrue(view.isClosed());
        assertEquals("COPY", copy.getFormShowParameter().getCustomParam("status"));
        assertEquals(101L, pk(copy.getModel().getValue("createorg")));
    }

    @Test
    void businessObjectChangeClearsTheRowAndTakesItsFirstCommonFilter() {
        Page rule = rule();
        // Changing row 0's business object resets the row's common filter and amount type to null,
        // and its amount to an empty string rather than null.
        run("set bizobj bd_customer 0");
        assertNull(rule.getModel().getValue("commonfilter", 0));
        assertNull(rule.getModel().getValue("amttype", 0));
        assertEquals("", rule.getModel().getValue("amount", 0));
        // Choosing a bill object then fills the common filter with one whose own business object
        // is that bill.
        run("set bizobj ar_finarbill 0");
        assertEquals("ar_finarbill", pk(((kd.bos.dataentity.entity.DynamicObject) rule.getModel().getValue("commonfilter", 0))
                .get("bizobj")));
    }

    @Test
    void lookupsOfTheRuleFollowItsAppAndAmountType() {
        Page rule = rule();
        // Each of the three lookups records its own filter line on the rule page.
        run("f7 amounttype", "f7 amttype", "f7 bizassist");
        assertTrue(showed(rule, "f7 amounttype filter: [bizapp = 'ARAPP']"));
        // The row's amount type lookup is limited to an explicit id list, not to the app.
        assertTrue(showed(rule, "f7 amttype filter: [id in (9201,9202)]"));
        assertTrue(showed(rule, "f7 bizassist filter: [modeltype = 'BaseFormModel']"));
        // The common filter lookup receives the row's amount type and data type as string custom
        // parameters.
        Page filters = run("f7 commonfilter");
        assertEquals("9201", filters.getFormShowParameter().getCustomParam("amtTypePk"));
        assertEquals("2", filters.getFormShowParameter().getCustomParam("datatype"));
    }

    @Test
    void conditionEditorReturnsTheFilterRowsAndTheExpression() {
        Page rule = rule();
        // The condition editor opens from row 0's description cell, and its field tree hides the
        // root node.
        Page condition = run("click datafilterdesc 0");
        assertTrue(showed(condition, "tree tv_fields root visible false"));
        // Clicking a field node writes that field's key into the expression.
        run("node tv_fields root", "node tv_fields amount");
        assertEquals("amount", condition.getModel().getValue("fexpression"));
        // An unfinished expression such as amount> is refused with a syntax error as the last
        // shown line, and the editor stays open.
        run("set fexpression amount>", "click btnok");
        assertTrue(condition.getShown().get(condition.getShown().size() - 1).startsWith("error: 表达式有语法错误："));
        // A valid expression plus a grid filter closes the editor. The description joins the grid
        // filter and the expression with 且, and the tag keeps the grid filter as JSON.
        run("set fexpression amount>0", "filter ffiltergrid billstatus = C", "click btnok");
        assertTrue(condition.isClosed());
        assertEquals("单据状态 = C 且 金额>0", rule.getModel().getValue("datafilterdesc", 0));
        assertTrue(rule.getModel().getValue("datafilter_tag", 0).toString().contains("\"fieldName\":\"billstatus\""));
        // Clearing the description also clears its tag, to an empty string.
        run("set datafilterdesc null 0");
        assertEquals("", rule.getModel().getValue("datafilter_tag", 0));
    }

    @Test
    void conditionEditorOfTheEntryFilterWritesItToTheRow() {
        Page rule = rule();
        // The same editor, opened from the entry-filter cell, writes to entryfilterdesc and to
        // entryfilter_tag, whose JSON keeps the expression.
        run("click entryfilterdesc 0", "set fexpression amount>0", "click btnok");
        assertEquals("金额>0", rule.getModel().getValue("entryfilterdesc", 0));
        assertTrue(rule.getModel().getValue("entryfilter_tag", 0).toString().contains("\"expression\":\"amount>0\""));
    }

    @Test
    void formulaEditorBuildsTheAmountAndTheSaveRefusesAnUnknownField() {
        Page rule = rule();
        // clr empties the formula. Each field node and the subtraction button add text with a
        // leading space, giving " amount - entryentity.e_amount".
        Page formula = run("click amountdesc 0", "click clr", "node tv_fields amount", "click btnsubtraction",
                "node tv_fields entryentity.e_amount");
        assertEquals(" amount - entryentity.e_amount", formula.getModel().getValue("fexpression"));
        run("click btnok");
        assertEquals(" amount - entryentity.e_amount", rule.getModel().getValue("amount_tag", 0));
        // The formula editor accepts the unknown field nosuch, and the save then cancels, naming
        // row 1.
        run("click amountdesc 0", "set fexpression nosuch*2", "click btnok", "op save");
        assertTrue(showed(rule, "op save cancelled: 第1行金额取值公式配置的属性不正确"));
        // onlyamount is one of the hidden buttons that the Shift+M test reveals.
        run("item onlyamount");
        assertTrue(showed(rule, "tip: only amount"));
    }

    @Test
    void amountTypesAndDimensionsOfTheRuleComeFromTheirDialogs() {
        Page rule = rule();
        // The amount-type dialog opens the rule's existing type set, 9200, and closing it writes
        // that id back.
        Page types = run("click amounttypedesc");
        assertEquals(9200L, types.getModel().getDataEntity().getPkValue());
        run("close");
        assertEquals(9200L, pk(rule.getModel().getValue("amounttype")));
        // Row 2 of the dimension dialog adds a third dimension. The text lists it first, and the
        // assist entry gets one row per dimension, with bd_supplier at index 0.
        run("click reconassist", "row entryentity 2", "click btnok");
        assertEquals("供应商,客户分类,客户", rule.getModel().getValue("reconassist"));
        assertEquals(3, rule.getModel().getEntryRowCount("assistentry"));
        assertEquals("bd_supplier", rule.getModel().getEntryEntity("assistentry").get(0).getString("sourcenumber"));
        // Clearing the dimension text empties the assist entry.
        run("set reconassist null");
        assertEquals(0, rule.getModel().getEntryRowCount("assistentry"));
    }

    @Test
    void amountTypesOfARuleWithoutAppOpenANewOne() {
        // A rule with no app and a fresh entry row opens a new amount-type form whose key is 0.
        run("login 10 101", "open frm_recdatarule", "op newentry entryentity");
        Page types = run("click amounttypedesc");
        assertEquals("frm_amount_type", types.getFormShowParameter().getFormId());
        assertEquals(0L, types.getModel().getDataEntity().getPkValue());
    }

    @Test
    void saveChecksInitRowsDuplicatesAndBalanceKinds() {
        Page rule = rule();
        // insertentry on row 0 gives the rule two rows. The selectid item shows the selected row's
        // entry id as a message.
        run("row entryentity 0", "op insertentry", "item selectid");
        assertEquals(2, rule.getModel().getEntryRowCount("entryentity"));
        assertTrue(showed(rule, "message: 191011000000001"));
        // Row index 1 becomes an initialisation row (data type 0) with common filter 9003, so the
        // save requires its bill filter.
        run("set bizobj ar_finarbill 1", "set datatype 0 1", "set commonfilter 9003 1", "op save");
        assertTrue(showed(rule, "op save cancelled: 第2行为初始化配置，单据过滤字段不能为空。"));
        // With a bill filter and common filter 9002, the save instead demands that the filter's
        // accounting period and business date be empty.
        run("set datafilterdesc 期初 1", "set commonfilter 9002 1", "op save");
        assertTrue(showed(rule, "op save cancelled: 第2行为初始化配置，通用设置中”会计期间“和”业务日期“应为空。"));
        // Making the second row match the first in object, data type, amount type and formula
        // turns the refusal into a duplicate-row error.
        run("set commonfilter 9001 1", "set datatype 2 1", "f7 amttype 9201 1", "set amount_tag amount 1",
                "set amountdesc 金额 1", "set datafilterdesc null 1", "op save");
        assertTrue(showed(rule, "op save cancelled: 第2行分录与第1行分录重复，请检查"));
        // Data types 1 and 4 on two rows of the same bill are refused as opening plus closing
        // balance.
        run("set datatype 1 0", "set datatype 4 1", "op save");
        assertTrue(showed(rule, "op save cancelled: 业务对象[财务应收单]取数规则的取值类型不允许同时配置期初余额和期末余额"));
    }

    @Test
    void initRowWithoutCommonFilterStillNeedsItsBillFilter() {
        Page rule = rule();
        // An initialisation row with no common filter still needs its bill filter.
        run("row entryentity 0", "op insertentry", "set bizobj ar_finarbill 1", "set datatype 0 1",
                "set commonfilter null 1", "op save");
        assertTrue(showed(rule, "op save cancelled: 第2行为初始化配置，单据过滤字段不能为空。"));
    }

    @Test
    void ruleOfAPlanPreviewsOneRowAndTellsThePlanItsIdOnClose() {
        Page plan = run("login 10 101", "open frm_reconciliation_scheme pk=9301");
        // Preview with no row selected only gives a tip.
        Page rule = run("click dataruledesc", "item bar_preview");
        assertTrue(showed(rule, "tip: 请先选择一行。"));
        run("row entryentity 0", "item bar_preview");
        // With row 0 selected, preview opens in a new tab with a JSON parameter holding plan 9301,
        // amount type 9201 and the rule entry id.
        assertTrue(showedStart(rule, "show form frm_rec_preview (MainNewTabPage) {\"planId\":9301,\"amttype\":9201,\"ruleEntryId\":191011000000001"));
        // the preview, then the rule
        run("close", "close");
        // Closing the preview and then the rule leaves the rule id in the plan's page cache, as a
        // string.
        assertEquals("9101", plan.getPageCache().get("ruleId"));
    }

    @Test
    void shiftMShowsTheRulesHiddenButtons() {
        Page rule = rule();
        assertTrue(showed(rule, "visible false: selectid,onlyamount"));
        // Key codes 16 and 77 are Shift and M in Java's key codes, and the event makes selectid
        // and onlyamount visible.
        run("event shortCuts [16,77]");
        assertTrue(showed(rule, "visible true: selectid,onlyamount"));
    }

    @Test
    void summaryShowsTheRuleLockedWithTheMatchingRowsFirst() {
        // This opening mirrors the summary's view-rule call: view status, the amount-type ids and
        // a JSON model with the org ids and the init flag.
        Page rule = run("login 10 101", "open frm_recdatarule pk=9101 status=VIEW summary=true amountTypeIds=[9201] "
                + "model={\"orgIds\":[101],\"init\":false}");
        assertEquals(Boolean.TRUE, rule.getModel().getValue("viewstatus"));
        // The matching row 0 is coloured, and its entry id is cached as previewEntry.
        assertTrue(showed(rule, "rows entryentity [0] coloured #ffe4aa"));
        assertEquals("191011000000001", rule.getPageCache().get("previewEntry"));
    }

    @Test
    void fixedAssetRuleInTheSummaryPutsFirstTheRowTheOrgsDepreciationParameterSelects() {
        // %d takes the org id, so one rule opens for org 101 and then for org 102.
        String open = "open frm_recdatarule pk=9103 status=VIEW summary=true amountTypeIds=[9211] model={\"orgIds\":[%d],\"init\":false}";
        // For org 101 the first row reads totalsplitamount with entry 191031000000001. For org 102
        // it reads splitamount with entry 191031000000002.
        Page byDetail = run("login 10 101", String.format(open, 101));
        assertEquals("totalsplitamount", byDetail.getModel().getValue("amount_tag", 0));
        assertEquals("191031000000001", byDetail.getPageCache().get("previewEntry"));
        Page bySum = run(String.format(open, 102));
        assertEquals("splitamount", bySum.getModel().getValue("amount_tag", 0));
        assertEquals("191031000000002", bySum.getPageCache().get("previewEntry"));
    }

    @Test
    void commonFilterOfAPlansRuleOffersTheGroupsFieldsAndKeepsTheAmountTypesDimensions() {
        // Opens the common filter lookup from row 0 of plan 9301's rule.
        run("login 10 101", "open frm_reconciliation_scheme pk=9301", "click dataruledesc", "row entryentity 0",
                "f7 commonfilter");
        Page filter = run("link number 0");
        // The group field combo lists each field by key and by its path through the bill.
        assertTrue(showed(filter, "combo basedata1: customer.customertype:财务应收单.客户.客户类型, customertype:财务应收单.客户类型"));
        // Deleting the first field-map row removes the customer dimension, and the save is refused
        // because the amount type's dimensions must stay included.
        run("row fieldmapentry 0", "op deleteentry fieldmapentry", "op save");
        assertTrue(showed(filter, "op save cancelled: 您选择的对账维度范围必须包含对应取数类型的对账维度[客户]，请检查"));
    }

    /**
     * The condition looks up customer C001 by number through getbasedataid, and the bill side of
     * the account row is expected to be 3600.
     */
    @Test
    void aRunReadsTheBillsOfTheBaseDataTheConditionsFunctionFinds() {
        // AR-2026-0003 of customer C001
        assertEquals(0, new BigDecimal("3600").compareTo(billSideOfTheAccountRowWith("customer=('getbasedataid[bd_customer,number,C001]')")));
    }

    /**
     * Here getassistantdataid looks up type 02 in group KHFL, and the bill side is expected to be
     * 5500.
     */
    @Test
    void aRunReadsTheBillsOfTheAssistantDataTheConditionsFunctionFinds() {
        // AR-2026-0007 and -0008 of customer type 02 in group KHFL
        assertEquals(0, new BigDecimal("5500").compareTo(billSideOfTheAccountRowWith("customertype=('getassistantdataid[KHFL,number,02]')")));
    }

    @Test
    void newCommonFilterOffersTheBillsFieldsAndChecksItsDimensions() {
        rule();
        // A new common filter opened from the rule's lookup takes the row's bill as its business
        // object and offers the bill's date fields.
        Page filter = run("f7 commonfilter", "click clicknew");
        assertEquals("ar_finarbill", pk(filter.getModel().getValue("bizobj")));
        assertTrue(showed(filter, "combo bizdate: bizdate:财务应收单.业务日期"));
        // Setting the business date clears the period, so at most one of the two is set.
        run("set period period", "set bizdate bizdate");
        assertEquals("bizdate", filter.getModel().getValue("bizdate"));
        assertNull(filter.getModel().getValue("period"));
        // With both empty, a debit-amount filter cannot be saved.
        run("set bizdate null", "op save");
        assertTrue(showed(filter, "op save cancelled: 取数类型为借方发生额时，会计期间、业务日期不能同时为空，请检查!"));
        // Row 1 of the dimension dialog adds the customer, which maps to bd_customer and offers
        // combo basedata0.
        run("set bizdate bizdate", "click reconassist", "row entryentity 1", "click btnok");
        assertEquals("bd_customer", filter.getModel().getEntryEntity("fieldmapentry").get(0).getString("entityid"));
        assertTrue(showed(filter, "combo basedata0: customer:财务应收单.客户"));
        // CF-AR-001 already exists for this bill.
        run("set number CF-AR-001", "op save");
        assertTrue(showed(filter, "op save cancelled: 业务对象[财务应收单]已存在编码[CF-AR-001]的通用设置，请检查"));
        // A fresh number still fails while a dimension has no field.
        run("set number CF-AR-007", "op save");
        assertTrue(showed(filter, "op save cancelled: 存在未指定的对账维度"));
        run("set basedata0 customer 0", "op save");
        // A successful save enables bar_new.
        assertTrue(showed(filter, "enable true: bar_new"));
    }

    @Test
    void commonFilterTakesDimensionsBeforeItsBusinessObject() {
        // Dimensions chosen before any business object still fill reconassist and the field map.
        Page filter = run("login 10 101", "open frm_recdatarule", "op newentry entryentity", "f7 commonfilter",
                "click clicknew", "click reconassist", "row entryentity 1", "click btnok");
        assertEquals("客户", filter.getModel().getValue("reconassist"));
        assertEquals("bd_customer", filter.getModel().getEntryEntity("fieldmapentry").get(0).getString("entityid"));
    }

    @Test
    void commonFilterListDeletesOnlyFiltersNoRuleUses() {
        Page list = run("login 10 101", "list frm_rec_common_filter");
        // Delete with nothing selected prompts, and row 0 is refused because a rule uses it.
        assertEquals("请先选择要删除的数据", message("click clickdelete"));
        run("select 0");
        assertEquals("规则已被使用无法删除。", message("click clickdelete"));
        // A new unused filter, CF-AR-008, is saved so that the list has a row that can be deleted.
        run("click clicknew", "set number CF-AR-008", "set bizdate bizdate", "op save", "close");
        int rows = list.getCurrentListAllRowCollection().size();
        // rows - 1 is the index of the last row, the filter just saved, and a successful delete
        // leaves one row fewer.
        run("select " + (rows - 1), "click clickdelete");
        assertTrue(showed(list, "success: 删除成功"));
        assertEquals(rows - 1, list.getCurrentListAllRowCollection().size());
    }

    @Test
    void reportAppFormNumbersTheAppByItsOriginSystem() {
        Page app = run("login 10 101", "open frm_rpt_reconapp", "f7 bizapp ARAPP");
        // The app lookup leaves out gl, and picking ARAPP numbers the form ar.
        assertTrue(showed(app, "f7 bizapp filter: [number != 'gl']"));
        assertEquals("ar", app.getModel().getValue("number"));
        // Changing the origin system to 100001 clears the number to an empty string.
        run("set originsys 100001");
        assertEquals("", app.getModel().getValue("number"));
        // With isgl cached as true, the new form sets isgl. Origin system 100000 numbers it gl,
        // and three apply types are offered.
        Page gl = run("list frm_rpt_reconapp", "cache isgl true", "op new", "set originsys 100000");
        assertEquals(Boolean.TRUE, gl.getModel().getValue("isgl"));
        assertEquals("gl", gl.getModel().getValue("number"));
        assertTrue(showed(gl, "combo applytype: 1:余额对账, 2:明细对账, 3:凭证取数"));
        // A plugin row marked as preset cannot be deleted.
        run("op newentry pluginentry", "set pluginpreset true 0", "row pluginentry 0");
        assertEquals("系统预置数据不允许删除。", message("op deleteentry pluginentry"));
    }
}
