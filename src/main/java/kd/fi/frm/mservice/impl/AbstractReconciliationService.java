/*
 * Reconciles one org and one app per run. execute sets the run's shared state (taskInfo, orgId,
 * appId), which the other methods read, so they only work after it starts. It clears the task's
 * old results, finds the book and plan, records the plan on the task, and builds a run model for
 * the reconciled period. Then, for each selected plan row, it builds the rule's data parameters
 * and calls reconcile. That method compares the GlBalanceReader sums with the BizDataService rows;
 * both are keyed by dimension values plus currency. writeResult caches the rows. Subclasses supply
 * the amount groups and the period.
 */
package kd.fi.frm.mservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.entity.cache.AppCache;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.IReconciliationService;
import kd.fi.frm.mservice.bizdata.BizDataRow;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;

/**
 * 汇总对账：按任务的组织与业务系统找到对账方案，逐行取总账与业务数据，按科目、维度、币别比较，
 * 每个方案分录的结果写成一个缓存数据集，登记在任务 id 下（AppCacheHelper.getAll(taskId)：方案分录 id -> 数据集 id）
 */
public abstract class AbstractReconciliationService implements IReconciliationService {
    static final String EXPORT_DETAIL_KEY = "fi_ai_rec_body_syncresult_exportDetail_";
    /**
     * These group names are both the keys of ResultRow.amounts and the prefixes of the result
     * columns (group + "_app", "_gl", "_diff"); toGroup maps rule data types onto them, so a
     * subclass's getAmountGroups must use the same texts.
     */
    static final String INIT = "init";
    static final String OPENING = "openingbalance";
    static final String DEBIT = "debitamount";
    static final String CREDIT = "creditamount";
    static final String CLOSING = "closingbalance";
    private static final Log log = LogFactory.getLog(AbstractReconciliationService.class);

    protected final ReconciliationParamModel paramModel;
    /**
     * taskInfo, orgId and appId are set only in execute. A null taskInfo means a run without a
     * task: no progress, no cached result, no export detail.
     */
    private TaskInfo taskInfo;
    private long orgId;
    private String appId;

    protected AbstractReconciliationService(ReconciliationParamModel paramModel) {
        this.paramModel = paramModel;
    }

    /** The amount groups of the result, each with _app, _gl and _diff columns. */
    protected abstract String[] getAmountGroups();

    /** The period reconciled; the book's start period for an init run. */
    protected abstract long getPeriodId(DynamicObject book);

    @Override
    public void execute() {
        taskInfo = paramModel.getTaskInfo();
        // Only the first org and the first app of the parameters are reconciled; an empty set
        // makes next() throw NoSuchElementException.
        orgId = paramModel.getOrgIds().iterator().next();
        appId = paramModel.getAppIds().iterator().next();
        if (taskInfo != null) {
            // Clearing the task's map first keeps data sets of an earlier run under the same task
            // id from being listed beside this run's plan rows.
            AppCacheHelper.removeAll(String.valueOf(taskInfo.getId()));
        }
        // an org without a book has no ledger to reconcile with
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id,basecurrency,startperiod",
                new QFilter[] {new QFilter("org", QCP.equals, orgId), new QFilter("bookstype", QCP.equals, paramModel.getBookTypeId()),
                    new QFilter("enable", QCP.equals, "1")});
        if (book == null) {
            AppCacheHelper.finishTask(taskInfo, ReconcilationResultEnum.noBook);
            return;
        }
        DynamicObject planRow = findPlan();
        if (planRow == null) {
            AppCacheHelper.finishTask(taskInfo, ReconcilationResultEnum.noExecPlan);
            return;
        }
        // the run caches the plan it reconciles by, so later pages can tell when it changes
        BizReconPlanModel plan = ReconModelCacheHelper.reloadPlanModel(planRow.getLong("id"));
        // A run with no business orgs reads the bills of the ledger org itself; the copy keeps the
        // caller's order.
        Set<Long> bizOrgIds = new LinkedHashSet<>(paramModel.getBizOrgIds());
        if (bizOrgIds.isEmpty()) {
            bizOrgIds.add(orgId);
        }
        if (taskInfo != null) {
            taskInfo.setPlanId(plan.getId());
            taskInfo.setDataRuleId(plan.getRuleId());
            taskInfo.setBizOrgIds(bizOrgIds);
            taskInfo.setPercent(0);
            AppCacheHelper.putTaskCache(taskInfo);
            TaskDao.updatePlan(taskInfo.getId(), plan.getId());
        }
        long periodId = getPeriodId(book);
        // The book's base currency, possibly null, is set on every rule parameter in reconcile
        // before the bills are read.
        Long baseCurrency = book.get("basecurrency") == null ? null : book.getLong("basecurrency");
        DynamicObject dataRule = ReconciliationUtil.getDataRule(plan.getRuleId(), plan.getReconAmountType());
        if (dataRule == null) {
            throw new IllegalStateException(String.format(ResManager.loadKDString("对账方案%s没有取数规则。",
                    "AbstractReconciliationService_0", "fi-frm-mservice"), planRow.getString("number")));
        }
        // the bills are read for this period
        ReconciliationParamModel runModel = copyModel(periodId, bizOrgIds);
        CustomParamUtil.setCustomParam(runModel, dataRule);
        // the values of the rule's period variables, the same for every row of the run
        AbstractCustomParamService customParams = CustomParamUtil.paramConversion(runModel, null, orgId);
        // One reader serves every plan row, so the period's begin date is looked up once per run.
        GlBalanceReader glReader = new GlBalanceReader(orgId, paramModel.getBookTypeId(), periodId);

        List<BizReconPlanDetailModel> details = new ArrayList<>();
        for (BizReconPlanDetailModel detail : plan.getDetail()) {
            // A null or 0 plan row id reconciles every row of the plan; any other id keeps only
            // the matching row. An id that matches no row leaves the list empty, and the task then
            // finishes as Pass.
            if (paramModel.getPlanDetailId() == null || paramModel.getPlanDetailId() == 0L
                    || paramModel.getPlanDetailId().equals(detail.getId())) {
                details.add(detail);
            }
        }
        // pass is ANDed with every result row of every plan row, so a single row that differs
        // makes the whole task fail.
        boolean pass = true;
        int done = 0;
        for (BizReconPlanDetailModel detail : details) {
            // The stop flag is checked before each plan row. Returning here skips finishTask, and
            // the data sets of rows already done stay cached under the task.
            if (AppCacheHelper.isTaskStopped(taskInfo)) {
                return;
            }
            Date begin = new Date();
            ReconciliationUtil.planDetailAssist(detail, orgId);
            List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(detail, dataRule, detail.getAmountTypeList(),
                    runModel, orgId, plan.getReconAmountType());
            List<ResultRow> rows = reconcile(plan, detail, params, runModel, customParams, glReader, baseCurrency);
            for (ResultRow row : rows) {
                pass &= row.agrees;
            }
            // Written before the progress update, so a page that sees the new percent also finds
            // this row's data set.
            writeResult(detail, rows, params);
            done++;
            if (taskInfo != null) {
                List<Long> ruleEntryIds = new ArrayList<>(params.size());
                for (BizDataParam param : params) {
                    ruleEntryIds.add(param.getSourceConfig().getRuleEntryId());
                }
                TaskDao.addPlanEntry(taskInfo.getId(), detail.getId(), begin, new Date(), ruleEntryIds);
                // the pages show 100 only once the task has finished
                AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null,
                        Math.min(99, done * 100 / details.size()), null, null, null);
            }
            log.info("reconciled plan row {}: {} rows", detail.getId(), rows.size());
        }
        // The run's log text is kept under "frmLogger" + task id, and only when there is a task to
        // key it by.
        String logs = paramModel.getFrmLogger().getLogs();
        if (logs != null && taskInfo != null) {
            AppCache.get("frm").put("frmLogger" + taskInfo.getId(), logs);
        }
        // A stop requested during the last plan row leaves the task without a final Pass or fail
        // result.
        if (!AppCacheHelper.isTaskStopped(taskInfo)) {
            AppCacheHelper.finishTask(taskInfo, pass ? ReconcilationResultEnum.Pass : ReconcilationResultEnum.fail);
        }
    }

    /** The org's enabled, current plan for the app and book type. */
    private DynamicObject findPlan() {
        return ReconciliationUtil.findPlan(orgId, appId, paramModel.getBookTypeId());
    }

    /**
     * A fresh model carries the reconciled period and the resolved business orgs, so paramModel
     * itself is left as the caller passed it. Org and app ids are copied into new sets.
     */
    private ReconciliationParamModel copyModel(long periodId, Set<Long> bizOrgIds) {
        ReconciliationParamModel model = new ReconciliationParamModel();
        model.setOrgIds(new LinkedHashSet<>(paramModel.getOrgIds()));
        model.setAppIds(new LinkedHashSet<>(paramModel.getAppIds()));
        model.setBookTypeId(paramModel.getBookTypeId());
        model.setPeriodId(periodId);
        model.setInit(paramModel.isInit());
        model.setBizOrgIds(bizOrgIds);
        model.setCurrency(paramModel.getCurrency());
        if (paramModel.isAnalyzeMode()) {
            model.setAnalyzeMode();
            model.setAnalyzeRuleIds(paramModel.getAnalyzeRuleIds());
        }
        return model;
    }


    /** One compared combination of a plan row. */
    static final class ResultRow {
        List<Object> assistValues;
        Long currencyId;
        String accounts;
        final Map<String, BigDecimal[]> amounts = new LinkedHashMap<>();
        boolean agrees;
    }

    /**
     * Sums both sides of the plan row by dimension values and currency and compares the amount
     * groups that decide the result: those of the plan's amount type, only the closing balance
     * when the row's balance basis says so, the init amount in an init run.
     */
    private List<ResultRow> reconcile(BizReconPlanModel plan, BizReconPlanDetailModel detail, List<BizDataParam> params,
                                      ReconciliationParamModel runModel, AbstractCustomParamService customParams,
                                      GlBalanceReader glReader, Long baseCurrency) {
        // a run for one plan row also keeps the business rows it read, for the detail export
        List<Object[]> exportRows = isExportDetail() ? new ArrayList<>() : null;
        // A currency of null or 0 reads every currency of the ledger.
        Long currencyFilter = paramModel.getCurrency() == null || paramModel.getCurrency() == 0L ? null : paramModel.getCurrency();
        Map<List<Object>, GlBalanceReader.Balance> gl = glReader.read(detail, detail.getGlRowFilter(), currencyFilter);
        Map<List<Object>, Map<String, BigDecimal>> biz = new LinkedHashMap<>();
        Set<String> bizGroups = new LinkedHashSet<>();
        for (BizDataParam param : params) {
            param.setCurrencyId(baseCurrency);
            // Several rule entries may map to the same group; their amounts are summed into that
            // group of the key.
            String group = toGroup(param.getSourceConfig().getDataType());
            bizGroups.add(group);
            BizDataService bizDataService = new BizDataService(param, runModel);
            bizDataService.setCustomParamService(customParams);
            List<BizDataRow> bizRows = bizDataService.queryDetail();
            paramModel.getFrmLogger().log("plan row " + detail.getId() + ", rule entry " + param.getSourceConfig().getRuleEntryId()
                    + " (" + param.getSourceConfig().getDataType() + "): " + bizRows.size() + " rows");
            if (paramModel.isPrintDataSet()) {
                bizRows.forEach(row -> paramModel.getFrmLogger().log(row.toString()));
            }
            if (exportRows != null) {
                for (BizDataRow row : bizRows) {
                    exportRows.add(new Object[] {param.getSourceConfig().getRuleEntryId(), param.getSourceConfig().getDataType().getValue(),
                        String.valueOf(row.getBillId()), row});
                }
            }
            for (BizDataRow row : bizRows) {
                // The key has the same shape as GlBalanceReader's: dimension values, then
                // currency. Equal lists from the two sides therefore meet. For example, assist
                // values [1001, 2002] in currency 1 give [1001, 2002, 1].
                List<Object> key = new ArrayList<>(row.getAssistValues());
                key.add(row.getCurrencyId());
                biz.computeIfAbsent(key, k -> new LinkedHashMap<>()).merge(group, row.getAmount(), BigDecimal::add);
            }
        }
        int sign = getSign(detail);
        List<String> deciding = getDecidingGroups(plan.getReconAmountType(), detail.getBalanceBasis());
        // The union lists ledger keys first and business-only keys after, each combination once,
        // so a combination found on only one side still becomes a row.
        Set<List<Object>> keys = new LinkedHashSet<>(gl.keySet());
        keys.addAll(biz.keySet());
        String planAccounts = join(detail.getAccountIds());
        List<ResultRow> rows = new ArrayList<>(keys.size());
        for (List<Object> key : keys) {
            GlBalanceReader.Balance balance = gl.get(key);
            // A key with no bills gets an empty map, so every app amount of that row is 0.
            Map<String, BigDecimal> app = biz.getOrDefault(key, new LinkedHashMap<>());
            ResultRow row = new ResultRow();
            // The last element of the key is the currency; everything before it is the dimension
            // values.
            row.assistValues = new ArrayList<>(key.subList(0, key.size() - 1));
            row.currencyId = (Long) key.get(key.size() - 1);
            // The plan's accounts are shown when the plan names any or when there is no ledger
            // balance. Otherwise the accounts the balance was read from are shown, and with
            // neither the text is empty.
            row.accounts = balance == null || planAccounts.length() > 0 ? planAccounts : join(balance.accounts);
            row.agrees = true;
            for (String group : getAmountGroups()) {
                // A key with no ledger balance counts as 0 in every group.
                BigDecimal glAmount = balance == null ? BigDecimal.ZERO : glAmount(balance, group, sign);
                BigDecimal appAmount = app.get(group);
                // Worked example for the derived closing: opening 100, debit 30, credit 10 gives
                // 100 + 20 = 120 with sign 1, and 100 − 20 = 80 with sign −1.
                if (appAmount == null && CLOSING.equals(group) && !bizGroups.contains(CLOSING)) {
                    // no rule gives the closing balance: opening plus the movement on the row's side
                    appAmount = nz(app.get(OPENING)).add(nz(app.get(DEBIT)).subtract(nz(app.get(CREDIT))).multiply(BigDecimal.valueOf(sign)));
                }
                appAmount = nz(appAmount);
                // The difference is business minus ledger; for example, app 120 and gl 100 give
                // 20.
                BigDecimal diff = appAmount.subtract(glAmount);
                row.amounts.put(group, new BigDecimal[] {appAmount, glAmount, diff});
                // Only deciding groups affect agrees; the other groups still carry their
                // differences into the result columns.
                if (deciding.contains(group) && diff.signum() != 0) {
                    row.agrees = false;
                }
            }
            rows.add(row);
        }
        if (exportRows != null) {
            writeExportDetail(detail, exportRows);
        }
        return rows;
    }

    private boolean isExportDetail() {
        // The export needs a task to key the cache by and a single chosen plan row, so it never
        // covers a whole plan.
        return taskInfo != null && paramModel.getPlanDetailId() != null && paramModel.getPlanDetailId() != 0L;
    }

    /**
     * The business rows read for the plan row, one per bill (or entry row), as a cached data set
     * under result cache "fi_ai_rec_body_syncresult_exportDetail_" + task id.
     */
    private void writeExportDetail(BizReconPlanDetailModel detail, List<Object[]> exportRows) {
        // Each business row must hold at least as many assist values as the ledger assist map has
        // entries; the loop below reads exactly that many.
        int assistCount = detail.getGlAssistIndexMap().size();
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        column(names, types, "ruleentryid", DataType.LongType);
        column(names, types, "datatype", DataType.IntegerType);
        column(names, types, "billid", DataType.StringType);
        for (String assistKey : detail.getGlAssistIndexMap().keySet()) {
            column(names, types, assistKey, DataType.LongType);
        }
        column(names, types, "currency", DataType.LongType);
        column(names, types, "amount", DataType.BigDecimalType);
        DataSetBuilder builder = Algo.create(getClass().getName())
                .createDataSetBuilder(RowMetaFactory.createRowMeta(names.toArray(new String[0]), types.toArray(new DataType[0])));
        for (Object[] exportRow : exportRows) {
            // Slots 0 to 2 are the rule entry id, the data type value and the bill id text, in the
            // order reconcile built them.
            BizDataRow row = (BizDataRow) exportRow[3];
            List<Object> values = new ArrayList<>(names.size());
            values.add(exportRow[0]);
            values.add(exportRow[1]);
            values.add(exportRow[2]);
            for (int i = 0; i < assistCount; i++) {
                values.add(row.getAssistValues().get(i));
            }
            values.add(row.getCurrencyId());
            values.add(row.getAmount());
            builder.append(values.toArray());
        }
        CachedDataSet cached = builder.build().cache(new CacheHint());
        // There is one key per task, so each export run replaces the previous cache id.
        AppCacheHelper.putResultCache(EXPORT_DETAIL_KEY + taskInfo.getId(), cached.getCacheId());
    }

    /**
     * Debit and credit are used as the ledger stores them; opening and closing are multiplied by
     * the row's sign. The default branch serves both the opening and the init group, so an init
     * run compares bills with the ledger opening balance. For example, a closing of −500 on a
     * credit-side row becomes 500.
     */
    private static BigDecimal glAmount(GlBalanceReader.Balance balance, String group, int sign) {
        switch (group) {
            case DEBIT:
                return balance.debit;
            case CREDIT:
                return balance.credit;
            case CLOSING:
                return balance.end.multiply(BigDecimal.valueOf(sign));
            default:
                return balance.begin.multiply(BigDecimal.valueOf(sign));
        }
    }

    /**
     * Every data type other than the four named ones is treated as closing balance.
     */
    private static String toGroup(BizDataTypeEnum dataType) {
        switch (dataType) {
            case Init:
                return INIT;
            case BeginBalance:
                return OPENING;
            case Debit:
                return DEBIT;
            case Credit:
                return CREDIT;
            default:
                return CLOSING;
        }
    }

    /**
     * Only the first matching case applies: an init run decides by the init amount alone, whatever
     * the amount type or balance basis.
     */
    private List<String> getDecidingGroups(ReconAmountTypeEnum amountType, BalanceBasisEnum balanceBasis) {
        List<String> groups = new ArrayList<>(4);
        if (paramModel.isInit()) {
            groups.add(INIT);
        } else if (amountType == ReconAmountTypeEnum.DEBIT) {
            groups.add(DEBIT);
        } else if (amountType == ReconAmountTypeEnum.CREDIT) {
            groups.add(CREDIT);
        } else if (amountType == ReconAmountTypeEnum.DEBIT_CREDIT) {
            groups.add(DEBIT);
            groups.add(CREDIT);
        } else if (balanceBasis == BalanceBasisEnum.CLOSE) {
            groups.add(CLOSING);
        } else {
            groups.add(OPENING);
            groups.add(DEBIT);
            groups.add(CREDIT);
            groups.add(CLOSING);
        }
        return groups;
    }

    /** 1 when the row's balances count on the debit side, -1 on the credit side (by the first account when the row names none). */
    private static int getSign(BizReconPlanDetailModel detail) {
        if (detail.getBalanceDc() == BalanceDcEnum.CREDIT) {
            return -1;
        }
        if (detail.getBalanceDc() == BalanceDcEnum.DEBIT || detail.getAccountIds() == null || detail.getAccountIds().isEmpty()) {
            return 1;
        }
        // This is one query per plan row. A missing account, or a dc other than −1, gives the
        // debit sign.
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "dc",
                new QFilter("id", QCP.equals, detail.getAccountIds().iterator().next()).toArray());
        return account != null && account.getInt("dc") == -1 ? -1 : 1;
    }

    /**
     * Writes the rows of one plan row as one cached data set, listed under the task id by plan row
     * id. Columns: account, currency, status ("1" agrees, "0" differs), &lt;group&gt;_app/_gl/_diff,
     * assist&lt;n&gt;_gl and app_show_assist&lt;n&gt; (the n-th dimension value), rules, assisttype,
     * plandetailid.
     */
    private void writeResult(BizReconPlanDetailModel detail, List<ResultRow> rows, List<BizDataParam> params) {
        // With no task or no rows nothing is cached, so this plan row has no entry in the task's
        // map.
        if (taskInfo == null || rows.isEmpty()) {
            return;
        }
        int assistCount = detail.getGlAssistIndexMap().size();
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        column(names, types, "account", DataType.StringType);
        column(names, types, "currency", DataType.LongType);
        column(names, types, "status", DataType.StringType);
        for (String group : getAmountGroups()) {
            column(names, types, group + "_app", DataType.BigDecimalType);
            column(names, types, group + "_gl", DataType.BigDecimalType);
            column(names, types, group + "_diff", DataType.BigDecimalType);
        }
        // Dimension columns are numbered from 1; the n-th pair holds the (n−1)-th element of
        // assistValues.
        for (int i = 1; i <= assistCount; i++) {
            column(names, types, "assist" + i + "_gl", DataType.LongType);
            column(names, types, "app_show_assist" + i, DataType.LongType);
        }
        column(names, types, "rules", DataType.StringType);
        column(names, types, "assisttype", DataType.IntegerType);
        column(names, types, "plandetailid", DataType.LongType);

        List<Long> ruleEntryIds = new ArrayList<>(params.size());
        for (BizDataParam param : params) {
            ruleEntryIds.add(param.getSourceConfig().getRuleEntryId());
        }
        // Every row of the data set carries the same comma-separated rule entry ids of the plan
        // row.
        String rules = join(ruleEntryIds);
        DataSetBuilder builder = Algo.create(getClass().getName())
                .createDataSetBuilder(RowMetaFactory.createRowMeta(names.toArray(new String[0]), types.toArray(new DataType[0])));
        for (ResultRow row : rows) {
            List<Object> values = new ArrayList<>(names.size());
            values.add(row.accounts);
            values.add(row.currencyId);
            values.add(row.agrees ? "1" : "0");
            for (String group : getAmountGroups()) {
                // Three values per group in getAmountGroups order match the columns built above;
                // reconcile filled every group, so no lookup here is null.
                for (BigDecimal amount : row.amounts.get(group)) {
                    values.add(amount);
                }
            }
            for (int i = 0; i < assistCount; i++) {
                Object value = row.assistValues.get(i);
                // The _gl column gets 0 for a missing dimension value, while app_show keeps it
                // null.
                values.add(value == null ? Long.valueOf(0L) : value);
                values.add(value);
            }
            values.add(rules);
            values.add(detail.getAssistType().getValue());
            values.add(detail.getId());
            builder.append(values.toArray());
        }
        CachedDataSet cached = builder.build().cache(new CacheHint());
        // The task id is the map, the plan row id the field and the data set's cache id the value.
        AppCacheHelper.put(String.valueOf(taskInfo.getId()), String.valueOf(detail.getId()), cached.getCacheId());
    }

    private static void column(List<String> names, List<DataType> types, String name, DataType type) {
        names.add(name);
        types.add(type);
    }

    private static BigDecimal nz(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * Null ids are skipped, and the rest are joined by commas without spaces; a null or empty
     * collection gives an empty string.
     */
    private static String join(java.util.Collection<Long> ids) {
        StringBuilder text = new StringBuilder();
        if (ids != null) {
            for (Long id : ids) {
                if (id != null) {
                    text.append(text.length() == 0 ? "" : ",").append(id);
                }
            }
        }
        return text.toString();
    }
}
