/*
 * Runs a detail reconciliation in a fixed order. First it resolves the org, app, book type, period
 * and plan row, preferring the GL parameter over the model for each. It then reads the bills
 * through the data rule and the voucher lines through GlVoucherReader. For the debit side and then
 * the credit side, DetailMatcher groups them and layout turns each group into result rows.
 * Progress is recorded at 5, 40, 70 and 90 percent, and at each later check a stopped task ends
 * the run without finishing it. Rows, totals and logs go to the task caches, and the task passes
 * only when no difference row remains.
 */
package kd.fi.frm.mservice.impl.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.enums.DetailDataTypeEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconDiffSummeryModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.util.FrmRowUtil;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.IReconciliationService;
import kd.fi.frm.mservice.bizdata.BizDataRow;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;
import kd.fi.frm.mservice.gldata.DetailDataFormat;
import kd.fi.frm.mservice.gldata.ReconDetailRelationRepair;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;

/**
 * 明细对账：一行对账结果（组织、期间、方案分录、科目、维度值、币别）背后的单据与凭证。
 * 单据来自取数规则（BizDataService，同汇总对账），凭证为该期间所给科目的凭证分录；借方的单据对借方分录，
 * 贷方对贷方。凭证分录按来源单据连到单据，其余按维度与金额配对；各组金额不等、有单据无凭证、有凭证无单据
 * 的为差异行。结果见 DetailDataFormat：差异行（或连同一致的行）、一致的行、合计、是否列全，任务状态与进度。
 */
public class ReconciliationDetailService implements IReconciliationService {
    private static final Log log = LogFactory.getLog(ReconciliationDetailService.class);

    protected final ReconciliationParamModel paramModel;
    protected final RelationDataParam3 glParam;
    /**
     * This is the running task, taken from the model when execute starts. When it is null,
     * progress is not reported and results are computed and logged but not cached.
     */
    private TaskInfo taskInfo;

    public ReconciliationDetailService(ReconciliationParamModel paramModel, RelationDataParam3 glParam) {
        this.paramModel = paramModel;
        // A null GL parameter is replaced by an empty one, so every glParam getter below can be
        // called without a null check.
        this.glParam = glParam == null ? new RelationDataParam3() : glParam;
    }

    @Override
    public void execute() {
        taskInfo = paramModel.getTaskInfo();
        FrmLogger logger = paramModel.getFrmLogger();
        // Each setting comes from the GL parameter when it has one, otherwise from the model. For
        // the org and app, the model must then hold at least one, and the first is used.
        long orgId = glParam.getAcctOrgID() != null ? glParam.getAcctOrgID() : paramModel.getOrgIds().iterator().next();
        String appId = StringUtils.isNotEmpty(glParam.getAppId()) ? glParam.getAppId() : paramModel.getAppIds().iterator().next();
        Long bookTypeId = glParam.getAcctBookTypeID() != null ? glParam.getAcctBookTypeID() : paramModel.getBookTypeId();
        Long periodId = glParam.getPeriodid() != null ? glParam.getPeriodid() : paramModel.getPeriodId();
        Long planDetailId = glParam.getId() != null ? glParam.getId() : paramModel.getPlanDetailId();
        // Null and 0 both count as missing, for the period and for the plan row.
        if (periodId == null || periodId == 0L) {
            throw new IllegalArgumentException(ResManager.loadKDString("明细对账需要会计期间。", "ReconciliationDetailService_0",
                    "fi-frm-mservice"));
        }
        if (planDetailId == null || planDetailId == 0L) {
            throw new IllegalArgumentException(ResManager.loadKDString("明细对账需要对账方案分录。", "ReconciliationDetailService_1",
                    "fi-frm-mservice"));
        }
        Long planId = DetailDataFormat.getPlanIdByDetail(planDetailId);
        BizReconPlanModel plan = planId == null ? null : ReconModelCacheHelper.reloadPlanModel(planId);
        BizReconPlanDetailModel detail = null;
        for (BizReconPlanDetailModel planDetail : plan == null ? new ArrayList<BizReconPlanDetailModel>() : plan.getDetail()) {
            if (planDetailId.equals(planDetail.getId())) {
                detail = planDetail;
            }
        }
        // An unknown plan row, or a plan that cannot be loaded, finishes the task as noExecPlan
        // instead of throwing.
        if (detail == null) {
            AppCacheHelper.finishTask(taskInfo, ReconcilationResultEnum.noExecPlan);
            return;
        }
        // This loads the enabled ledger book of the org and book type. Its base currency later
        // sets the bills' currency and the export's fallback currency.
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id,basecurrency",
                new QFilter[] {new QFilter("org", QCP.equals, orgId), new QFilter("bookstype", QCP.equals, bookTypeId),
                    new QFilter("enable", QCP.equals, "1")});
        if (book == null) {
            AppCacheHelper.finishTask(taskInfo, ReconcilationResultEnum.noBook);
            return;
        }
        Long baseCurrency = book.get("basecurrency") == null ? null : book.getLong("basecurrency");
        // The plan is non-null here, because the plan row was found inside it.
        DynamicObject dataRule = ReconciliationUtil.getDataRule(plan.getRuleId(), plan.getReconAmountType());
        if (dataRule == null) {
            throw new IllegalStateException(String.format(ResManager.loadKDString("对账方案%s没有取数规则。",
                    "ReconciliationDetailService_2", "fi-frm-mservice"), planId));
        }
        // With no business orgs in the model, the accounting org itself is used.
        Set<Long> bizOrgIds = new LinkedHashSet<>(paramModel.getBizOrgIds());
        if (bizOrgIds.isEmpty()) {
            bizOrgIds.add(orgId);
        }
        DynamicObject glConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(appId);
        // The task record gets the plan, rule, orgs, GL config and 5 percent in the cache, and the
        // plan is also written through TaskDao.
        if (taskInfo != null) {
            taskInfo.setPlanId(planId);
            taskInfo.setDataRuleId(plan.getRuleId());
            taskInfo.setBizOrgIds(bizOrgIds);
            taskInfo.setGlAppCfgId(glConfig == null ? null : glConfig.getLong("id"));
            taskInfo.setPercent(5);
            AppCacheHelper.putTaskCache(taskInfo);
            TaskDao.updatePlan(taskInfo.getId(), planId);
        }
        // Without a detail type, STATUS decides which sides are compared.
        DetailTypeEnum detailType = paramModel.getDetailTypeEnum() == null ? DetailTypeEnum.STATUS : paramModel.getDetailTypeEnum();
        // The data-rule calls below receive a fresh model holding only this run's settings, not
        // paramModel itself.
        ReconciliationParamModel runModel = copyModel(orgId, appId, bookTypeId, periodId, bizOrgIds);
        CustomParamUtil.setCustomParam(runModel, dataRule);
        ReconciliationUtil.planDetailAssist(detail, orgId);
        List<String> assistKeys = DetailDataFormat.getAssistKeys(plan);
        // A linked map keeps the plan's dimension order, and both sides' value lists follow that
        // order position by position.
        Map<String, Long> assistTypes = new LinkedHashMap<>();
        for (String assistKey : assistKeys) {
            assistTypes.put(assistKey, ReconciliationUtil.getAsstactTypeId(assistKey));
        }
        logger.log("detail of plan row " + planDetailId + ", org " + orgId + ", period " + periodId + ", " + detailType
                + ", dimensions " + assistKeys);

        // the business side
        List<DetailLine> bills = readBills(plan, detail, dataRule, runModel, orgId, baseCurrency, assistKeys, detailType, logger);
        progress(40);
        // A stop request seen here ends the run without writing results or finishing the task.
        if (AppCacheHelper.isTaskStopped(taskInfo)) {
            return;
        }
        // the ledger side
        Set<Long> planAccounts = paramModel.getAccountIds() != null && !paramModel.getAccountIds().isEmpty()
                ? paramModel.getAccountIds() : glParam.getAccountIds() != null && !glParam.getAccountIds().isEmpty()
                ? glParam.getAccountIds() : detail.getAccountIds();
        Set<Long> accountIds = new LinkedHashSet<>(planAccounts == null ? new LinkedHashSet<Long>() : planAccounts);
        // accountIds starts as a copy of the plan accounts and is handed to getDetailAccountId
        // with the account table and period. The set after that call is what the voucher query
        // uses.
        ReconciliationUtil.getDetailAccountId(orgId, glParam.getAccountTableId() != null ? glParam.getAccountTableId()
                : paramModel.getAccountTable(), periodId, planAccounts, accountIds, new LinkedHashSet<>());
        // A null or 0 currency means there is no currency filter on the vouchers.
        Long currency = glParam.getCurrency() != null ? glParam.getCurrency() : paramModel.getCurrency();
        List<DetailLine> lines = new GlVoucherReader(orgId, bookTypeId, periodId).read(accountIds,
                currency == null || currency == 0L ? null : currency, assistTypes, getGlAssistMap(), detail.getGlRowFilter(),
                paramModel.isAnalyzeMode() ? paramModel.getAnalyzeVoucherId() : 0L);
        for (DetailLine line : lines) {
            logger.log(line.toString());
        }
        progress(70);
        if (AppCacheHelper.isTaskStopped(taskInfo)) {
            return;
        }

        // pairs, rows and totals, per side
        long defaultAccount = planAccounts == null || planAccounts.isEmpty() ? 0L : planAccounts.iterator().next();
        // This is true only when the app's GL config has vchidtype "2". The voucher id and number
        // are then also written as texts in their own columns.
        boolean vchIdStr = glConfig != null && "2".equals(glConfig.getString("vchidtype"));
        List<Object[]> diffRows = new ArrayList<>();
        List<Object[]> equalRows = new ArrayList<>();
        List<Object[]> allRows = new ArrayList<>();
        ReconDiffSummeryModel summary = new ReconDiffSummeryModel();
        // A one-element array lets layout advance one shared counter, so row ids stay unique
        // across groups and across both sides.
        long[] rid = {0L};
        // Debit (1) runs first, then credit (-1). A side the detail type lacks is skipped, and its
        // summary totals are never set.
        for (int dc : new int[] {1, -1}) {
            if (dc == 1 ? !detailType.hasDebit() : !detailType.hasCredit()) {
                continue;
            }
            List<DetailLine> sideBills = new ArrayList<>();
            List<DetailLine> sideLines = new ArrayList<>();
            // These totals cover every bill and line of the side, whether matched or not.
            BigDecimal bizTotal = BigDecimal.ZERO;
            BigDecimal glTotal = BigDecimal.ZERO;
            BigDecimal equalTotal = BigDecimal.ZERO;
            for (DetailLine bill : bills) {
                if (bill.dc == dc) {
                    sideBills.add(bill);
                    bizTotal = bizTotal.add(bill.amount);
                }
            }
            for (DetailLine line : lines) {
                if (line.dc == dc) {
                    sideLines.add(line);
                    glTotal = glTotal.add(line.amount);
                }
            }
            // Bills and lines of opposite directions are never matched against each other.
            for (DetailMatcher.Group group : DetailMatcher.match(sideBills, sideLines)) {
                List<Object[]> groupRows = layout(group, assistKeys.size(), defaultAccount, vchIdStr, rid);
                // Agreeing groups add their business amount to the equal total. Every group's rows
                // also go to allRows, so allRows is the difference and agreeing rows in group
                // order.
                if (group.isEqual()) {
                    equalRows.addAll(groupRows);
                    equalTotal = equalTotal.add(group.getBizAmount());
                } else {
                    diffRows.addAll(groupRows);
                }
                allRows.addAll(groupRows);
            }
            if (dc == 1) {
                summary.setBizDebitTotalAmount(bizTotal);
                summary.setGlDebitTotalAmount(glTotal);
                summary.setDebitEqualAmount(equalTotal);
            } else {
                summary.setBizCreditTotalAmount(bizTotal);
                summary.setGlCreditTotalAmount(glTotal);
                summary.setCreditEqualAmount(equalTotal);
            }
        }
        // When glParam asks for relations, the difference rows go to ReconDetailRelationRepair.
        // Each row whose bill id or voucher id it returns is dropped from diffRows and allRows,
        // and equalRows are left untouched.
        if (glParam.isRelation() && !diffRows.isEmpty()) {
            Set<Long> related = ReconDetailRelationRepair.execute(DetailDataFormat.toRows(assistKeys.size(), diffRows));
            diffRows.removeIf(row -> isRelated(row, related));
            allRows.removeIf(row -> isRelated(row, related));
        }
        // With showAll the result holds every row, otherwise only the differences.
        List<Object[]> resultRows = glParam.isShowAll() ? allRows : diffRows;
        logger.log(diffRows.size() + " difference rows, " + equalRows.size() + " rows that agree");
        // Without a task nothing is cached and no task is finished, so the logged counts are the
        // only output.
        if (taskInfo == null) {
            return;
        }
        String taskId = String.valueOf(taskInfo.getId());
        // Result rows and agreeing rows are cached under the task id together with the dimension
        // count.
        AppCacheHelper.putResultCache(DetailDataFormat.RESULT_CACHE + taskId, DetailDataFormat.cacheRows(assistKeys.size(), resultRows));
        AppCacheHelper.putResultCache(DetailDataFormat.AMOUNT_CACHE + taskId, DetailDataFormat.cacheRows(assistKeys.size(), equalRows));
        // This is true when agreeing rows exist but were left out because only differences are
        // shown.
        AppCacheHelper.putResultCache(DetailDataFormat.NOT_ALL + taskId, String.valueOf(!glParam.isShowAll() && !equalRows.isEmpty()));
        // Removing first keeps exactly one summary in the list, even when the same task id runs
        // again.
        AppCacheHelper.removeList(taskId + DetailDataFormat.SUMMERY);
        AppCacheHelper.addList(taskId + DetailDataFormat.SUMMERY, SerializationUtils.toJsonString(summary));
        // Only non-export runs save the result table; export runs hand their output to afterWrite
        // instead.
        if (!glParam.isExport()) {
            // the detail page reads these rows once and deletes them
            DetailDataFormat.saveTable(taskInfo.getId(), taskInfo.getBatchNo(), orgId, periodId, planDetailId,
                    detailType.getValue(), assistKeys, resultRows);
        }
        progress(90);
        if (AppCacheHelper.isTaskStopped(taskInfo)) {
            return;
        }
        // The export's currency falls back to the book's base currency when none was chosen.
        afterWrite(taskId, taskInfo.getBatchNo(), planId, currency == null || currency == 0L ? baseCurrency : currency);
        String logs = logger.getLogs();
        if (logs != null) {
            // The collected log lines are kept in the frm app cache under frmLogger plus the task
            // id.
            AppCache.get("frm").put("frmLogger" + taskId, logs);
        }
        log.info("detail of task " + taskId + ": " + diffRows.size() + " difference rows");
        // The task passes only when no difference row remains after the relation step.
        AppCacheHelper.finishTask(taskInfo, diffRows.isEmpty() ? ReconcilationResultEnum.Pass : ReconcilationResultEnum.fail);
    }

    /** Runs once the rows are written and before the task is finished. */
    protected void afterWrite(String taskId, String batchNo, Long planId, Long currencyId) {
    }

    /**
     * The bills of the plan row's rule entries (those named in the model's rule ids when it has
     * some) of a kind the detail compares: debit entries for the debit side, credit entries for the
     * credit side. Opening, closing and init amounts have no vouchers of the period and are left out.
     */
    private List<DetailLine> readBills(BizReconPlanModel plan, BizReconPlanDetailModel detail, DynamicObject dataRule,
                                       ReconciliationParamModel runModel, long orgId, Long baseCurrency, List<String> assistKeys,
                                       DetailTypeEnum detailType, FrmLogger logger) {
        Set<Long> ruleIds = new LinkedHashSet<>();
        // Rule ids arrive as comma-separated text. Blank parts are skipped, and a non-numeric part
        // makes Long.valueOf throw.
        if (StringUtils.isNotBlank(paramModel.getRuleIds())) {
            for (String ruleId : paramModel.getRuleIds().split(",")) {
                if (StringUtils.isNotBlank(ruleId)) {
                    ruleIds.add(Long.valueOf(ruleId.trim()));
                }
            }
        }
        // These are the result row's business dimension values, from the GL parameter or built
        // from the model's table.
        Map<String, Set<Long>> bizAssist = glParam.getBizAssistMap() != null ? glParam.getBizAssistMap()
                : ReconciliationUtil.getBizAssistMap(paramModel.getBizAssistTable());
        // In analyze mode only the bill under analysis is kept.
        long analyzeBillId = paramModel.isAnalyzeMode() ? paramModel.getAnalyzeBillId() : 0L;
        List<DetailLine> bills = new ArrayList<>();
        // This is built once and shared by the data service of every rule entry.
        AbstractCustomParamService customParams = CustomParamUtil.paramConversion(runModel, detail, orgId);
        for (BizDataParam param : ReconciliationParmUtil.getDataRuleParam(detail, dataRule, detail.getAmountTypeList(), runModel,
                orgId, plan.getReconAmountType())) {
            BizDataSourceConfig config = param.getSourceConfig();
            // Debit entries give 1 and credit entries give -1. Every other data type gives 0 and
            // is skipped below.
            int dc = config.getDataType() == BizDataTypeEnum.Debit ? 1 : config.getDataType() == BizDataTypeEnum.Credit ? -1 : 0;
            // Because && binds tighter than ||, an entry is skipped when rule ids are given and it
            // is not among them, when it has no direction, or when its side is not compared.
            if (!ruleIds.isEmpty() && !ruleIds.contains(config.getRuleEntryId()) || dc == 0
                    || (dc == 1 ? !detailType.hasDebit() : !detailType.hasCredit())) {
                logger.log("rule entry " + config.getRuleEntryId() + " (" + config.getDataType() + ") left out");
                continue;
            }
            // Amounts are requested in the book's base currency.
            param.setCurrencyId(baseCurrency);
            // every plan dimension, to pair and to show the bills by
            param.setAssistKeys(new ArrayList<>(assistKeys));
            BizDataService bizDataService = new BizDataService(param, runModel);
            bizDataService.setCustomParamService(customParams);
            List<BizDataRow> rows = bizDataService.queryDetail();
            // The number and org of all bills in these rows are fetched in one query.
            Map<Long, DynamicObject> info = getBillInfo(config, rows);
            for (BizDataRow row : rows) {
                Long billId = FrmRowUtil.toLong(row.getBillId());
                // Rows without a bill id are dropped, and in analyze mode so is every other bill.
                if (billId == null || analyzeBillId != 0L && analyzeBillId != billId) {
                    continue;
                }
                List<Long> values = new ArrayList<>(assistKeys.size());
                for (Object value : row.getAssistValues()) {
                    values.add(FrmRowUtil.toLong(value));
                }
                // Bills outside the result row's business dimension values are dropped.
                if (!passBizAssist(values, assistKeys, bizAssist)) {
                    continue;
                }
                DynamicObject bill = info.get(billId);
                // A bill that getBillInfo did not find keeps a null number, and its org falls back
                // to the accounting org.
                DetailLine line = new DetailLine(true, billId, bill == null ? null : bill.getString("billnumber"),
                        config.getEntityKey(), row.getAmount(), dc, row.getCurrencyId(), values);
                line.org = bill == null || bill.get("billorg") == null ? orgId : bill.getLong("billorg");
                line.ruleEntryId = config.getRuleEntryId() == null ? 0L : config.getRuleEntryId();
                bills.add(line);
                logger.log(line.toString());
            }
        }
        return bills;
    }

    /** The number and business org of the bills: bill id -> row with billnumber and billorg. */
    private static Map<Long, DynamicObject> getBillInfo(BizDataSourceConfig config, List<BizDataRow> rows) {
        Map<Long, DynamicObject> info = new HashMap<>();
        Set<Long> ids = new LinkedHashSet<>();
        for (BizDataRow row : rows) {
            Long id = FrmRowUtil.toLong(row.getBillId());
            if (id != null) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return info;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(config.getEntityKey());
        // The number comes from billno, else from number, else from an empty text constant, so
        // every row has a billnumber column.
        String numberField = type.getProperty("billno") != null ? "billno" : type.getProperty("number") != null ? "number" : null;
        // The source config's org field wins over a property named org. Without either, billorg is
        // not selected.
        String orgField = StringUtils.isNotEmpty(config.getOrgField()) ? config.getOrgField()
                : type.getProperty("org") != null ? "org" : null;
        StringBuilder select = new StringBuilder("id");
        select.append(numberField == null ? ",'' billnumber" : "," + numberField + " billnumber");
        if (orgField != null) {
            select.append(',').append(orgField).append(".id billorg");
        }
        for (DynamicObject bill : QueryServiceHelper.query(config.getEntityKey(), select.toString(),
                new QFilter("id", QCP.in, ids).toArray())) {
            info.put(bill.getLong("id"), bill);
        }
        return info;
    }

    /** Every dimension of the result row that the bills carry: the bill's value is one of the row's. */
    private static boolean passBizAssist(List<Long> values, List<String> assistKeys, Map<String, Set<Long>> bizAssist) {
        for (Map.Entry<String, Set<Long>> assist : bizAssist.entrySet()) {
            // Keys not among the plan's dimensions, and null or empty value sets, place no
            // condition. A bill with no value for a filtered dimension fails.
            int index = assistKeys.indexOf(assist.getKey());
            if (index < 0 || assist.getValue() == null || assist.getValue().isEmpty()) {
                continue;
            }
            Long value = values.get(index);
            if (value == null || !assist.getValue().contains(value)) {
                return false;
            }
        }
        return true;
    }

    /** The ledger values of the result row: assist key -> ids, from the GL parameter or the model's JSON. */
    private Map<String, Set<Long>> getGlAssistMap() {
        if (glParam.getAssistMap() != null) {
            return glParam.getAssistMap();
        }
        Map<String, Set<Long>> assistMap = new LinkedHashMap<>();
        String assist = paramModel.getAssist();
        // Blank text, or text not starting with "{", yields an empty map, which filters nothing.
        if (StringUtils.isBlank(assist) || !assist.trim().startsWith("{")) {
            return assistMap;
        }
        // Each key maps to a JSON array of ids, so {"k":[5,6]} gives k -> {5, 6}. Entries that do
        // not convert to a long are skipped.
        JSONObject json = JSON.parseObject(assist);
        for (String key : json.keySet()) {
            Set<Long> ids = new LinkedHashSet<>();
            for (Object id : json.getJSONArray(key)) {
                Long value = FrmRowUtil.toLong(id);
                if (value != null) {
                    ids.add(value);
                }
            }
            assistMap.put(key, ids);
        }
        return assistMap;
    }

    /**
     * The rows of one group: a bill and its voucher line (or either alone) make one row; a larger
     * group makes a total row (pid 0) followed by its rows, the i-th bill beside the i-th line.
     */
    private static List<Object[]> layout(DetailMatcher.Group group, int assistCount, long defaultAccount, boolean vchIdStr,
                                         long[] rid) {
        List<Object[]> rows = new ArrayList<>();
        DetailDataTypeEnum type = group.getDetailType();
        // A group with at most one bill and one line becomes a single row with pid 0, carrying the
        // group totals.
        if (group.bills.size() <= 1 && group.lines.size() <= 1) {
            DetailLine bill = group.bills.isEmpty() ? null : group.bills.get(0);
            DetailLine line = group.lines.isEmpty() ? null : group.lines.get(0);
            rows.add(row(0L, ++rid[0], 1, group, type, bill, line, assistCount, defaultAccount, vchIdStr,
                    group.getBizAmount(), group.getGlAmount()));
            return rows;
        }
        // A larger group gets a head row whose rid becomes its children's pid and whose node size
        // is the number of children. With 2 bills and 3 lines, that is a head plus 3 rows, and the
        // third row has only a line.
        long groupId = ++rid[0];
        int size = Math.max(group.bills.size(), group.lines.size());
        Object[] head = row(0L, groupId, size, group, type, null, null, assistCount, defaultAccount, vchIdStr,
                group.getBizAmount(), group.getGlAmount());
        DetailLine first = group.bills.isEmpty() ? group.lines.get(0) : group.bills.get(0);
        // The head takes its dimensions from the first bill, or from the first line when there is
        // no bill.
        setAssists(head, first, assistCount);
        if (!group.lines.isEmpty() && group.lines.get(0).account != 0L) {
            head[DetailDataFormat.indexOf("account")] = group.lines.get(0).account;
        }
        rows.add(head);
        for (int i = 0; i < size; i++) {
            DetailLine bill = i < group.bills.size() ? group.bills.get(i) : null;
            DetailLine line = i < group.lines.size() ? group.lines.get(i) : null;
            // Each child shows its own amounts, with 0 for a missing side, so the children's
            // differences add up to the head's.
            rows.add(row(groupId, ++rid[0], 1, group, type, bill, line, assistCount, defaultAccount, vchIdStr,
                    bill == null ? BigDecimal.ZERO : bill.amount, line == null ? BigDecimal.ZERO : line.amount));
        }
        return rows;
    }

    private static Object[] row(long pid, long rid, int nodeSize, DetailMatcher.Group group, DetailDataTypeEnum type,
                                DetailLine bill, DetailLine line, int assistCount, long defaultAccount, boolean vchIdStr,
                                BigDecimal bizAmount, BigDecimal glAmount) {
        // The fixed columns take the first DetailDataFormat.FIELDS.length positions and the
        // dimensions follow. Columns are read back by name through DetailDataFormat.indexOf, so
        // these positions must match FIELDS.
        Object[] row = new Object[DetailDataFormat.FIELDS.length + assistCount];
        row[0] = pid;
        row[1] = rid;
        row[2] = nodeSize;
        row[3] = type == null ? "" : type.getValue();
        row[4] = group.sourceType;
        row[5] = group.isEqual() ? 1 : 0;
        row[6] = bill == null ? 0L : bill.org;
        row[7] = bill == null ? null : bill.dc;
        row[8] = bill == null ? 0L : bill.id;
        row[9] = bill == null ? 0L : bill.entryId;
        row[10] = bill == null ? null : bill.number;
        row[11] = bill == null ? null : bill.entity;
        row[12] = bill == null ? null : bill.amount;
        row[13] = bill == null ? 0L : bill.ruleEntryId;
        // Without a line this is empty text, which isRelated treats as no voucher.
        row[14] = line == null ? "" : String.valueOf(line.id);
        row[15] = line == null ? null : line.number;
        row[16] = line == null ? 0L : line.entryId;
        row[17] = line == null ? null : line.dc;
        row[18] = line == null ? null : line.amount;
        // another system's voucher is known by its id and number as texts
        row[19] = line == null || !vchIdStr ? null : String.valueOf(line.id);
        row[20] = line == null || !vchIdStr ? null : line.number;
        // When there is no voucher line, or its account is 0, the plan's default account is shown.
        row[21] = line != null && line.account != 0L ? line.account : defaultAccount;
        DetailLine any = bill != null ? bill : line;
        // A head row has neither a bill nor a line, so it takes the currency of the group's first
        // bill, or of its first line.
        row[22] = any != null ? any.currency : !group.bills.isEmpty() ? group.bills.get(0).currency : group.lines.get(0).currency;
        row[23] = bizAmount;
        row[24] = glAmount;
        // The difference is business minus ledger, so a bill of 100 against a line of 80 shows 20.
        row[25] = bizAmount.subtract(glAmount);
        setAssists(row, any, assistCount);
        return row;
    }

    private static void setAssists(Object[] row, DetailLine line, int assistCount) {
        for (int i = 0; i < assistCount; i++) {
            // A missing line, or a value list shorter than the dimension count, leaves the
            // dimension cell null.
            row[DetailDataFormat.FIELDS.length + i] = line == null || i >= line.assistValues.size() ? null : line.assistValues.get(i);
        }
    }

    private static boolean isRelated(Object[] row, Set<Long> related) {
        // Bill ids are stored as Long (0 for none) and voucher ids as text, hence the two separate
        // lookups.
        if (related.contains((Long) row[DetailDataFormat.indexOf("billid")])) {
            return true;
        }
        String vchId = (String) row[DetailDataFormat.indexOf("vchid")];
        return StringUtils.isNotEmpty(vchId) && related.contains(Long.valueOf(vchId));
    }

    private ReconciliationParamModel copyModel(long orgId, String appId, Long bookTypeId, long periodId, Set<Long> bizOrgIds) {
        ReconciliationParamModel model = new ReconciliationParamModel();
        model.addOrg(orgId);
        model.addAppId(appId);
        model.setBookTypeId(bookTypeId);
        model.setPeriodId(periodId);
        model.setBizOrgIds(bizOrgIds);
        Long currency = glParam.getCurrency() != null ? glParam.getCurrency() : paramModel.getCurrency();
        model.setCurrency(currency);
        // Analyze mode and its rule ids are carried to the copy, so the data-rule calls see them.
        if (paramModel.isAnalyzeMode()) {
            model.setAnalyzeMode();
            model.setAnalyzeRuleIds(paramModel.getAnalyzeRuleIds());
        }
        return model;
    }

    private void progress(int percent) {
        // Without a task this does nothing; otherwise it writes the percent to the task status of
        // its batch.
        if (taskInfo != null) {
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null, percent, null,
                    null, null);
        }
    }
}
