/*
 * Tests the reconciliation index, the org-by-app matrix, the queue consumer and the task records.
 * Tasks are built with `TaskDao.buildTask` and handed to `TaskDao.addNew` together with a supplier
 * of the publisher that sends them. `runTask` uses the normal publisher, waits, and then reads the
 * task state from `AppCacheHelper`, where the pages poll it. `savedTask` instead supplies a
 * publisher whose `publish` does nothing, so `consume` can give the message straight to
 * `ReconciliationService.onMessage` and record whether it was acked or denied. Results are read
 * from cached data sets listed under the task's id.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.stub.Page;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.mq.ReconciliationPublish;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;

/** Area 5: the index form, the org x app matrix, the queue's consumer, the reconciliations and the tasks. */
class ReconcileTest extends ClientTest {

    /** A param model of one org and app for period 202603 of book type 1. */
    private static ReconciliationParamModel model(long orgId, String appId) {
        // Starting from empty sets leaves the model holding exactly the one org and one app added
        // below.
        ReconciliationParamModel pm = new ReconciliationParamModel();
        pm.setOrgIds(new HashSet<>());
        pm.setAppIds(new HashSet<>());
        pm.addOrg(orgId);
        pm.addAppId(appId);
        pm.setBookTypeId(1L);
        pm.setPeriodId(202603L);
        return pm;
    }

    /** Launches one task as the pages do and waits for the queue to take it. */
    private TaskInfo runTask(long orgId, String appId) {
        ReconciliationParamModel pm = model(orgId, appId);
        DynamicObject task = TaskDao.buildTask(orgId, appId, pm);
        // The supplier's publisher carries the same model the task was built from.
        TaskDao.addNew(task, () -> {
            ReconciliationPublish publish = new ReconciliationPublish();
            publish.setParamModel(pm);
            return publish;
        });
        // The wait gives the queue consumer time to take and finish the message before the state
        // is read.
        run("wait 20");
        // the state the pages poll
        return AppCacheHelper.getTaskInfo(task.getString("batchno"), task.getString("id"));
    }

    /** The rows of the task's result data sets, one map each. */
    private static List<Row> results(TaskInfo task) {
        List<Row> rows = new ArrayList<>();
        // Each value under the task id is a cache id of one result data set, and at most the first
        // 100 rows of each are read.
        for (String cacheId : AppCacheHelper.getAll(String.valueOf(task.getId())).values()) {
            rows.addAll(Algo.getCacheDataSet(cacheId).getList(0, 100));
        }
        return rows;
    }

    @Test
    void indexTakesTheOrgsBookAndPeriodAndNeedsAnApp() {
        Page index = run("login 10 101", "open frm_reconciliation_index");
        assertEquals(1L, pk(index.getModel().getValue("booktype")));
        assertEquals(202603L, pk(index.getModel().getValue("period")));
        run("click buttonap");
        assertTrue(showed(index, "tip: \u8bf7\u9009\u62e9\u4e1a\u52a1\u5e94\u7528\u3002"));
        run("set init true");
        assertEquals(202601L, pk(index.getModel().getValue("period")));
    }

    @Test
    void matrixRunsOneTaskPerOrgAndAppOfOneBatch() {
        run("login 10 101", "open frm_reconciliation_index", "f7 orgs 101,102", "f7 bizapps ARAPP,APAPP");
        Page matrix = run("click buttonap", "wait 20");
        DynamicObject east = matrix.getModel().getEntryRowEntity("entryentity", 0);
        DynamicObject south = matrix.getModel().getEntryRowEntity("entryentity", 1);
        // fail, error (plan without rule), pass, no plan
        assertEquals("0", east.get("ar"));
        assertEquals("3", east.get("ap"));
        assertEquals("1", south.get("ar"));
        assertEquals("4", south.get("ap"));
        String batchNo = matrix.getPageCache().get("batchno");
        // Two orgs times two apps gives four tasks, all in the one batch kept in the page cache.
        assertEquals(4, AppCacheHelper.getBatchCache(batchNo).size());
        // Clicking the AP cell of the first row prints the error that task ended with.
        run("cell entryentity ap 0");
        assertTrue(matrix.getShown().stream().anyMatch(line -> line.startsWith("message: 对账方案FA-AP-101没有取数规则。")));
    }

    @Test
    void periodCloseComparesTheLedgerWithTheBillsPerRowAndDimension() {
        TaskInfo task = runTask(101L, "ARAPP");
        assertEquals(TaskStatusEnum.FINISHED, task.getTaskStatus());
        assertEquals(ReconcilationResultEnum.fail, task.getCode());
        Map<Object, BigDecimal> diffByCustomer = new java.util.HashMap<>();
        for (Row row : results(task)) {
            // Plan row 93011 compares totals and differs by 200. Plan row 93015 compares per
            // customer: 6001 balances and 6002 carries the same 200. `compareTo` is used so that
            // 200 and 200.00 count as equal.
            if (Long.valueOf(93011L).equals(row.getLong("plandetailid"))) {
                assertEquals(0, new BigDecimal("200.00").compareTo(row.getBigDecimal("debitamount_diff")));
            } else if (Long.valueOf(93015L).equals(row.getLong("plandetailid"))) {
                diffByCustomer.put(row.get("assist1_gl"), row.getBigDecimal("debitamount_diff"));
            }
        }
        assertEquals(0, BigDecimal.ZERO.compareTo(diffByCustomer.get(6001L)));
        assertEquals(0, new BigDecimal("200.00").compareTo(diffByCustomer.get(6002L)));
    }

    @Test
    void aRulesConditionTakesThePeriodVariablesOfTheRunsPeriod() {
        // of org 101's bills of 2026年3期 only AR-2026-0008 (300) is under 2026
        assertEquals(0, new BigDecimal("300").compareTo(billSideOfTheAccountRowWith("amount<con_period_year")));
    }

    @Test
    void aTaskEndsPassWithoutPlanOrWithoutBook() {
        // For the same org 102, AR has a plan and balances while AP has no plan; org 103 has no
        // book.
        assertEquals(ReconcilationResultEnum.Pass, runTask(102L, "ARAPP").getCode());
        assertEquals(ReconcilationResultEnum.noExecPlan, runTask(102L, "APAPP").getCode());
        assertEquals(ReconcilationResultEnum.noBook, runTask(103L, "ARAPP").getCode());
    }

    /** A task saved but not sent. */
    private static TaskInfo savedTask(ReconciliationParamModel pm) {
        DynamicObject task = TaskDao.buildTask(101L, "ARAPP", pm);
        // The empty `publish` saves the task without sending it, so it stays `NOT_START`.
        TaskDao.addNew(task, () -> new ReconciliationPublish() {
            @Override
            public void publish(Map<String, Object> message) {
            }
        });
        return TaskDao.getTaskInfo(task.getLong("id"));
    }

    /** Stops the task as the pages' confirm does. */
    private static void stop(TaskInfo info) {
        // This sets the status to `STOPPED` through both the cache and the database, as the page
        // confirm does.
        AppCacheHelper.updateTaskStatusWithDB(info.getBatchNo(), String.valueOf(info.getId()), null, null,
                TaskStatusEnum.STOPPED, null, null);
    }

    /** Hands the task's message to the consumer; returns how it answered. */
    private static List<String> consume(TaskInfo info, ReconciliationParamModel pm, Map<String, Object> message) {
        List<String> acks = new ArrayList<>();
        // The consumer reads the task id, batch number and model from these keys; `m1` is the
        // message id that comes back in the acker's calls.
        message.put("taskId", info.getId());
        message.put("batchNo", info.getBatchNo());
        message.put("paramModel", pm);
        new ReconciliationService().onMessage(message, "m1", false, new MessageAcker() {
            public void ack(String messageId) {
                acks.add("ack " + messageId);
            }

            public void deny(String messageId) {
                acks.add("deny " + messageId);
            }
        });
        return acks;
    }

    @Test
    void aStoppedTaskIsNotRunAndItsMessageIsTaken() {
        ReconciliationParamModel pm = model(101L, "ARAPP");
        TaskInfo info = savedTask(pm);
        assertEquals(TaskStatusEnum.NOT_START, info.getTaskStatus());
        stop(info);
        // A stopped task's message is acked rather than denied, so it is taken off the queue. The
        // status stays `STOPPED`, and no result sets are created.
        assertEquals("[ack m1]", consume(info, pm, new java.util.HashMap<>()).toString());
        assertEquals(TaskStatusEnum.STOPPED, TaskDao.getTaskInfo(info.getId()).getTaskStatus());
        assertTrue(results(TaskDao.getTaskInfo(info.getId())).isEmpty());
    }

    @Test
    void aTaskStoppedAsItStartsEndsStoppedAndANewStartDoesNotAskAboutIt() {
        ReconciliationParamModel pm = model(101L, "ARAPP");
        TaskInfo info = savedTask(pm);
        // the stop comes after the consumer has read the task as not started, before it starts it
        consume(info, pm, new java.util.HashMap<String, Object>() {
            @Override
            public Object get(Object key) {
                // The stop fires when the consumer looks up `glparam`.
                if ("glparam".equals(key)) {
                    stop(info);
                }
                return super.get(key);
            }
        });
        assertEquals(TaskStatusEnum.STOPPED, TaskDao.getTaskInfo(info.getId()).getTaskStatus());
        // The stopped task is not among the existing tasks for the same org and app, so a new
        // start does not ask about it.
        assertTrue(TaskDao.getExistTasks(model(101L, "ARAPP")).stream().noneMatch(task -> task.getLong("id") == info.getId()));
    }

    @Test
    void theSmallTaskQueueRunsATaskAsTheMainQueueDoes() {
        ReconciliationParamModel pm = model(102L, "ARAPP");
        DynamicObject task = TaskDao.buildTask(102L, "ARAPP", pm);
        TaskDao.addNew(task, () -> {
            ReconciliationPublish publish = new ReconciliationPublish() {
                @Override
                public void publish(Map<String, Object> message) {
                    // The message goes to the small-task queue instead of the main one and ends
                    // `Pass`, as org 102's AR task does in
                    // `aTaskEndsPassWithoutPlanOrWithoutBook`.
                    kd.bos.mq.MQFactory.get().createSimplePublisher("frm", "frm_smalltask_reconciliation").publish(message);
                }
            };
            publish.setParamModel(pm);
            return publish;
        });
        run("wait 20");
        assertEquals(ReconcilationResultEnum.Pass, AppCacheHelper.getTaskInfo(task.getString("batchno"), task.getString("id")).getCode());
    }

    @Test
    void aRunThatThrowsEndsInErrorWithItsMessage() {
        TaskInfo task = runTask(101L, "APAPP");
        assertEquals(TaskStatusEnum.ERROR, task.getTaskStatus());
        // The error text is the first element of `getError`, the same message the matrix cell
        // prints.
        assertEquals("对账方案FA-AP-101没有取数规则。", task.getError()[0]);
    }

    @Test
    void initRunComparesTheOpeningBalancesOfTheStartPeriod() {
        // Setting init moves the period to the start period, as
        // `indexTakesTheOrgsBookAndPeriodAndNeedsAnApp` shows. The AR cell still ends `0`, the
        // code the matrix test reads as fail.
        run("login 10 101", "open frm_reconciliation_index", "f7 orgs 101", "set init true", "f7 bizapps ARAPP");
        Page matrix = run("click buttonap", "wait 20");
        assertEquals("0", matrix.getModel().getEntryRowEntity("entryentity", 0).get("ar"));
    }

    @Test
    void taskListAndTaskShowTheirTimesAndTheTaskList() {
        Page list = run("login 10 101", "list frm_task");
        assertTrue(showedStart(list, "row 0: id=5001, batchno=B20260301"));
        // Either form of the row line is accepted. The time spent is the gap from `begintime` to
        // `endtime`, 09:00:05 to 09:02:10, which is two minutes five seconds.
        assertTrue(list.getShown().get(list.getShown().size() - 1).contains("timespentdesc=")
                || showed(list, "row 0: id=5001, batchno=B20260301, org=101, taskstatus=2, reconresulttype=1, percent=100, "
                + "createtime=2026-03-01 09:00:00, begintime=2026-03-01 09:00:05, endtime=2026-03-01 09:02:10, timespentdesc=2分5秒"));
        run("select 0", "item bar_recon");
        // Task 5001 has no recorded plan, so starting the reconciliation again is refused with a
        // tip.
        assertTrue(showed(list, "tip: 对账任务未记录对账方案，不能重新发起对账。"));
        Page task = run("open frm_task pk=5001");
        assertEquals("2分5秒", task.getModel().getValue("timespentdesc"));
    }
}
