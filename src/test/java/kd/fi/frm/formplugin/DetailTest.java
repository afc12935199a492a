/*
 * Opens the difference detail of org 101's ARAPP summary through client commands and checks its
 * rows and totals, the full-summary and relation views, both exports, the links to bills and
 * vouchers, and the analysis of one bill. Other tests call services directly: a detail task is
 * published on the special-rule queue, and ReconDetailRelationRepair runs on rows built by hand.
 * The test that switches the stored parameter 9501 on sets it back to false in a finally block.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MQFactory;
import kd.bos.stub.Page;
import kd.bos.stub.Store;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.formplugin.util.ExportDetailService;
import kd.fi.frm.mservice.gldata.ReconDetailRelationRepair;

/** Area 7: the difference detail, its relation repair, its exports and the detail services. */
class DetailTest extends ClientTest {

    /** The detail of the account row's debit difference of org 101's ARAPP summary, after its run. */
    private Page detail() {
        // Runs the ARAPP summary, then clicks the debit difference cell of summary row 4, which
        // opens the detail page; the detail's own run needs the wait that follows.
        run("wait 20", "login 10 101", "open frm_reconciliation_index", "set ignoreresult true", "f7 bizapps ARAPP",
            "click buttonap", "wait 20", "cell entryentity debitamount_diff 4");
        return run("wait 20");
    }

    /** The rows of the grid as "bill/voucher diff". */
    private static List<String> rows(Page page) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : page.getModel().getEntryEntity("entryentity")) {
            // stripTrailingZeros with toPlainString prints 300.00 as 300 and a zero diff as 0, so
            // the expected strings do not depend on scale. A row without a voucher prints as
            // "bill/ diff".
            rows.add(row.getString("billno") + "/" + row.getString("vchno") + " " + row.getBigDecimal("diff").stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    @Test
    void theDetailShowsTheBillsAndVouchersThatDifferWithTheTotals() {
        Page page = detail();
        // The diffs add up to 300 - 100 - 250 + 250 = 200, which is the gap between the app total
        // 9100 and the ledger total 8900.
        assertEquals(Arrays.asList("AR-2026-0008/ 300", "/记-202603-0003 -100", "/记-202603-0004 -250", "/记-202603-0005 250"), rows(page));
        // compareTo ignores scale, so 9100 and 9100.00 count as equal.
        assertEquals(0, new BigDecimal("9100").compareTo((BigDecimal) page.getModel().getValue("debitamount_app")));
        assertEquals(0, new BigDecimal("8900").compareTo((BigDecimal) page.getModel().getValue("debitamount_gl")));
        assertEquals(0, new BigDecimal("8800").compareTo((BigDecimal) page.getModel().getValue("debitamount_equal")));
        assertTrue(showed(page, "visible true: showsumlink,execsumflex"));
    }

    @Test
    void aDetailRunThatFailsHidesTheBarAndEnablesRefresh() {
        // plan 9303 has no data rule, so its detail task ends in error
        Page page = run("wait 20", "login 10 101", "open frm_rec_detail planmodelid=9303 model={\"accountIds\":[2005],"
            + "\"appIds\":[\"APAPP\"],\"bookTypeId\":1,\"currency\":7001,\"detailTypeEnum\":\"DEBIT_DIFF\",\"orgIds\":[101],"
            + "\"periodId\":202603,\"planDetailId\":93031}", "wait 20");
        // After the failed task ends, the progress bar and its label are hidden and refresh is
        // enabled again.
        assertTrue(showed(page, "visible false: rst_d_progressbarap,progresslabel"));
        assertTrue(showed(page, "enable true: refresh"));
    }

    @Test
    void theFullSummaryAddsTheMatchedPairsAndRelationDropsTheReversal() {
        Page page = detail();
        // The full summary puts matched pairs with a zero diff ahead of the differing rows, giving
        // 6 rows instead of 4.
        run("click showsumlink", "wait 20");
        assertEquals("AR-2026-0003/记-202603-0001 0", rows(page).get(0));
        assertEquals(6, rows(page).size());
        // The relation view keeps the two matched pairs, the bill of 300 and the voucher of -100,
        // and drops the vouchers of -250 and 250, which cancel each other.
        run("item relation");
        assertEquals(Arrays.asList("AR-2026-0003/记-202603-0001 0", "AR-2026-0007/记-202603-0002 0", "AR-2026-0008/ 300",
            "/记-202603-0003 -100"), rows(page));
    }

    @Test
    void exportEntryWritesTheRowsAndNeedsThem() throws Exception {
        Page page = detail();
        run("item exportentry");
        try (Workbook book = WorkbookFactory.create(SummaryTest.download(page))) {
            Sheet sheet = book.getSheet("sheet1");
            // In this export the data starts at row 2. Row 3 is the second grid row, the voucher
            // with -100, and its cell 7 holds the account as number and name.
            assertEquals("101 华东公司", sheet.getRow(2).getCell(1).getStringCellValue());
            assertEquals("1122,应收账款", sheet.getRow(3).getCell(7).getStringCellValue());
            assertEquals(-100.0, sheet.getRow(3).getCell(12).getNumericCellValue());
        }
        // After refresh, export shows the tip instead of writing a file.
        run("item refresh", "item export");
        assertTrue(showed(page, "tip: 没有要引出的数据。"));
    }

    @Test
    void theBackgroundExportDownloadsOnCloseAndItsJobEnds() throws Exception {
        Page page = detail();
        // The export runs as a job; the wait lets it finish before the downloaded workbook is
        // read.
        run("item export", "wait 20");
        try (Workbook book = WorkbookFactory.create(SummaryTest.download(page))) {
            assertEquals("AR-2026-0008", book.getSheet("sheet1").getRow(2).getCell(3).getStringCellValue());
        }
        // Clicking the finished job shows the message that the task has ended.
        run("taskclick");
        assertTrue(showed(page, "message: 任务已经结束，可以在此处打开结果查看界面"));
    }

    @Test
    void relationsAndCellsOpenTheBillOrTheVoucherOfTheRow() {
        Page page = detail();
        // Row 0 is the bill of 300 with no voucher, so the voucher relation is refused with a tip,
        // while the original view and the bill relation still respond.
        run("row entryentity 0", "item vieworiginal", "item viewvchrelation");
        assertTrue(showedStart(page, "message: {\"id\":3,"));
        assertTrue(showed(page, "tip: 选择的明细行没有凭证或凭证Id为0，请重新选择。"));
        run("item viewbillrelation");
        assertTrue(showed(page, "relation of ar_finarbill 8008"));
        // A click on the billno cell opens bill 8008 itself, and it becomes the client's current
        // page.
        Page bill = run("cell entryentity billno 0");
        assertEquals("ar_finarbill", bill.getEntityId());
        assertEquals("AR-2026-0008", bill.getModel().getValue("billno"));
    }

    @Test
    void theAnalysisOfOneBillLeavesTheOtherBillsOut() {
        Page page = detail();
        // The analysis is limited to rule 191011000000001 and bill 8008. The bill row stays first,
        // and the voucher 0001 row follows with -3600.
        run("item analyze", "set ruleids 191011000000001", "set billid 8008", "click confirm", "wait 20");
        assertEquals("AR-2026-0008/ 300", rows(page).get(0));
        assertEquals("/记-202603-0001 -3600", rows(page).get(1));
    }

    @Test
    void withManyDataOnTheTaskWritesTheExportFileItself() throws Exception {
        // Switches stored parameter 9501 on before the detail is opened; the finally block saves
        // it back as false.
        DynamicObject param = Store.reference("fa_billparam", 9501L);
        param.set("paramvalue", true);
        Store.save(param);
        try {
            Page page = detail();
            // The grid holds the same four rows as without the parameter, so only the export path
            // differs.
            assertEquals(4, rows(page).size());
            run("item export", "wait 20");
            // Here the data starts at row 1, one row earlier than in the other export.
            try (Workbook book = WorkbookFactory.create(SummaryTest.download(page))) {
                // one header row
                assertEquals("AR-2026-0008", book.getSheet("sheet1").getRow(1).getCell(3).getStringCellValue());
            }
        } finally {
            param.set("paramvalue", false);
            Store.save(param);
        }
    }

    @Test
    void theSpecialRuleQueueRunsADetailTask() {
        // The same fields the detail page receives as model, parsed into the parameter model of
        // the task.
        ReconciliationParamModel pm = SerializationUtils.fromJsonString(
            "{\"accountIds\":[2003],\"appIds\":[\"ARAPP\"],\"bizOrgIds\":[101],\"bookTypeId\":1,\"currency\":7001,"
                + "\"detailTypeEnum\":\"DEBIT_DIFF\",\"orgIds\":[101],\"periodId\":202603,\"planDetailId\":93011}",
            ReconciliationParamModel.class);
        DynamicObject task = TaskDao.buildTask(101L, "ARAPP", pm);
        // The publisher given to addNew does nothing, so the task only runs from the explicit
        // publish below.
        TaskDao.addNew(task, () -> new kd.fi.frm.common.mq.ReconciliationPublish() {
            @Override
            public void publish(Map<String, Object> message) {
            }
        });
        Map<String, Object> message = new HashMap<>();
        message.put("taskId", task.getLong("id"));
        message.put("paramModel", pm);
        message.put("glparam", ExportDetailService.getGLParam(pm, ""));
        // The message carries the task id, the parameter model and the GL parameter built from it;
        // the wait that follows lets the queue consumer finish the task.
        MQFactory.get().createSimplePublisher("frm", "frm_specialrule_reconciliation").publish(message);
        run("wait 20");
        TaskInfo info = TaskDao.getTaskInfo(task.getLong("id"));
        // The task ends as finished even though its result code is fail.
        assertEquals(TaskStatusEnum.FINISHED, info.getTaskStatus());
        assertEquals(ReconcilationResultEnum.fail, info.getCode());
    }

    /**
     * Builds a one-row data set with the columns the repair reads and returns that row. In the
     * test, a billid or vchid of 0 marks a row that has no bill or no voucher.
     */
    private static Row diffRow(long billId, long vchId, String bizamt, String glamt) {
        DataSetBuilder builder = Algo.create("test").createDataSetBuilder(RowMetaFactory.createRowMeta(
            new String[] {"pid", "nodesize", "billid", "vchid", "currency", "bizamt", "glamt"},
            new DataType[] {DataType.LongType, DataType.IntegerType, DataType.LongType, DataType.LongType, DataType.LongType,
                DataType.BigDecimalType, DataType.BigDecimalType}));
        builder.append(new Object[] {0L, 1, billId, vchId, 7001L, new BigDecimal(bizamt), new BigDecimal(glamt)});
        return builder.build().iterator().next();
    }

    @Test
    void relationRepairPairsRowsThatCancelOut() {
        // a bill and a voucher of one amount; two bills of opposite amounts; a matched pair and an odd voucher stay
        Set<Long> ids = ReconDetailRelationRepair.execute(Arrays.asList(diffRow(1L, 0L, "300", "0"), diffRow(0L, 11L, "0", "300"),
            diffRow(2L, 0L, "50", "0"), diffRow(3L, 0L, "-50", "0"), diffRow(4L, 14L, "70", "70"), diffRow(0L, 15L, "0", "20")));
        // Bill ids and voucher ids come back in one set: 1 and 11 from the 300 pair, and 2 and 3
        // from the bills of 50 and -50. 4, 14 and 15 are absent.
        assertEquals(new java.util.HashSet<>(Arrays.asList(1L, 11L, 2L, 3L)), ids);
    }
}
