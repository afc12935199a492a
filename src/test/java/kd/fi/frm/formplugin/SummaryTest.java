/*
 * Tests the summary page that a reconciliation run for org 101 and app ARAPP produces. The page is
 * opened through the index form and given time to finish with wait 20. Tests read the grid rows,
 * the visible column groups and files downloaded by the exports, whose path the download helper
 * takes from the page's shown lines. Several tests edit stored plan 9301, customer 6002, a
 * currency or a balance through Store before the run. Those tests save the values read before the
 * edit again in finally, so later tests see the earlier data.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Page;
import kd.bos.stub.Store;

/** Area 6: the summary result page, its exports, the analysis and the drill-down. */
class SummaryTest extends ClientTest {

    /** Org 101's ARAPP summary, opened from the index form with ignoreresult on, after its run. */
    private Page summary() {
        // ignoreresult is set before choosing the app, buttonap starts the run, and the following
        // wait returns the summary page.
        run("login 10 101", "open frm_reconciliation_index", "set ignoreresult true", "f7 bizapps ARAPP", "click buttonap");
        return run("wait 20");
    }

    private static DynamicObject row(Page page, int index) {
        return page.getModel().getEntryRowEntity("entryentity", index);
    }

    /**
     * Org 101's summary once row 93012 of plan 9301 reads amount type 9201 and its customer
     * dimension has the condition 编码 = C001 on the ledger side or on the business side, as the
     * plan's dialogs set it; the plan is put back after. Its row of customer 6002.
     */
    private DynamicObject customer6002RowWithCondition(boolean ledger) {
        // Read before any command edits the plan, and saved again in finally.
        DynamicObject plan = Store.reference("frm_reconciliation_scheme", 9301L);
        // As a command, this line returns JSON whose dataStr is itself escaped JSON, holding the
        // expression number = 'C001' and its readable text.
        String condition = "return {\"status\":true,\"dataStr\":\"{\\\"expression\\\":\\\"number = 'C001'\\\","
                + "\\\"exprTran\\\":\\\"编码 = C001\\\"}\"}";
        try {
            // Row 0's first amount type becomes 9201.
            run("login 10 101", "open frm_reconciliation_scheme pk=9301", "f7 amounttype1 9201 0");
            // The ledger side adds dimension type 3001 in the account-dimension dialog. The
            // business side adds bd_customer in the business-dimension dialog.
            if (ledger) {
                run("click mulassistinfodesc 0", "op newentry entryentity", "f7 mulassisttype 3001 0");
            } else {
                run("click bizassist2 0", "op newentry entryentity", "set bizreconassist 1.bd_customer 0");
            }
            // The condition goes on whichever side was opened, and the plan is saved and closed
            // before the summary runs.
            run("click conditiondesc 0", condition, "click btnok", "op save", "close");
            Page page = summary();
            DynamicObject found = null;
            // Keeps the last row of plan row 93012 whose assist text contains 6002, or null if
            // none matches.
            for (DynamicObject row : page.getModel().getEntryEntity("entryentity")) {
                if (Long.valueOf(93012L).equals(row.get("plandetailid")) && row.getString("assist").contains("6002")) {
                    found = row;
                }
            }
            return found;
        } finally {
            Store.save(plan);
        }
    }

    /** The file the page downloaded last. */
    static File download(Page page) {
        String path = null;
        // Each download line overwrites path, so the last one wins. With none, path stays null and
        // new File(null) throws NullPointerException.
        for (String line : page.getShown()) {
            path = line.startsWith("download: ") ? line.substring("download: ".length()) : path;
        }
        return new File(path);
    }

    @Test
    void theRunShowsOneRowPerPlanRowAndDimensionWithItsStatus() {
        Page page = summary();
        assertEquals("frm_reconciliation_rst_fst", page.getEntityId());
        // Five rows; row 4 is the account row, inconsistent at 9100 against 8900.
        assertEquals(5, page.getModel().getEntryRowCount("entryentity"));
        DynamicObject account = row(page, 4);
        assertEquals("0", account.getString("status"));
        assertEquals(0, new BigDecimal("9100").compareTo(account.getBigDecimal("debitamount_app")));
        assertEquals(0, new BigDecimal("8900").compareTo(account.getBigDecimal("debitamount_gl")));
        assertEquals("客户:杭州远航科技有限公司", row(page, 0).getString("assist_gl"));
        assertEquals("1", row(page, 1).getString("status"));
        // the plan reconciles the debit amount only
        assertTrue(showed(page, "visible true: debitgroup,debitamount_app,debitamount_gl,debitamount_diff"));
        assertTrue(showed(page, "visible false: closegroup,closingbalance_app,closingbalance_gl,closingbalance_diff"));
    }

    @Test
    void aRowOfAnOlderAccountVersionReadsTheBalancesOfTheCurrentOne() {
        // plan row 93012 keeps account 2016, the version of 2203 that ended before the period
        DynamicObject row = row(summary(), 2);
        // Its ledger dimension and a debit of 1000 come from the current version of the account.
        assertEquals(93012L, row.get("plandetailid"));
        assertEquals("客户:上海星辰贸易有限公司", row.getString("assist_gl"));
        assertEquals(0, new BigDecimal("1000").compareTo(row.getBigDecimal("debitamount_gl")));
    }

    @Test
    void aLedgerConditionOnARowsDimensionLeavesTheOtherValuesOnlyTheirBills() {
        DynamicObject row = customer6002RowWithCondition(true);
        // With the ledger condition, customer 6002's ledger opening is 0 while its business debit
        // stays 5500.
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("openingbalance_gl")));
        assertEquals(0, new BigDecimal("5500").compareTo(row.getBigDecimal("debitamount_app")));
    }

    @Test
    void aBusinessConditionOnARowsDimensionLeavesTheOtherValuesOnlyTheirBalances() {
        DynamicObject row = customer6002RowWithCondition(false);
        // With the business condition the sides swap: the ledger opening stays 1500 and the
        // business debit becomes 0.
        assertEquals(0, new BigDecimal("1500").compareTo(row.getBigDecimal("openingbalance_gl")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("debitamount_app")));
    }

    @Test
    void aRowOfTwoDimensionsKeepsTheWholeNameOfItsLastValue() {
        DynamicObject plan = Store.reference("frm_reconciliation_scheme", 9301L);
        DynamicObject customer = Store.reference("bd_customer", 6002L);
        try {
            // row 93015 compares the customer and the customer type; a customer's name holds a comma
            DynamicObject changed = Store.reference("frm_reconciliation_scheme", 9301L);
            // The first base-data entry compares dimension types 3001 and 3003.
            changed.getDynamicObjectCollection("basedataentry").get(0).set("mulassist2info_tag",
                "[{\"assistId\":\"3001\"},{\"assistId\":\"3003\"}]");
            Store.save(changed);
            DynamicObject renamed = Store.reference("bd_customer", 6002L);
            renamed.set("name", "杭州远航,科技有限公司");
            Store.save(renamed);
            // The business dimension text joins dimensions with ";" and keeps the comma inside the
            // customer's name.
            assertTrue(summary().getModel().getEntryEntity("entryentity").stream()
                .anyMatch(row -> "客户:杭州远航,科技有限公司;客户分类:普通客户".equals(row.getString("assit_app"))));
        } finally {
            Store.save(plan);
            Store.save(customer);
        }
    }

    @Test
    void aPlanOfAllAmountsShowsEveryGroupAndTheBalanceBasis() {
        DynamicObject plan = Store.reference("frm_reconciliation_scheme", 9301L);
        // Amount type 4 shows every group, and the finally block sets it back to 1.
        plan.set("reconamounttype", "4");
        Store.save(plan);
        try {
            Page page = summary();
            assertTrue(showed(page, "visible true: closegroup,closingbalance_app,closingbalance_gl,closingbalance_diff"));
            assertTrue(showed(page, "visible true: creditgroup,creditamount_app,creditamount_gl,creditamount_diff"));
            // the rows of one balance basis hide the column
            assertTrue(showed(page, "visible false: detailbalcbasis"));
            // opening, debit and credit decide: the ledger's opening balance has no bills behind it
            assertEquals("0", row(page, 1).getString("status"));
        } finally {
            plan.set("reconamounttype", "1");
            Store.save(plan);
        }
    }

    @Test
    void exportWritesTheGridAndNeedsRows() throws Exception {
        Page page = summary();
        // refresh leaves no rows, so the first export is refused. After the wait the export
        // succeeds.
        run("item refresh", "item export");
        assertTrue(showed(page, "error: 暂无数据可以引出。"));
        run("wait 20", "item export");
        try (Workbook book = WorkbookFactory.create(download(page))) {
            Sheet sheet = book.getSheet("sheet1");
            // Sheet row 6 holds the account row: status text in cell 0 and 9100 in cell 6.
            assertEquals("不一致", sheet.getRow(6).getCell(0).getStringCellValue());
            assertEquals(9100.0, sheet.getRow(6).getCell(6).getNumericCellValue());
            assertEquals("客户:上海星辰贸易有限公司", sheet.getRow(3).getCell(5).getStringCellValue());
        }
    }

    @Test
    void exportShowsEachRowsAmountsWithItsCurrencysPrecision() throws Exception {
        // a balance of customer 6001 in USD, whose amounts have 4 decimals
        DynamicObject stored = Store.reference("bd_currency", 7002L);
        // stored is kept for restoring, and usd is the copy edited to 4 decimals.
        DynamicObject usd = Store.reference("bd_currency", 7002L);
        DynamicObject balance = Store.reference("gl_balance", 7503L);
        // The balance is saved with id 0 and USD as its currency, and finally deletes it again by
        // its key.
        balance.set("id", 0L);
        balance.set("currency", usd);
        usd.set("amtprecision", 4);
        Store.save(usd);
        Store.save(balance);
        try {
            Page page = summary();
            run("item export");
            try (Workbook book = WorkbookFactory.create(download(page))) {
                DataFormatter formatter = new DataFormatter();
                Map<String, String> glAmounts = new HashMap<>();
                for (Row row : book.getSheet("sheet1")) {
                    // Each sheet row is keyed by cells 1, 3 and 4 (account, currency, dimension)
                    // and holds cell 7 as displayed, so the precision shows.
                    glAmounts.put(formatter.formatCellValue(row.getCell(1)) + " " + formatter.formatCellValue(row.getCell(3)) + " "
                        + formatter.formatCellValue(row.getCell(4)), formatter.formatCellValue(row.getCell(7)));
                }
                // The USD balance shows 4 decimals and the RMB one shows 2.
                assertEquals("3,600.0000", glAmounts.get("1122 美元 客户:上海星辰贸易有限公司"));
                assertEquals("3,600.00", glAmounts.get("1122 人民币 客户:上海星辰贸易有限公司"));
            }
        } finally {
            Store.delete("gl_balance", balance.getPkValue());
            Store.save(stored);
        }
    }

    @Test
    void viewRuleOpensTheRuleOfTheRow() {
        Page page = summary();
        run("item viewrule");
        // Without a selected row, viewrule only gives a tip.
        assertTrue(showed(page, "tip: 请选中一条数据行进行查看规则。"));
        run("row entryentity 1", "item viewrule");
        Page rule = client.getCurrent();
        assertEquals("frm_recdatarule", rule.getEntityId());
        // Row 1 is plan row 93015. The rule opens on top with the amount-type ids as a string, and
        // the summary stays open.
        assertEquals(93015L, ((Number) rule.getFormShowParameter().getCustomParam("planDetailId")).longValue());
        assertEquals("[9201]", rule.getFormShowParameter().getCustomParam("amountTypeIds"));
        assertFalse(page.isClosed());
    }

    @Test
    void exportDetailWritesTheBillsOfTheSelectedPlanRow() throws Exception {
        Page page = summary();
        run("row entryentity 1", "item exportDetail", "wait 20");
        try (Workbook book = WorkbookFactory.create(download(page))) {
            Sheet sheet = book.getSheetAt(0);
            // The detail sheet has billid in cell 3. Its last row index is 3, and that row is bill
            // 8008.
            assertEquals("billid", sheet.getRow(0).getCell(3).getStringCellValue());
            assertEquals(3, sheet.getLastRowNum());
            assertEquals("8008", sheet.getRow(3).getCell(3).getStringCellValue());
        }
    }

    @Test
    void analysisRerunsThePlanRowAndDownloadsItsLog() throws Exception {
        Page page = summary();
        // The analysis reruns plan row 93015 with one rule entry and printDataSet on. The grid is
        // left with two rows, and the log lists the rows read.
        run("item analyze", "set plandetailid 93015", "set ruleids 191011000000001", "set printDataSet true", "click confirm", "wait 20");
        assertEquals(2, page.getModel().getEntryRowCount("entryentity"));
        String log = new String(java.nio.file.Files.readAllBytes(download(page).toPath()), "UTF-8");
        assertTrue(log.contains("plan row 93015, rule entry 191011000000001 (Debit): 3 rows"));
        assertTrue(log.contains("bill 8008"));
    }

    @Test
    void backgroundExportOfARowsDifferences() throws Exception {
        Page page = summary();
        run("row entryentity 1", "item detaildebitexport");
        // Row 1 has no debit differences, so nothing is exported. Row 4 exports bills and
        // vouchers.
        assertTrue(showed(page, "message: 没有差异数据，不能引出。"));
        run("row entryentity 4", "item detaildebitexport", "wait 20");
        try (Workbook book = WorkbookFactory.create(download(page))) {
            Sheet sheet = book.getSheet("sheet1");
            assertEquals("AR-2026-0008", sheet.getRow(2).getCell(3).getStringCellValue());
            assertEquals("记-202603-0003", sheet.getRow(3).getCell(8).getStringCellValue());
        }
    }

    @Test
    void aDifferenceCellOpensTheDetailAndOtherCellsDoNot() {
        Page page = summary();
        run("cell entryentity status 1");
        // The status cell only gives a tip. The debit-difference cell opens the detail with the
        // plan id and DEBIT_DIFF in its JSON model.
        assertTrue(showed(page, "tip: 余额差异不支持联查明细表。"));
        Page detail = run("cell entryentity debitamount_diff 4");
        assertEquals("frm_rec_detail", detail.getEntityId());
        assertEquals((Object) 9301L, detail.getFormShowParameter().getCustomParam("planmodelid"));
        assertTrue(((String) detail.getFormShowParameter().getCustomParam("model")).contains("\"detailTypeEnum\":\"DEBIT_DIFF\""));
    }

    @Test
    void aDimensionRowsDifferenceCellOpensItsDetail() {
        summary();
        // Row 0, a dimension row, opens the detail of customer 6002.
        Page detail = run("cell entryentity debitamount_diff 0", "wait 20");
        assertEquals("frm_rec_detail", detail.getEntityId());
        // customer 6002's bills and vouchers
        assertEquals(0, new BigDecimal("5500").compareTo((BigDecimal) detail.getModel().getValue("debitamount_app")));
    }

    @Test
    void shiftMItemsShowTheRowAndToggleAlgox() {
        Page page = summary();
        // After Shift+M, vieworiginal shows row index 1 as JSON with seq 2, and the two algox
        // clicks turn it on and then off.
        run("event shortCuts [16,77]", "row entryentity 1", "item vieworiginal", "item showrecontab", "item algox", "item algox");
        assertTrue(showed(page, "visible true: assisttype"));
        assertTrue(showedStart(page, "message: {\"id\":0,\"seq\":2"));
        assertTrue(showed(page, "tip: algox enable"));
        assertTrue(showed(page, "tip: algox disable"));
        assertEquals("frm_rec_dimconfig", run("item dimconfig").getEntityId());
    }

    @Test
    void theBusinessDimensionLinkShowsTheAccountRowsFilter() {
        summary();
        // The link on row 4's business dimension opens a filter listing both customers in one
        // basedata0 value.
        Page filter = run("link assit_app 4");
        assertEquals("frm_bizassist_filter", filter.getEntityId());
        assertEquals("[6001 上海星辰贸易有限公司; 6002 杭州远航科技有限公司]",
            Page.display(filter.getModel().getEntryEntity("entryentity").get(0).get("basedata0")));
    }

    @Test
    void severalOrgsOpenOneSummaryEach() {
        // the work of earlier pages ends first, or their running tasks stop this launch
        run("wait 20", "login 10 101", "open frm_reconciliation_index", "set ignoreresult true", "f7 orgs 101,102", "f7 bizapps ARAPP",
            "click buttonap");
        // Waits for the runs of both orgs.
        run("wait 20");
        java.util.List<Object> orgs = new java.util.ArrayList<>();
        // Collects the org of every open summary page, and both 101 and 102 must be among them.
        for (Page page : Page.pages()) {
            if (!page.isClosed() && "frm_reconciliation_rst_fst".equals(page.getEntityId())) {
                orgs.add(pk(page.getModel().getValue("org")));
            }
        }
        assertTrue(orgs.containsAll(java.util.Arrays.asList(101L, 102L)), orgs.toString());
    }
}
