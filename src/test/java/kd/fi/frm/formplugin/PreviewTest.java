/*
 * Tests the data-rule preview and the data-set viewer by feeding scripted commands to `run` and
 * reading back either the page model or the lines a page printed. Most page tests start from
 * `preview`, which logs in, opens a plan, opens its data rule and picks the rule's first row
 * before pressing the preview item. Queries then need a plan row chosen through `planentrydesc`
 * and confirmed with `btnok`. The last three tests skip pages and call the parameter,
 * leaf-expansion and mapping utilities directly against the stub `Store`.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Page;
import kd.bos.stub.Store;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.mservice.AssistMappingUtil;
import kd.fi.frm.mservice.bizdata.CommonFilterAnalyseUtil;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;

/** Area 8: the preview of a data rule's business data, and the data-set viewer. */
class PreviewTest extends ClientTest {

    /** The preview of the sample rule's first row, opened from plan 9301's data rule. */
    private Page preview() {
        // The rule's first entry row is selected before `bar_preview`, so the preview opens for
        // that row.
        run("login 10 101", "open frm_reconciliation_scheme pk=9301", "click dataruledesc", "row entryentity 0");
        return run("item bar_preview");
    }

    /** The grid rows the page sent last, as printed. */
    private static List<String> gridRows(Page page) {
        List<String> shown = page.getShown();
        int start = 0;
        for (int i = 0; i < shown.size(); i++) {
            start = shown.get(i).startsWith("grid entryentity rows: ") ? i + 1 : start;
        }
        List<String> rows = new ArrayList<>();
        // Only indented, bracketed lines count as rows, and collection stops at the first line
        // that is neither, so later output such as tips is left out. `trim` drops the two-space
        // indent.
        for (int i = start; i < shown.size() && shown.get(i).startsWith("  ["); i++) {
            rows.add(shown.get(i).trim());
        }
        return rows;
    }

    @Test
    void theOrgsBookFillsTheFormAndAPlanRowIsNeeded() {
        Page page = preview();
        assertEquals(1L, pk(page.getModel().getValue("booktype")));
        assertEquals(202603L, pk(page.getModel().getValue("period")));
        assertEquals(7001L, pk(page.getModel().getValue("currency")));
        // The period selector is filtered from the start period upward by period type. Querying
        // before any plan row is picked gives a tip instead of data.
        run("f7 period", "op bar_queryall");
        assertTrue(showed(page, "f7 period filter: [id >= 202601, periodtype = 3001]"));
        assertTrue(showed(page, "tip: 根据核算组织获取的取数规则不包含预览选择的取数规则。"));
    }

    @Test
    void thePlanRowMustHaveTheRulesAmountType() {
        Page page = preview();
        // Plan row 1's amount type differs from the rule's, so OK is refused with a tip; row 0
        // matches and its id 93011 becomes `planentry`.
        run("click planentrydesc", "row entryentity 1", "click btnok");
        assertTrue(showed(page, "tip: 选择的方案分录的取数类型与预览的取数规则的取数类型不匹配，请重新选择。"));
        run("click planentrydesc", "row entryentity 0", "click btnok");
        assertEquals(93011L, page.getModel().getValue("planentry"));
    }

    @Test
    void thePreviewShowsTheBillsAndTheFiltersThatRan() {
        Page page = preview();
        run("click planentrydesc", "row entryentity 0", "click btnok", "op bar_queryall");
        // Each row holds two sequence columns, the bill number, the customer, the currency 7001
        // set on the form, and two amounts.
        assertEquals(Arrays.asList("[0, 1, AR-2026-0003, 6001, 7001, 3600.00, 3600.00]", "[1, 2, AR-2026-0007, 6002, 7001, 5200.00, 5200.00]",
            "[2, 3, AR-2026-0008, 6002, 7001, 300.00, 300.00]"), gridRows(page));
        // the org and the business org under it, and the period
        assertEquals("(组织 in (101,103) AND (期间 = 202603)) ", page.getModel().getValue("recfilterdesc"));
        // With `amount>3000` only the 3600 bill remains out of 3600, 5200 and 300, so the top-1
        // cap does not change the result here.
        run("click datafilterdesc", "set fexpression amount>3000", "click btnok", "set querytop 1", "op bar_queryall");
        assertEquals(Arrays.asList("[0, 1, AR-2026-0003, 6001, 7001, 3600.00, 3600.00]"), gridRows(page));
    }

    @Test
    void thePagesOwnFilterTakesThePeriodVariables() {
        Page page = preview();
        run("click planentrydesc", "row entryentity 0", "click btnok", "click datafilterdesc", "set fexpression amount<con_period_year",
            "click btnok", "op bar_queryall");
        // `con_period_year` is replaced by the year of the form's period, so `amount<year` keeps
        // only the 300 bill.
        assertEquals(Arrays.asList("[0, 1, AR-2026-0008, 6002, 7001, 300.00, 300.00]"), gridRows(page));
    }

    @Test
    void theDifferenceFilterBindsThePeriodsDates() {
        Page page = preview();
        // The difference analysis refuses to run until a difference filter is entered.
        run("click planentrydesc", "row entryentity 0", "click btnok", "op bar_analyzediff");
        assertTrue(showed(page, "tip: 请录入差异分析过滤。"));
        // The expression bound to the period start and the grid condition `amount < 4000` both
        // apply, so 3600 and 300 stay and 5200 drops. The description shows `con_startdate` bound
        // as the first moment of the period.
        run("click diffdatafilterdesc", "set fexpression bizdate>=con_startdate", "filter ffiltergrid amount < 4000", "click btnok",
            "op bar_analyzediff");
        assertEquals(Arrays.asList("[0, 1, AR-2026-0003, 6001, 7001, 3600.00, 3600.00]", "[1, 2, AR-2026-0008, 6002, 7001, 300.00, 300.00]"),
            gridRows(page));
        assertTrue(((String) page.getModel().getValue("recfilterdesc")).contains("(金额 < 4000 AND (业务日期 >= '2026-03-01 00:00:00'))"));
    }

    @Test
    void closingHandsTheConditionBackToTheRule() {
        run("login 10 102", "open frm_reconciliation_scheme pk=9302", "click dataruledesc", "row entryentity 0");
        Page page = run("item bar_preview");
        // Closing after editing the filter returns the condition as JSON under `dataFilterTag`.
        // The parent then asks whether to write it back, and answering Yes puts the display text
        // into the rule's first row.
        run("click datafilterdesc", "set fexpression amount>3000", "click btnok", "close");
        assertTrue(showedStart(page, "closed, returned {\"dataFilterTag\":\"{"));
        assertTrue(showed(page.getParent(), "confirm: 检测到单据过滤有变更，是否回填界面？ (OKCancel)"));
        run("answer Yes");
        assertEquals("金额>3000", page.getParent().getModel().getValue("datafilterdesc", 0));
    }

    @Test
    void fromTheSummaryTheRunsModelLocksTheFormAndItsDimensions() {
        // The index runs AR reconciliation, waits for the queue, then opens the first matrix row's
        // rule and that rule's first row. A preview opened from there carries the run's model, so
        // the org, book, period, plan and currency fields are locked.
        run("login 10 101", "open frm_reconciliation_index", "set ignoreresult true", "f7 bizapps ARAPP", "click buttonap", "wait 20",
            "row entryentity 0", "item viewrule", "row entryentity 0");
        Page page = run("item bar_preview", "op bar_queryall");
        assertTrue(showed(page, "enable false: org,booktype,period,planentrydesc,currency"));
        // customer 6002's bills only
        assertEquals(Arrays.asList("[0, 1, AR-2026-0007, 6002, 7001, 5200.00, 5200.00]", "[1, 2, AR-2026-0008, 6002, 7001, 300.00, 300.00]"),
            gridRows(page));
    }

    @Test
    void theViewerGroupsJoinsAndExportsADataSet() throws Exception {
        // Steps are separated by a backslash followed by `n`, not by a newline character. Two data
        // sets are loaded, amounts are summed per customer, and the result is inner-joined to
        // customers on customer = id to add the name.
        String script = "{\"dataSetName\":\"bills\",\"entityName\":\"ar_finarbill\",\"selectFields\":\"id,org,customer,amount\","
            + "\"filters\":\"[org=101]\"}\\n{\"dataSetName\":\"customers\",\"entityName\":\"bd_customer\",\"selectFields\":\"id,name\","
            + "\"filters\":\"[id>0]\"}\\n{\"type\":\"groupBy\",\"src\":\"bills\",\"dest\":\"bycustomer\",\"dim\":\"customer\",\"sum\":\"amount\"}"
            + "\\n{\"type\":\"join\",\"first\":\"bycustomer\",\"second\":\"customers\",\"dest\":\"named\",\"joinType\":\"InnerJoin\","
            + "\"on\":\"customer,id\",\"select\":\"customer,name,amount\"}";
        Page page = run("login 10 101", "open frm_datasetviewer", "set function view", "set ksqltext " + script, "click exec");
        assertEquals(Arrays.asList("[1, 1, 6001, 上海星辰贸易有限公司, 15600.00]", "[2, 2, 6002, 杭州远航科技有限公司, 14000.50]",
            "[3, 3, 6003, 南京天成实业有限公司, 20000.00]"), gridRows(page));
        run("set function export", "click exec");
        // The export downloads a workbook whose header row has `name` in column 2. Row 2, column 3
        // is the second customer's sum, 14000.5.
        try (Workbook book = WorkbookFactory.create(SummaryTest.download(page))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("name", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals(14000.5, sheet.getRow(2).getCell(3).getNumericCellValue());
        }
    }

    @Test
    void periodParametersOfARuleBecomeTheValuesOfThePeriod() {
        // The stored rule's first entry is edited in place, so `setCustomParam` reads the
        // variables from that filter.
        DynamicObject rule = Store.reference("frm_recdatarule", 9101L);
        rule.getDynamicObjectCollection("entryentity").get(0).set("datafilter_tag",
            "period = con_period and year = con_period_year and bizdate >= con_startdate");
        ReconciliationParamModel model = new ReconciliationParamModel();
        model.setPeriodId(202603L);
        CustomParamUtil.setCustomParam(model, rule);
        // Set equality ignores order, so only membership of the three variables is checked.
        assertEquals(new LinkedHashSet<>(Arrays.asList("con_period", "con_startdate", "con_period_year")), model.getCustomParams());
        // Each variable found in the rule is replaced: the period id, its year, and a `DATE`
        // literal of the period's first day. `con_period_number` was not in the rule's filter, so
        // it is left as written.
        assertEquals("period = 202603 and year = 2026 and bizdate >= DATE('2026-03-01') and x = con_period_number",
            CustomParamUtil.paramConversion(model, null, 101L)
                .convert("period = con_period and year = con_period_year and bizdate >= con_startdate and x = con_period_number"));
    }

    @Test
    void leafIdResolvesToTheRecordAndAllBelowItInParts() {
        // Both the quoted bracket form and the function form of `leafid` expand org 101 to itself
        // plus 103 beneath it. With 2000 as the seventh argument the ids stay in one clause; with
        // 1, each id gets a formula of its own.
        assertEquals(Arrays.asList("org in (101, 103) and amount > 0"),
            CommonFilterAnalyseUtil.dealLeafFormular(null, "org in ('leafid[bos_org,101]') and amount > 0", null, false, "0", "0", 2000, false));
        assertEquals(Arrays.asList("org in (101)", "org in (103)"),
            CommonFilterAnalyseUtil.dealLeafFormular(null, "org in (leafid(bos_org, 101))", null, false, "0", "0", 1, false));
    }

    @Test
    void dimensionIdsComeFromTheTableAndTheLedgerNarrowedByTheRowsFilter() {
        // `current` allows only customer 6001 for the row. The table lists a header and then 6001
        // and 6002, so the intersection is 6001, and the ledger JSON adds 4102 under `2.3003`.
        Map<String, Set<Long>> query = new HashMap<>();
        List<Map<String, Set<Long>>> current = new ArrayList<>();
        current.add(new HashMap<>());
        current.get(0).put("1.bd_customer", new LinkedHashSet<>(Arrays.asList(6001L)));
        assertTrue(AssistMappingUtil.getAssistQueryMap(101L, new HashMap<>(), "[[\"1.bd_customer\"],[\"6001\"],[\"6002\"]]",
            "{\"2.3003\":[4102]}", current, query));
        assertEquals(new LinkedHashSet<>(Arrays.asList(6001L)), query.get("1.bd_customer"));
        assertEquals(new LinkedHashSet<>(Arrays.asList(4102L)), query.get("2.3003"));
        query.clear();
        // A table holding only 6002, with no ledger ids, leaves nothing after narrowing, so the
        // call returns false.
        assertFalse(AssistMappingUtil.getAssistQueryMap(101L, new HashMap<>(), "[[\"1.bd_customer\"],[\"6002\"]]", null, current, query));
    }
}
