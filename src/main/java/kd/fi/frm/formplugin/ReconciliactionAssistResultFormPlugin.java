/*
 * Drives the reconciliation summary result page: it launches an asynchronous reconciliation task,
 * follows its progress through the progress bar, and then loads the cached result rows into the
 * entryentity grid with readable assist-dimension names. The page cache carries the run state
 * between events. "model" holds the serialized parameter model, "id" and "batchno" identify the
 * running task, "mark" moves from wait to running to finish, and "isFist" and "fillHeadFlag" keep
 * the task launch and the header fill to one time each. afterCreateNewData or a refresh click
 * starts a run, onProgress reacts on each tick until the task finishes, fails or stops, and
 * fillEntry builds the rows. From a filled row the user can drill into difference details, export
 * the summary or one row's difference detail, view the data rule, or start an analyze run whose
 * log is downloaded.
 */
package kd.fi.frm.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.FIMetaDataUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FrmAnalyzeLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.mq.ReconciliationPublish;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.FrmCommonUtil;
import kd.fi.frm.common.util.FrmRowUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ShowConfirmUtil;
import kd.fi.frm.formplugin.export.ExportTaskDownTask;
import kd.fi.frm.formplugin.util.AssistFieldUtil;
import kd.fi.frm.formplugin.util.ExportDataSetUtil;
import kd.fi.frm.formplugin.util.ExportUtil;

/**
 * Serves as the form plugin and also as the listener for its own grid (cell, row and hyperlink
 * clicks) and its progress bar, all wired up in registerListener.
 */
public class ReconciliactionAssistResultFormPlugin extends AbstractFormPlugin
        implements CellClickListener, ProgresssListener, ReconciliationFormConstant, RowClickEventListener,
                HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(ReconciliactionAssistResultFormPlugin.class);

    /**
     * Columns exported for an opening-balance (init) run: status, account, currency, both assist
     * texts, and the init app, GL and difference amounts.
     */
    private static final String[] initExportFields = new String[] {"status", "accountnumber", "account", "currency",
            "assist_gl", "assit_app", "init_app", "init_gl", "init_diff"};

    /**
     * Full column set used when the plan reconciles debit, credit and closing amounts
     * (DEBIT_CREDIT_CLOSE). The three arrays below are its subsets for the narrower amount types.
     */
    private static final String[] exportFields = new String[] {"status", "accountnumber", "account", "currency",
            "assist_gl", "assit_app", "openingbalance_app", "openingbalance_gl", "openingbalance_diff", "debitamount_app",
            "debitamount_gl", "debitamount_diff", "creditamount_app", "creditamount_gl", "creditamount_diff",
            "closingbalance_app", "closingbalance_gl", "closingbalance_diff"};

    private static final String[] EXPORT_FIELDS_DEBIT = new String[] {"status", "accountnumber", "account", "currency",
            "assist_gl", "assit_app", "debitamount_app", "debitamount_gl", "debitamount_diff"};

    private static final String[] EXPORT_FIELDS_CREDIT = new String[] {"status", "accountnumber", "account", "currency",
            "assist_gl", "assit_app", "creditamount_app", "creditamount_gl", "creditamount_diff"};

    private static final String[] EXPORT_FIELDS_DEBIT_CREDIT = new String[] {"status", "accountnumber", "account",
            "currency", "assist_gl", "assit_app", "debitamount_app", "debitamount_gl", "debitamount_diff",
            "creditamount_app", "creditamount_gl", "creditamount_diff"};

    /**
     * Page cache flag set by the query-detail toolbar button. When the task finishes, onProgress
     * exports the cached detail data set and then clears the flag.
     */
    public static final String PAGE_CACHE_EXPORT_DETAIL = "pageCacheExportDetail";

    /**
     * Page cache toggle flipped by the algox toolbar item. asynQuery turns its presence into the
     * parameter model's algox switch.
     */
    public static final String PAGE_CACHE_ENABLE_ALGOX = "pageCacheEnableAlgox";

    private static final String STATUS = "status";

    private static final String DEBIT_DIFF = "debitamount_diff";

    private static final String CREDIT_DIFF = "creditamount_diff";

    private static final String DETAIL_DEBIT_EXPORT = "detaildebitexport";

    private static final String DETAIL_CREDIT_EXPORT = "detailcreditexport";

    /**
     * Grid columns whose click can open the difference detail form; cellClick ignores clicks on
     * any other column.
     */
    private static final List<String> CLICK_CELLS = Arrays.asList(STATUS, DEBIT_DIFF, CREDIT_DIFF);

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[] {"toolbarap"});
        // The launch parameter model decides whether cell clicks are wired. Opening-balance (init)
        // runs get no cell click listener, so they have no debit or credit difference drill-down.
        String param = this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
        EntryGrid entryentity = this.getControl("entryentity");
        entryentity.addHyperClickListener(this);
        entryentity.addRowClickListener(this);
        if (!paramModel.isInit()) {
            entryentity.addCellClickListener(this);
        }
        ProgressBar bar = this.getControl("rst_progressbarap");
        // The bar's listener is this plugin, so each bar tick calls onProgress, which polls and
        // finishes the run.
        bar.addProgressListener(this);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Dispatches toolbar items. refresh and exportDetail both start a new task, unless TaskDao
        // reports an unfinished task for the same parameters; in that case the confirm dialog is
        // shown and nothing is launched.
        String key = evt.getItemKey();
        // 查询、查询明细 按钮
        if ("refresh".equals(key) || "exportDetail".equalsIgnoreCase(key)) {
            // The model here comes from the page cache, where beforeAsynExecute stored it with the
            // NotDetail data type, rather than from the form's custom param.
            String param = this.getPageCache().get("model");
            ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
            // 检查是否存在未完成任务
            DynamicObjectCollection existTasks = TaskDao.getExistTasks(paramModel);
            if (existTasks != null && existTasks.size() > 0) {
                ShowConfirmUtil.showTaskConfirm(this.getView(), this.getPageCache(), existTasks);
            } else {
                // 发异步任务
                if ("exportDetail".equalsIgnoreCase(key)) {
                    // exportDetail reruns the task for the plan entry of the first selected row
                    // only. Without a selection the run covers the whole model. The flag makes
                    // onProgress export the detail rows once the task finishes.
                    this.getPageCache().put(PAGE_CACHE_EXPORT_DETAIL, "1");
                    // 只能单行导出
                    EntryGrid entryGrid = this.getControl("entryentity");
                    int[] rows = entryGrid.getSelectRows();
                    if (rows != null && rows.length > 0) {
                        DynamicObject dyObj = this.getModel().getEntryRowEntity("entryentity", rows[0]);
                        paramModel.setPlanDetailId(dyObj.getLong("plandetailid"));
                    }
                    param = SerializationUtils.toJsonString(paramModel);
                } else {
                    // 先清除原数据显示
                    this.getModel().deleteEntryData("entryentity");
                    // A refresh wipes the grid and disables refresh until onProgress sees the task
                    // end, so a second run cannot be started while one is being polled.
                    this.getView().setEnable(Boolean.FALSE, new String[] {"refresh"});
                    this.getPageCache().remove("fi_ai_rec_body_syncresult");
                }
                // Setting isFist before asynQuery keeps onProgress's wait branch from launching a
                // second task. mark=wait then lets the next tick move the page to running.
                this.getPageCache().put("isFist", "1");
                // mark:wait=待执行-未开始异步任务,running=异步执行中,finish=执行完毕
                this.getPageCache().put("mark", "wait");
                // Removing fillHeadFlag makes fillHeaderField run again for the new task, so the
                // header fields and amount columns follow the new run.
                this.getPageCache().remove("fillHeadFlag");
                this.getView().setVisible(false, new String[] {"entryentity"});
                this.getView().setVisible(true, new String[] {"rst_progressbarap", "progresslabel", "flexpanelap4"});
                ProgressBar bar = this.getControl("rst_progressbarap");
                bar.setPercent(0);
                bar.start();
                this.asynQuery(param);
            }
        } else if ("export".equals(key)) {
            this.export();
        } else if ("viewrule".equals(key)) {
            this.viewRule();
        } else if ("vieworiginal".equals(key)) {
            this.viewOriginal();
        } else if ("showrecontab".equals(key)) {
            // 设置辅助类型列可见
            this.getView().setVisible(true, new String[] {"assisttype"});
            this.getView().updateView();
        } else if ("algox".equals(key)) {
            // Toggle: the first click stores "1" and the next click removes it. It affects only
            // runs launched after the change.
            IPageCache pageCache = this.getView().getPageCache();
            String enableAlgox = pageCache.get(PAGE_CACHE_ENABLE_ALGOX);
            if (enableAlgox == null) {
                pageCache.put(PAGE_CACHE_ENABLE_ALGOX, "1");
                getView().showTipNotification("algox enable");
            } else {
                pageCache.remove(PAGE_CACHE_ENABLE_ALGOX);
                getView().showTipNotification("algox disable");
            }
        } else if ("snapshot".equals(key)) {
            // 快照
            this.snapshot();
        } else if ("analyze".equals(key)) {
            // Opens the analyze dialog as a small modal; its result comes back to closedCallBack
            // under the frm_analyze action id.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("frm_analyze");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("400");
            styleCss.setHeight("400");
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
            parameter.setCloseCallBack(new CloseCallBack(this, "frm_analyze"));
            this.getView().showForm(parameter);
        } else if ("dimconfig".equals(key)) {
            this.dimConfig();
        } else if (DETAIL_DEBIT_EXPORT.equals(key)) {
            this.detailExport(DEBIT_DIFF);
        } else if (DETAIL_CREDIT_EXPORT.equals(key)) {
            this.detailExport(CREDIT_DIFF);
        }

    }

    private void detailExport(String detailDiffType) {
        // 只能单行导出
        EntryGrid entryGrid = this.getControl("entryentity");
        // Exports one row's debit or credit difference detail through a background export task
        // instead of opening the detail form. It needs exactly one selected row and reads the row
        // at the grid's current index. It refuses when the chosen difference is empty; otherwise
        // it fills a Detail-type copy of the launch model with that row's rule ids, accounts,
        // assist values, currency and plan entry before dispatching.
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 1) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            int rowIndex = model.getEntryCurrentRowIndex("entryentity");

            String diff;
            if (DEBIT_DIFF.equals(detailDiffType)) {
                diff = String.valueOf(model.getValue(DEBIT_DIFF, rowIndex));
            } else {
                diff = String.valueOf(model.getValue(CREDIT_DIFF, rowIndex));
            }
            // A zero BigDecimal with scale 10 prints as "0E-10". Blank text, "null"
            // (String.valueOf of a null value) and anything that parses to 0 also count as no
            // difference. Example: "0.00" parses to 0, so the message is shown; "12.5" lets the
            // export continue.
            boolean diffEmptyFlag =
                StringUtils.isBlank(diff) || "0E-10".equals(diff) || "null".equals(diff) || Double.parseDouble(diff) == 0D;
            if (diffEmptyFlag) {
                view.showMessage(ResManager.loadKDString("没有差异数据，不能引出。",
                    "ReconciliactionAssistResultFormPlugin_20", "fi-frm-formplugin"));
                return;
            }

            String param = view.getFormShowParameter().getCustomParam("model");
            ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
            // 检查是否存在未完成任务
            DynamicObjectCollection existTasks = TaskDao.getExistTasks(paramModel);
            if (existTasks.size() > 0) {
                ShowConfirmUtil.showTaskConfirm(this.getView(), this.getPageCache(), existTasks);
            } else {
                paramModel.setDataType(DataTypeEnum.Detail);
                Object assistType = model.getValue("assisttype", rowIndex);
                if (assistType != null) {
                    paramModel.setAssistTypeEnum(AssistTypeEnum.getEnum(Integer.parseInt(String.valueOf(assistType))));
                }

                Object objRule = model.getValue("ruleid", rowIndex);
                if (objRule != null) {
                    paramModel.setRuleIds(objRule.toString());
                }

                Object objAcct = model.getValue("account", rowIndex);
                if (objAcct != null) {
                    DynamicObjectCollection dyAccts = (DynamicObjectCollection)objAcct;
                    Set<Long> acctIds = new HashSet<>(dyAccts.size());
                    // Each account entry is a multi-base-data row whose fbasedataid holds the
                    // account object; only its id is passed on.
                    dyAccts.forEach(p -> acctIds.add(((DynamicObject)p.get("fbasedataid")).getLong("id")));
                    paramModel.setAccountIds(acctIds);
                }

                Object assist = model.getValue("assist", rowIndex);
                // assist and bizassist hold the JSON written by fillEntry: the GL assist id sets
                // and the business assist value groups. assist_gl and assit_app are the display
                // texts.
                paramModel.setAssist(assist == null ? "" : assist.toString());
                paramModel.setAssistStr(model.getValue("assist_gl", rowIndex) + "");

                String bizAssist = (String)model.getValue("bizassist", rowIndex);
                paramModel.setBizAssistTable(bizAssist == null ? "" : bizAssist);
                paramModel.setBizAssistStr(model.getValue("assit_app", rowIndex) + "");

                switch (detailDiffType) {
                    case DEBIT_DIFF:
                        paramModel.setDetailTypeEnum(DetailTypeEnum.DEBIT_DIFF);
                        break;
                    case CREDIT_DIFF:
                        paramModel.setDetailTypeEnum(DetailTypeEnum.CREDIT_DIFF);
                        break;
                    default:
                        break;
                }

                DynamicObject currency = (DynamicObject)model.getValue("currency", rowIndex);
                // A row without a currency is sent as currency 0.
                paramModel.setCurrency(currency == null ? 0L : currency.getLong("id"));

                // The account table comes from the header field filled by beforeAsynExecute, not
                // from the row.
                Long acctTableId = ((DynamicObject)model.getValue("accounttable")).getLong("id");
                paramModel.setAccountTable(acctTableId);
                paramModel.setPlanDetailId(Long.parseLong(model.getValue("plandetailid", rowIndex) + ""));
                // Can throw a KDBizException when the task cache has expired; see
                // getBizOrgIdsFromCache.
                paramModel.setBizOrgIds(getBizOrgIdsFromCache());

                DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                String glassgrps = rowEntity.getString("glassgrps");
                // The multi-detail switch is read from the frm_detail_dapmul parameter of the
                // first organization in the model.
                boolean enableMore =
                    FaBillParamUtils.getBooleanValue(paramModel.getOrgIds().toArray(new Long[0])[0], "frm_detail_dapmul");
                Long recPlanId = ((DynamicObject)this.getModel().getValue("execplan")).getLong("id");
                Map<String, Object> taskParam = new HashMap<>();
                taskParam.put("enableMore", enableMore);
                taskParam.put("recPlanId", recPlanId);
                taskParam.put("paramModel", SerializationUtils.toJsonString(paramModel));
                // 明细可见辅助组
                taskParam.put("glassgrps", glassgrps);
                taskParam.put("showAll", false);
                taskParam.put("export", true);
                taskParam.put("isRelation", false);
                // The finished export comes back to closedCallBack, whose taskcloseback branch
                // hands the returned map to ExportTaskDownTask.download.
                ExportTaskDownTask.createAndDispatchTask(taskParam, this, this.getView());
            }
        } else {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选中一条数据行进行引出明细差异。",
                    "ReconciliactionAssistResultFormPlugin_21", "fi-frm-formplugin"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Handles two kinds of return: the analyze dialog (frm_analyze) and the export task
        // (taskcloseback). An analyze return either writes a cached data set straight into a
        // downloadable log, or reruns reconciliation in analyze mode for one plan entry and,
        // optionally, chosen rules.
        String actionId = closedCallBackEvent.getActionId();
        if ("frm_analyze".equalsIgnoreCase(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }

            String param = this.getPageCache().get("model");
            ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);

            // The return data is a JSON object of strings; printDataSet, cachedatasetid,
            // plandetailid and ruleids are read from it.
            Map<String, String> ret = SerializationUtils.fromJsonString(returnData.toString(), Map.class);

            boolean printDataSet = Boolean.parseBoolean(ret.get("printDataSet"));
            paramModel.setPrintDataSet(printDataSet);
            paramModel.setAnalyzeMode();

            String cacheDataSetId = ret.get("cachedatasetid");
            // With a cached data set id no task is run. The data set is written into the analyze
            // logger and closed, the logs are stored in the frm app cache under the frmLogger key
            // that printFrmLog reads, and printFrmLog downloads them at once.
            if (!StringUtils.isEmpty(cacheDataSetId)) {
                IAppCache cache = AppCache.get("frm");
                String taskId = this.getPageCache().get("id") == null ? "taskId" : this.getPageCache().get("id");
                String frmLoggerCacheKey = "frmLogger" + taskId;
                CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheDataSetId);
                DataSet dataSet = cacheDataSet.toDataSet(Algo.create("frm"), false);
                ((FrmAnalyzeLogger)paramModel.getFrmLogger()).setPrintDataSet(true);
                paramModel.getFrmLogger().log("cachedatasetid: " + cacheDataSetId);
                paramModel.getFrmLogger().logDataSet("analyzeData:", dataSet);
                dataSet.close();
                cache.put(frmLoggerCacheKey, paramModel.getFrmLogger().getLogs());
                this.printFrmLog();
                return;
            }

            String planDetailIdStr = ret.get("plandetailid");
            long analyzePlanDetailId = 0L;
            // Without a plan entry id the analyze return is ignored and the current results stay
            // on screen.
            if (planDetailIdStr == null || planDetailIdStr.length() <= 0) {
                return;
            } else {
                analyzePlanDetailId = Long.parseLong(planDetailIdStr);
                paramModel.setPlanDetailId(analyzePlanDetailId);
                String ruleIds = ret.get("ruleids");
                if (ruleIds != null && ruleIds.length() > 0) {
                    // ruleids is a comma list: "12,34" becomes {12, 34}. An empty string leaves
                    // the analyze rule set unset.
                    Set<Long> analyzeRuleIds =
                        Stream.of(ruleIds.split(",")).map(v -> Long.parseLong(v)).collect(Collectors.toSet());
                    paramModel.setAnalyzeRuleIds(analyzeRuleIds);
                }

                param = SerializationUtils.toJsonString(paramModel);
            }

            // 先清除原数据显示
            this.getModel().deleteEntryData("entryentity");
            // Together with clearing the grid above, this repeats the refresh reset: refresh is
            // locked, the bar restarts from 0%, and isFist and mark make the next ticks poll the
            // analyze-mode task that asynQuery creates.
            this.getView().setEnable(Boolean.FALSE, new String[] {"refresh"});
            this.getPageCache().remove("fi_ai_rec_body_syncresult");
            // 重置百分比
            ProgressBar bar = this.getControl("rst_progressbarap");
            bar.setPercent(0, "0%");
            this.getPageCache().put("isFist", "1");
            this.getPageCache().put("mark", "wait");
            bar = this.getControl("rst_progressbarap");
            bar.start();
            this.asynQuery(param);

        } else if ("taskcloseback".equals(actionId)) {
            // The export task's return value is a map, handed as is to
            // ExportTaskDownTask.download.
            Map<String, Object> result = (Map)closedCallBackEvent.getReturnData();
            ExportTaskDownTask.download(result, this.getView());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Prepares the page when it opens. It pins the key columns, disables rule view and export
        // until results exist, hides the grid behind the progress bar, and caches the model and
        // header through beforeAsynExecute. The task itself is launched on the first progress
        // tick, not here.
        super.afterCreateNewData(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.setColumnProperty("status", "isFixed", true);
        entryGrid.setColumnProperty("detailbalcbasis", "isFixed", true);
        entryGrid.setColumnProperty("account", "isFixed", true);
        entryGrid.setColumnProperty("assist_gl", "isFixed", true);
        entryGrid.setColumnProperty("assit_app", "isFixed", true);
        entryGrid.setColumnProperty("currency", "isFixed", true);
        // 右键菜单项标识
        this.getView().getPageCache().put("pageCacheShiftMBtn",
            "vieworiginal,algox,analyze,showrecontab,dimconfig,detaildebitexport,detailcreditexport");
        // 默认灰色
        this.getView().setEnable(Boolean.FALSE, new String[] {"viewrule", "export"});
        this.getView().setVisible(false, new String[] {"entryentity"});
        // isFist is still empty on a freshly opened page, so beforeAsynExecute runs once. After a
        // run has started the flag is set and the header setup is not repeated.
        String isFirstJob = this.getPageCache().get("isFist");
        // 执行新异步任务:只响应第一次,保持只有一个异步任务
        if (StringUtils.isEmpty(isFirstJob)) {
            this.beforeAsynExecute();
        }
        // mark:wait=待执行-未开始异步任务,running=异步执行中,finish=执行完毕
        this.getView().getPageCache().put("mark", "wait");
        Label progressLabel = this.getView().getControl("progresslabel");
        progressLabel.setText(ResManager.loadKDString("等待执行对账...", "ReconciliactionAssistResultFormPlugin_15",
            "fi-frm-formplugin"));
        ProgressBar bar = this.getControl("rst_progressbarap");
        bar.start();

        // 检查是否还有可下发的任务
        String paramModelStr = this.getView().getFormShowParameter().getCustomParam("model");
        // appOrgList chains runs across several organization/application pairs, each entry written
        // as "orgId,appId". The first entry is removed and opened in a new result tab together
        // with the rest of the list. Example: ["101,appA", "102,appB"] opens a tab for 101/appA
        // that carries ["102,appB"].
        List appOrgList = (List)this.getView().getFormShowParameter().getCustomParam("appOrgList");
        if (!CollectionUtils.isEmpty(appOrgList)) {
            FormShowParameter parame = new FormShowParameter();
            parame.setFormId("frm_reconciliation_rst_fst");
            parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ReconciliationParamModel model = SerializationUtils.fromJsonString(paramModelStr, ReconciliationParamModel.class);
            // The copied model is narrowed to that single organization and application before it
            // is passed on.
            model.getOrgIds().clear();
            model.getAppIds().clear();
            String appOrgStr = String.valueOf(appOrgList.get(0));
            model.addOrg(Long.parseLong(appOrgStr.split(",")[0]));
            model.addAppId(appOrgStr.split(",")[1]);
            parame.setCustomParam("model", SerializationUtils.toJsonString(model));
            appOrgList.remove(0);
            parame.setCustomParam("appOrgList", appOrgList);
            this.getView().showForm(parame);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // View rule is enabled only while a real row is selected (row index greater than -1).
        this.getView().setEnable(Boolean.valueOf(evt.getRow() > -1), new String[] {"viewrule"});
    }

    @Override
    public IPageCache getPageCache() {
        // Builds a page cache keyed by the view's page id on every call; the run-state keys of
        // this class are read and written through it.
        return new PageCache(this.getView().getPageId(), false);
    }

    @Override
    public void onProgress(ProgressEvent progressevent) {
        // Runs on each progress bar tick. In the wait state it launches the task if none has
        // started and switches to running. In the running state it reads the task status from the
        // app cache by batchno and id and updates the page until the task ends. Any exception
        // stops the bar, re-enables refresh and shows an error notice.
        try {
            ProgressBar bar = this.getControl("rst_progressbarap");
            String mark = this.getPageCache().get("mark");
            // 执行异步任务
            if ("wait".equals(mark)) {
                // 后台执行-对账任务
                String isFirstJob = this.getPageCache().get("isFist");
                if (StringUtils.isEmpty(isFirstJob)) {
                    String param = this.getPageCache().get("model");
                    this.asynQuery(param);
                    this.getPageCache().put("isFist", "1");
                }
                this.getView().setVisible(true, new String[] {"rst_progressbarap"});
                this.getPageCache().put("mark", "running");
            } else if ("running".equals(mark)) {
                String taskId = this.getPageCache().get("id");
                String batchNo = this.getPageCache().get("batchno");
                // No task has been created yet (asynQuery stores id and batchno), so this tick
                // does nothing.
                if (batchNo == null || taskId == null) {
                    return;
                }
                String cacheTaskStr = AppCacheHelper.getTaskCache(batchNo, taskId);
                if (StringUtils.isEmpty(cacheTaskStr)) {
                    return;
                }
                TaskInfo cacheTaskInfo = SerializationUtils.deSerializeFromBase64(cacheTaskStr);
                // The task can exist before it has started; nothing is shown until its status
                // moves past NOT_START.
                if (TaskStatusEnum.NOT_START == cacheTaskInfo.getTaskStatus()) {
                    return;
                }
                Label progressLabel = this.getView().getControl("progresslabel");
                progressLabel.setText(ResManager.loadKDString("正在执行对账...", "ReconciliactionAssistResultFormPlugin_4",
                    "fi-frm-formplugin"));

                boolean hasFinish = false;

                // 显示头部字段
                hasFinish = this.fillHeaderField(cacheTaskInfo);
                // fillHeaderField returns false until the task carries a plan id that resolves to
                // a plan. If the task finished without one, the bar is stopped here, and no rows
                // are loaded below because hasFinish stays false.
                if (!hasFinish && TaskStatusEnum.FINISHED == cacheTaskInfo.getTaskStatus()) {
                    progressevent.setProgress(100);
                    bar.stop();
                    this.getView().setVisible(false, new String[] {"rst_progressbarap", "progresslabel"});
                }

                Integer taskPercent = cacheTaskInfo.getPercent() == null ? 0 : cacheTaskInfo.getPercent();
                TaskStatusEnum taskStatus = cacheTaskInfo.getTaskStatus();

                // A task can report 100 before its status turns FINISHED, so the bar is held at 98
                // and does not look complete early. Example: percent 100 while still running shows
                // 98; percent 100 with FINISHED shows 100.
                if (100 == taskPercent && taskStatus != TaskStatusEnum.FINISHED) {
                    taskPercent = 98;
                }

                // An ERROR status or an error result code ends the run. Refresh is re-enabled so
                // the user can start a new one.
                if (TaskStatusEnum.ERROR == taskStatus || ReconcilationResultEnum.error == cacheTaskInfo.getCode()) { // 执行出错了
                    bar.stop();
                    this.getView().setVisible(false, new String[] {"rst_progressbarap", "progresslabel"});
                    this.getView().setEnable(Boolean.TRUE, new String[] {"refresh"});
                    String[] error = cacheTaskInfo.getError();
                    String errorMsg = "";
                    if (error == null) {
                        errorMsg = ResManager.loadKDString("对账任务执行异常", "ReconciliactionAssistResultFormPlugin_14",
                            "fi-ai-formplugin");
                    } else {
                        // A single-element error array is shown as is; with more elements, the
                        // second element is shown.
                        if (error.length == 1) {
                            errorMsg = error[0];
                        } else {
                            errorMsg = error[1];
                        }
                    }

                    this.getView().showMessage(errorMsg);
                    // A log from an analyze run can be waiting in the app cache; it is downloaded
                    // on failure too.
                    this.printFrmLog();
                    return;
                } else if (TaskStatusEnum.STOPPED == taskStatus) { // 对账任务被停止
                    bar.stop();
                    this.getView().setVisible(false, new String[] {"rst_progressbarap", "progresslabel"});
                    this.getView().setEnable(Boolean.TRUE, new String[] {"refresh"});
                    this.getView().showMessage(ResManager.loadKDString("对账任务已被终止，请重新发起对账",
                        "ReconciliactionAssistResultFormPlugin_16", "fi-frm-formplugin"));
                    this.printFrmLog();
                    return;
                } else if (TaskStatusEnum.FINISHED == taskStatus) { // 运行完毕
                    bar.stop();
                    this.getView().setVisible(false, new String[] {"rst_progressbarap", "progresslabel"});
                    // mark=finish ends the work on later ticks, because onProgress acts only on
                    // wait and running.
                    this.getPageCache().put("mark", "finish");
                    this.getView().setEnable(Boolean.TRUE, new String[] {"refresh", "export"});
                    // 查询明细时，将明细数据引出
                    if (this.getPageCache().get(PAGE_CACHE_EXPORT_DETAIL) != null) {
                        // When the reconciliation error flag is present, the detail export is
                        // dropped, both flags are cleared, and isFist is set to "0".
                        boolean error = this.getPageCache().get("fi_ai_reconciliationError") != null;
                        if (error) {
                            this.getPageCache().remove(PAGE_CACHE_EXPORT_DETAIL);
                            this.getPageCache().remove("fi_ai_reconciliationError");
                            this.getPageCache().put("isFist", "0");
                        } else {
                            // The detail data set is cached under a key built from the task id.
                            // All its rows are read and exported with the data set's own column
                            // layout.
                            String cacheBodyId =
                                AppCacheHelper.getResultCache("fi_ai_rec_body_syncresult_exportDetail_" + taskId);

                            CachedDataSet detailDataSet = Algo.getCacheDataSet(cacheBodyId);

                            List<Row> detailRows = detailDataSet.getList(0, Integer.MAX_VALUE);

                            RowMeta rowMeta = detailDataSet.getRowMeta();
                            ExportDataSetUtil.export(rowMeta, detailRows.iterator(), this.getView());
                            this.getPageCache().remove(PAGE_CACHE_EXPORT_DETAIL);
                        }
                    }
                    // 填充明细
                    if (hasFinish) {
                        // The grid is shown and filled only after the header has been filled
                        // (hasFinish), because fillEntry reads the plan from the execplan field
                        // that fillHeaderField sets.
                        this.getView().setVisible(true, new String[] {"entryentity"});
                        this.getView().setVisible(false, new String[] {"flexpanelap4"});
                        this.fillEntry(taskId);
                    }
                    this.printFrmLog();
                }
                // Reached for tasks still running and for FINISHED tasks; the error and stopped
                // paths return before the bar is updated.
                progressevent.setProgress(taskPercent);
            }
        } catch (Exception e) {
            // Setting isFist to "0" keeps it non-empty, so the wait branch will not launch a task
            // on its own afterwards.
            logger.error(e);
            ProgressBar bar = this.getControl("rst_progressbarap");
            bar.stop();
            this.getView().setVisible(false, new String[] {"rst_progressbarap", "progresslabel"});
            this.getView().setEnable(Boolean.TRUE, new String[] {"refresh"});
            this.getPageCache().put("isFist", "0");
            this.getView().showErrorNotification(ResManager.loadKDString("界面处理异常，请联系管理员！",
                "ReconciliactionAssistResultFormPlugin_3", "fi-ai-formplugin"));
        }
    }

    private void printFrmLog() {
        // Downloads the analyze log stored for the current task and then removes it. Without a
        // task id the fixed key frmLoggertaskId is used, the same key closedCallBack builds.
        // Because the entry is removed, each log is downloaded at most once.
        IAppCache cache = AppCache.get("frm");
        String taskId = this.getPageCache().get("id") == null ? "taskId" : this.getPageCache().get("id");
        String frmLoggerCacheKey = "frmLogger" + taskId;
        String frmLogMsg = cache.get(frmLoggerCacheKey, String.class);
        if (frmLogMsg != null) {
            cache.remove(frmLoggerCacheKey);
            FrmCommonUtil.downloadLog(this.getView(), "analyze.log", frmLogMsg);
        }

    }

    @Override
    public void cellClick(CellClickEvent evt) {
        // Opens the difference detail form for a clicked status, debit-difference or
        // credit-difference cell. The click is refused when the plan changed after the run, when
        // the clicked difference is empty, when status is clicked on a row with neither debit nor
        // credit difference, when status is empty or "1", or when the plan entry has detail view
        // off. Otherwise a Detail-type model with the row's rules, accounts, assists, currency and
        // plan entry is passed to frm_rec_detail.
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if ("entryentity".equals(entryGrid.getEntryKey())) {

            IDataModel model = this.getModel();
            IFormView view = this.getView();
            // 非必须交互点，不处理
            if (!CLICK_CELLS.contains(evt.getFieldKey())) {
                return;
            }
            // 对账方案、取数规则、通用设置被修改
            if (isPlanModified()) {
                return;
            }

            int rowIndex = model.getEntryCurrentRowIndex("entryentity");
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            String glassgrps = rowEntity.getString("glassgrps");
            // 判断是否有借方差异，没有则不下钻
            String debitDiff = String.valueOf(model.getValue(DEBIT_DIFF, rowIndex));
            // Same emptiness test as in detailExport: blank, "null", "0E-10", or any value that
            // parses to zero.
            boolean debitDiffEmptyFlag = StringUtils.isBlank(debitDiff) || "0E-10".equals(debitDiff) || "null".equals(debitDiff)
                || Double.parseDouble(debitDiff) == 0D;
            if (DEBIT_DIFF.equals(evt.getFieldKey())) {
                if (debitDiffEmptyFlag) {
                    return;
                }
            }
            // 判断是否有贷方差异，没有则不下钻
            String creditDiff = String.valueOf(model.getValue(CREDIT_DIFF, rowIndex));
            boolean creditDiffEmptyFlag = StringUtils.isBlank(creditDiff) || "0E-10".equals(creditDiff)
                || "null".equals(creditDiff) || Double.parseDouble(creditDiff) == 0D;
            if (CREDIT_DIFF.equals(evt.getFieldKey())) {
                if (creditDiffEmptyFlag) {
                    return;
                }
            }
            // 借方、贷方均无差异时，点击对账结果列不下钻
            if (STATUS.equals(evt.getFieldKey()) && debitDiffEmptyFlag && creditDiffEmptyFlag) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("余额差异不支持联查明细表。",
                        "ReconciliactionAssistResultFormPlugin_23", "fi-frm-formplugin"));
                return;
            }
            // 对账结果列无值时，不下钻
            Object objStatus = model.getValue(STATUS, rowIndex);
            if (STATUS.equals(evt.getFieldKey()) && objStatus == null) {
                return;
            }
            // 对账结果列为1时，不下钻
            if (STATUS.equals(evt.getFieldKey()) && "1".equals(objStatus.toString())) {
                return;
            }
            // 校验明细可见参数
            Long recPlanId = ((DynamicObject)this.getModel().getValue("execplan")).getLong("id");
            Long plandetailid = (Long)model.getValue("plandetailid", rowIndex);
            BizReconPlanModel planModel = ReconModelCacheHelper.getPlanModel(String.valueOf(recPlanId));
            // The plan model comes from the plan cache. A plan entry that is not found does not
            // block the drill-down; only a found entry with view detail switched off does.
            Optional<BizReconPlanDetailModel> first =
                planModel.getDetail().stream().filter(m -> m.getId().equals(plandetailid)).findFirst();
            if (first.isPresent() && !first.get().isViewDetail()) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("对账方案分录行未开启联查明细参数。",
                        "ReconciliactionAssistResultFormPlugin_22", "fi-frm-formplugin"));
                return;
            }

            String param = view.getFormShowParameter().getCustomParam("model");
            ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
            paramModel.setDataType(DataTypeEnum.Detail);
            // 设置辅助类型
            Object assistType = model.getValue("assisttype", rowIndex);
            if (assistType != null) {
                paramModel.setAssistTypeEnum(AssistTypeEnum.getEnum(Integer.parseInt(String.valueOf(assistType))));
            }
            // 判断是否存在未完成的同类任务
            DynamicObjectCollection existTasks = TaskDao.getExistTasks(paramModel);
            // The duplicate-task check runs with the Detail data type and the assist type already
            // set on the model.
            if (existTasks != null && existTasks.size() > 0) {
                ShowConfirmUtil.showTaskConfirm(this.getView(), this.getPageCache(), existTasks);
            } else {
                Object objRule = model.getValue("ruleid", rowIndex);
                if (objRule != null) {
                    paramModel.setRuleIds(objRule.toString());
                }

                Object objAcct = model.getValue("account", rowIndex);
                if (objAcct != null) {
                    DynamicObjectCollection dyAccts = (DynamicObjectCollection)objAcct;
                    Set<Long> acctIds = new HashSet<>(dyAccts.size());
                    dyAccts.forEach(p -> acctIds.add(((DynamicObject)p.get("fbasedataid")).getLong("id")));
                    paramModel.setAccountIds(acctIds);
                }

                FormShowParameter parame = new FormShowParameter();
                parame.setFormId("frm_rec_detail");
                parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parame.getOpenStyle().setTargetKey("_submaintab_");
                parame.setStatus(OperationStatus.VIEW);

                Object assist = model.getValue("assist", rowIndex);
                paramModel.setAssist(assist == null ? "" : assist.toString());
                paramModel.setAssistStr(model.getValue("assist_gl", rowIndex) + "");

                String bizAssist = (String)model.getValue("bizassist", rowIndex);
                paramModel.setBizAssistTable(bizAssist == null ? "" : bizAssist);
                paramModel.setBizAssistStr(model.getValue("assit_app", rowIndex) + "");

                // When the header has no account table, the header's app, account table and period
                // are filled from the launch model and the account book so the reads below have
                // values. An empty row currency gets a default id.
                boolean isUnittest = model.getValue("accounttable") == null;
                if (isUnittest) {
                    ReconciliationParamModel showParamModel =
                        SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
                    String appId = showParamModel.getAppIds().toArray(new String[0])[0];
                    Long orgId = showParamModel.getOrgIds().toArray(new Long[0])[0];
                    Long bookTypeId = showParamModel.getBookTypeId();
                    Long periodId = showParamModel.getPeriodId();

                    QFilter orgFilter = new QFilter("org", "=", orgId);
                    QFilter bookTypeFilter = new QFilter("bookstype", "=", bookTypeId);
                    DynamicObject bookType =
                        QueryServiceHelper.queryOne("gl_accountbook", "accounttable.id,basecurrency.id,startperiod.id",
                            new QFilter[] {orgFilter, bookTypeFilter});
                    // 业务系统
                    this.getModel().setValue("bizapp", appId);
                    // 会计制单科目表
                    this.getModel().setValue("accounttable", bookType.get("accounttable.id"));

                    // 期间
                    this.getModel().setValue("period", periodId);

                    DynamicObject currency = (DynamicObject)model.getValue("currency", rowIndex);
                    if (currency == null) {
                        // 设置默认值
                        model.setValue("currency", 1L, rowIndex);
                    }

                }

                // The clicked column selects the detail that is shown: all differences for status,
                // or only the debit or credit side.
                switch (evt.getFieldKey()) {
                    case STATUS:
                        paramModel.setDetailTypeEnum(DetailTypeEnum.STATUS);
                        break;
                    case DEBIT_DIFF:
                        paramModel.setDetailTypeEnum(DetailTypeEnum.DEBIT_DIFF);
                        break;
                    case CREDIT_DIFF:
                        paramModel.setDetailTypeEnum(DetailTypeEnum.CREDIT_DIFF);
                        break;
                    default:
                        break;
                }

                DynamicObject currency = (DynamicObject)model.getValue("currency", rowIndex);
                paramModel.setCurrency(currency == null ? 0L : currency.getLong("id"));

                Long acctTableId = ((DynamicObject)model.getValue("accounttable")).getLong("id");
                paramModel.setAccountTable(acctTableId);
                paramModel.setPlanDetailId(Long.parseLong(model.getValue("plandetailid", rowIndex) + ""));
                paramModel.setBizOrgIds(getBizOrgIdsFromCache());

                parame.setCustomParam("model", SerializationUtils.toJsonString(paramModel));

                // Tab tips: the business side shows the app name followed by the period name; the
                // GL side shows the localized GL label with the period name.
                String periodName = ((DynamicObject)model.getValue("period")).getString("name");
                parame.setCustomParam("ai_gldata3_bizrst_tip",
                    String.format("%s%s", ((DynamicObject)model.getValue("bizapp")).get("name"), periodName));
                parame.setCustomParam("ai_gldata3_glrst_tip", String
                    .format(ResManager.loadKDString("总账%s", "ReconciliactionAssistResultFormPlugin_9", "fi-ai-formplugin"),
                        periodName));
                parame.setCustomParam("planmodelid",
                    ((DynamicObject)this.getModel().getValue("execplan")).getLong("id"));
                // 明细可见辅助组
                parame.setCustomParam("glassgrps", glassgrps);
                view.showForm(parame);
            }
            // Repaints the grid after any handled click, which also shows the currency default
            // written above in the case without a header.
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 若对账方案被修改，则提示重新对账再进行差异明细表
     */
    private boolean isPlanModified() {
        // Asks ReconModelCacheHelper whether the plan behind this result changed after the run.
        // When it did, an error notice asks for a new run and the caller stops.
        long planId = ((DynamicObject)this.getModel().getValue("execplan")).getLong("id");
        boolean isPlanModified = ReconModelCacheHelper.isPlanModified(planId);
        if (isPlanModified) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("对账方案、取数规则、通用设置被修改，请重新对账再进入对账差异明细表。",
                    "ReconciliactionAssistResultFormPlugin_17", "fi-frm-formplugin"));
            return true;
        }
        return false;
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {}

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles only the stopTask confirm: the existing task ids kept in the page cache are
        // handed to ShowConfirmUtil together with the user's answer.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("stopTask".equals(callBackId)) {
            ShowConfirmUtil.taskConfirm(messageBoxClosedEvent, this.getPageCache().get("existTaskIds"), this.getView());
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Clicking the business assist text of an account-type row opens a read-only view of the
        // plan entry's assist filter. Rows of other assist types open nothing, and so do entries
        // without a filter tag.
        String fieldName = evt.getFieldName();
        if ("assit_app".equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);

            long planId = ((DynamicObject)this.getModel().getValue("execplan")).getLong("id");
            long ruleId = ((DynamicObject)this.getModel().getValue("datarule")).getLong("id");
            long plandetailId = rowEntity.getLong("plandetailid");
            int assisttype = rowEntity.getInt("assisttype");

            if (AssistTypeEnum.Acct.getValue() == assisttype) {
                DynamicObject reconPlan = BusinessDataServiceHelper.loadSingleFromCache(planId, "frm_reconciliation_scheme");
                DynamicObjectCollection fieldMapEntry = reconPlan.getDynamicObjectCollection("fieldmapentry");
                // Assist field definitions come from the plan's field mapping and are passed to
                // the filter form Base64-serialized.
                List<DSField> dynFields = AssistFieldUtil.getSchemeAssistFromDataRule(fieldMapEntry);

                DynamicObjectCollection tab1Entry = reconPlan.getDynamicObjectCollection("modularentryentity");
                for (DynamicObject entryRow : tab1Entry) {
                    // The plan entry is matched by primary key against the row's plan entry id.
                    if (entryRow.getPkValue().equals(plandetailId)) {
                        String assistfilter = entryRow.getString("assistfilterinfo_tag");
                        if (!StringUtils.isEmpty(assistfilter)) {
                            FormShowParameter showParameter = new FormShowParameter();
                            showParameter.setFormId("frm_bizassist_filter");
                            showParameter.getCustomParams().put("assists", SerializationUtils.serializeToBase64(dynFields));
                            showParameter.getCustomParams().put("assistfilter", assistfilter);
                            showParameter.getOpenStyle().setShowType(ShowType.Modal);
                            showParameter.setStatus(OperationStatus.VIEW);
                            this.getView().showForm(showParameter);
                        }
                    }
                }
            }
        }
    }

    private boolean fillHeaderField(TaskInfo taskInfo) {
        // Fills the header from the running task once per run and reports whether the header is
        // ready. It sets plan and task, appends the plan number and name to the description,
        // copies the data rule, amount type, balance basis and GL app, shows the amount columns
        // for that type and hides the assist type column. fillHeadFlag then makes later calls
        // return true at once.
        String fillHeadFlag = this.getPageCache().get("fillHeadFlag");
        if ("true".equalsIgnoreCase(fillHeadFlag)) {
            return true;
        }
        if (taskInfo.getPlanId() == null) {
            return false;
        }
        this.getModel().setValue("execplan", taskInfo.getPlanId());
        this.getModel().setValue("recontask", taskInfo.getId());
        DynamicObject plan = (DynamicObject)this.getModel().getValue("execplan");
        if (plan == null) {
            return false;
        }
        // 描述
        Object desc = this.getModel().getValue("desc");
        if (desc != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(desc);

            StringBuilder sbTemp = new StringBuilder();
            sbTemp.append(';').append(' ')
                .append(ResManager.loadKDString("对账方案", "ReconciliactionAssistResultFormPlugin_2", "fi-ai-formplugin"))
                .append(':').append(plan.get("number")).append(' ').append(plan.get("name"));
            // The indexOf check stops the plan suffix from being appended twice; a description
            // that already ends with "; <label>:P01 Main" is left as it is.
            if (sb.indexOf(sbTemp.toString()) == -1) {
                sb.append(sbTemp);
                this.getModel().setValue("desc", sb.toString());
            }
        }

        this.getModel().setValue("datarule", taskInfo.getDataRuleId());

        int amtType = plan.getInt("reconamounttype");
        this.getModel().setValue("reconamounttype", amtType);
        // 对账余额基础
        this.getModel().setValue("balancebasis", plan.get("balancebasis"));

        this.getModel().setValue("glapp", taskInfo.getGlAppCfgId());

        showAmountColumn(amtType);

        this.getView().setVisible(false, new String[] {"assisttype"});

        this.getPageCache().put("fillHeadFlag", "true");

        return true;
    }

    private Set<Long> getBizOrgIdsFromCache() {
        // Returns the run's business organization ids. They are read from the task cache the first
        // time and then kept as JSON in the page cache. Throws a KDBizException when the task
        // cache has expired, so drill-down, export and rule view stop with a message.
        String bizOrgIdCache = this.getPageCache().get("bizorgids");
        Set<Long> bizOrgIds;
        if (StringUtils.isEmpty(bizOrgIdCache)) {
            String taskId = this.getPageCache().get("id");
            String batchNo = this.getPageCache().get("batchno");
            String cacheTaskStr = AppCacheHelper.getTaskCache(batchNo, taskId);
            if (StringUtils.isEmpty(cacheTaskStr)) {
                throw new KDBizException(ResManager.loadKDString("当期页面数据缓存已过期，请重新发起对账。",
                    "ReconciliactionAssistResultFormPlugin_18", "fi-ai-formplugin"));
            }
            TaskInfo cacheTaskInfo = SerializationUtils.deSerializeFromBase64(cacheTaskStr);
            bizOrgIds = cacheTaskInfo.getBizOrgIds();
            this.getPageCache().put("bizorgids", SerializationUtils.toJsonString(bizOrgIds));
        } else {
            // The JSON round trip does not keep the Long type, so each id is re-parsed from its
            // text: [101, 202] becomes {101L, 202L}.
            Set<Object> ids = SerializationUtils.fromJsonString(bizOrgIdCache, Set.class);
            bizOrgIds = ids.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toSet());
        }
        return bizOrgIds;
    }

    private void showAmountColumn(int reconAmtType) {
        // Chooses the visible amount groups by the plan's amount type for normal runs. An unknown
        // type shows opening, debit, credit and closing, the same as DEBIT_CREDIT_CLOSE.
        // Opening-balance runs keep the init columns set by beforeAsynExecute and only hide the
        // balance basis column.
        String param = this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
        if (!paramModel.isInit()) {
            // 控制余额列显示：期初金额、借方发生额、贷方发生额、期末金额
            ReconAmountTypeEnum amountType = ReconAmountTypeEnum.getEnum(reconAmtType);
            if (amountType == null) {
                setAmountVisible(Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
            } else {
                switch (amountType) {
                    case DEBIT:
                        setAmountVisible(Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
                        break;
                    case CREDIT:
                        setAmountVisible(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE);
                        break;
                    case DEBIT_CREDIT:
                        setAmountVisible(Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE);
                        break;
                    case DEBIT_CREDIT_CLOSE:
                        setAmountVisible(Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
                        break;
                    default:
                        break;
                }
            }
        } else {
            this.getView().setVisible(false, new String[] {"detailbalcbasis"});
        }
    }

    private void setAmountVisible(boolean init, boolean opening, boolean debit, boolean credit, boolean close) {
        // Each flag shows or hides one group header together with its app, GL and difference
        // columns.
        this.getView().setVisible(init, new String[] {"initgroup", "init_app", "init_gl", "init_diff"});
        this.getView().setVisible(opening,
            new String[] {"openinggroup", "openingbalance_app", "openingbalance_gl", "openingbalance_diff"});
        this.getView().setVisible(debit, new String[] {"debitgroup", "debitamount_app", "debitamount_gl", "debitamount_diff"});
        this.getView().setVisible(credit, new String[] {"creditgroup", "creditamount_app", "creditamount_gl", "creditamount_diff"});
        this.getView().setVisible(close, new String[] {"closegroup", "closingbalance_app", "closingbalance_gl", "closingbalance_diff"});
    }

    /**
     * 查看原始数据
     */
    private void viewOriginal() {
        // Shows the first selected row as JSON in a message box; nothing happens without a
        // selection.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            return;
        }
        DynamicObject[] selectRows = this.getModel().getEntryEntity("entryentity", rows[0], rows[0] + 1);
        this.getView().showMessage(SerializationUtils.toJsonString(selectRows[0]));
    }

    /**
     * 查看规则
     */
    private void viewRule() {
        // 只能单行处理
        EntryGrid entryGrid = this.getControl("entryentity");
        // Opens the data rule bill in view mode with the selected row's context: app, assist type,
        // plan and plan entry, and an account list of "number,name;" items. It also passes the
        // rules matched by the task and by the row, the assist JSON, the plan entry's amount type
        // ids, and a parameter model with currency, period and business organizations. Exactly one
        // row must be selected.
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 1) {
            Long ruleId = ((DynamicObject)this.getModel().getValue("datarule")).getLong("id");
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("frm_recdatarule");
            parameter.setPkId(ruleId);
            parameter.getOpenStyle().setShowType(FIMetaDataUtil.getShowType("frm_recdatarule"));
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            DynamicObject app = (DynamicObject)this.getModel().getValue("bizapp");
            parameter.getCustomParams().put("bizApp", app.getString("id"));
            DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", rows[0]);
            int assistType = entry.getInt("assistType");
            AssistTypeEnum assistTypeEnum = AssistTypeEnum.getEnum(assistType);

            parameter.getCustomParams().put("assistType", assistType);
            long planDetailId = entry.getLong("planDetailId");
            parameter.getCustomParams().put("planDetailId", planDetailId);
            parameter.getCustomParams().put("planId", this.getModel().getValue("execplan_id"));
            DynamicObjectCollection accts = (DynamicObjectCollection)entry.get("account");
            StringBuilder sb = new StringBuilder();
            for (DynamicObject acct : accts) {
                DynamicObject account = (DynamicObject)acct.get("fbasedataid");
                sb.append(account.getString("number"));
                sb.append(",");
                sb.append(account.getString("name"));
                sb.append(";");
            }
            parameter.getCustomParams().put("account", sb.toString());
            String taskId = this.getPageCache().get("id");
            // Matched query rules are the rule entries recorded on the task for this plan entry;
            // the task id is the one asynQuery put in the page cache.
            DynamicObjectCollection matchRules = QueryServiceHelper.query("frm_task",
                "planentry.ruleentry.ruleentryid,planentry.ruleentry.count",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(taskId)),
                    new QFilter("planentry.plandetailid", "=", Long.valueOf(planDetailId))});
            Set<Long> matchQueryRules = matchRules.stream().map(d -> d.getLong("planentry.ruleentry.ruleentryid"))
                .collect(Collectors.toSet());
            String ruleids = entry.getString("ruleid");
            // The row's rules arrive as a comma list: "5,7" gives {5, 7}. An empty value gives an
            // empty set.
            Set<Long> matchDataRules = StringUtils.isEmpty(ruleids) ? Collections.emptySet()
                : Arrays.stream(ruleids.split(",")).map(Long::parseLong).collect(Collectors.toSet());
            parameter.getCustomParams().put("matchQueryRules", matchQueryRules);
            parameter.getCustomParams().put("matchDataRules", matchDataRules);

            parameter.getCustomParams().put("bizassist", entry.getString("bizassist"));
            parameter.getCustomParams().put("assist", entry.getString("assist"));

            String entityTableName = "";
            // The amount type table depends on the row's assist type; Acct, Asstact and Assist
            // rows read different tables.
            if (assistTypeEnum != null) {
                switch (assistTypeEnum) {
                    case Acct:
                        entityTableName = "t_ai_recon_scheme_amtype";
                        break;
                    case Asstact:
                        entityTableName = "t_ai_recon_scheme_amtype1";
                        break;
                    case Assist:
                        entityTableName = "t_ai_recon_scheme_amtype2";
                        break;
                    default:
                        break;
                }
            }
            Set<Long> amountTypeIds = new HashSet<>(6);
            // Reads the amount type ids linked to this plan entry (fentryid) through the ai
            // database route; try-with-resources closes the data set after the loop.
            String sql = "SELECT fbasedataid FROM " + entityTableName + " WHERE fentryid = " + planDetailId;
            try (DataSet ds = DB.queryDataSet("ALGO_KEY", DBRoute.of("ai"), sql)) {
                for (Row row : ds) {
                    amountTypeIds.add(row.getLong("fbasedataid"));
                }
            }
            parameter.getCustomParams().put("amountTypeIds", SerializationUtils.toJsonString(amountTypeIds));

            String param = this.getView().getFormShowParameter().getCustomParam("model");
            ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency", rows[0]);
            paramModel.setCurrency(currency == null ? 0L : currency.getLong("id"));
            // When the launch model has no period, the period field value of the page is used
            // instead.
            if (paramModel.getPeriodId() == null || paramModel.getPeriodId().longValue() == 0) {
                Long periodId = ((DynamicObject)this.getModel().getValue("period", rows[0])).getLong("id");
                paramModel.setPeriodId(periodId);
            }
            paramModel.setBizOrgIds(getBizOrgIdsFromCache());
            parameter.getCustomParams().put("model", SerializationUtils.toJsonString(paramModel));

            parameter.getCustomParams().put("summary", Boolean.TRUE);
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        } else {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选中一条数据行进行查看规则。",
                    "ReconciliactionAssistResultFormPlugin_0", "fi-frm-formplugin"));
        }
    }

    private void snapshot() {

    }

    private void dimConfig() {

        ListShowParameter showParameter = new ListShowParameter();
        // Opens the dimension configuration list in a new main tab.
        showParameter.setBillFormId("frm_rec_dimconfig");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        this.getView().showForm(showParameter);
    }

    /**
     * 按模板导出
     */
    private void export() {

        // 取选中行，未选中时取全部行
        EntryGrid entryGrid = this.getControl("entryentity");
        // Exports the selected rows, or all rows when none is selected, using a column set that
        // depends on the run: init columns for opening-balance runs, otherwise the set that
        // matches the header's amount type.
        int[] rows = entryGrid.getSelectRows();

        DynamicObjectCollection exportCols = null;
        IDataModel model = this.getModel();
        if (rows != null && rows.length > 0) {
            exportCols = new DynamicObjectCollection();
            for (int i = 0; i < rows.length; i++) {
                exportCols.add(model.getEntryRowEntity("entryentity", rows[i]));
            }
        } else {
            exportCols = this.getModel().getEntryEntity("entryentity");
            if (exportCols.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("暂无数据可以引出。",
                    "ReconciliactionAssistResultFormPlugin_10", "fi-frm-formplugin"));
                return;
            }
        }
        IFormView view = this.getView();

        ExportUtil export = new ExportUtil();
        List<String> fieldList = new ArrayList<>(22);
        String param = this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
        Long recPlanId = ((DynamicObject)this.getModel().getValue("execplan")).getLong("id");
        BizReconPlanModel planModel = ReconModelCacheHelper.getPlanModel(recPlanId.toString());
        BalanceBasisEnum headBalanceBasis = planModel.getBalanceBasis();
        // The balance basis column is exported only when at least one plan entry's basis differs
        // from the plan header's basis.
        boolean hideBalanceBasis = true;
        if (planModel.getDetail().size() > 0) {
            for (BizReconPlanDetailModel detailModel : planModel.getDetail()) {
                BalanceBasisEnum balanceBasis = detailModel.getBalanceBasis();
                if (headBalanceBasis != balanceBasis) {
                    hideBalanceBasis = false;
                }
            }
        }
        // 期初对账
        if (paramModel.isInit()) {
            fieldList.addAll(Arrays.asList(initExportFields));
        } else {
            Object reconAmountType = this.getModel().getValue("reconamounttype");
            // reconamounttype was set from the plan by fillHeaderField.
            ReconAmountTypeEnum reconAmountTypeEnum = ReconAmountTypeEnum.getEnum(Integer.parseInt(reconAmountType.toString()));
            switch (reconAmountTypeEnum) {
                case DEBIT:
                    fieldList.addAll(Arrays.asList(EXPORT_FIELDS_DEBIT));
                    break;
                case CREDIT:
                    fieldList.addAll(Arrays.asList(EXPORT_FIELDS_CREDIT));
                    break;
                case DEBIT_CREDIT:
                    fieldList.addAll(Arrays.asList(EXPORT_FIELDS_DEBIT_CREDIT));
                    break;
                case DEBIT_CREDIT_CLOSE:
                    fieldList.addAll(Arrays.asList(exportFields));
                    break;
                default:
                    break;
            }
            if (!hideBalanceBasis) {
                // Inserted right after status, giving status, detailbalcbasis, accountnumber, and
                // so on.
                fieldList.add(1, "detailbalcbasis");
            }
        }

        // ExportUtil writes the rows under the summary title and returns a URL, which is then
        // opened in the view.
        String url = export.export(exportCols, fieldList,
            ResManager.loadKDString("对账汇总表", "ReconciliactionAssistResultFormPlugin_1", "fi-ai-formplugin"));
        export.openUrl(url, view);

        this.getView().showSuccessNotification(ResManager.loadKDString("引出成功。",
            "ReconciliactionAssistResultFormPlugin_19", "fi-frm-formplugin"));

    }

    private void asynQuery(String param) {
        // Creates and publishes a reconciliation task for the header org and app. TaskDao.addNew
        // receives a supplier that wraps the model in a ReconciliationPublish message. The new
        // task's batchno and id go into the page cache, where onProgress, printFrmLog, viewRule
        // and getBizOrgIdsFromCache find them.
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
        // UnitTest Flag
        paramModel.setUnitTest(isUnitTest());

        String pageCacheEnableAlgox = this.getView().getPageCache().get(PAGE_CACHE_ENABLE_ALGOX);
        // "1" turns algox on, any other non-empty value turns it off, and an absent flag leaves
        // the model's own setting unchanged.
        if ("1".equals(pageCacheEnableAlgox)) {
            paramModel.setEnableAlgox(Boolean.TRUE);
        } else if (StringUtils.isNotEmpty(pageCacheEnableAlgox)) {
            paramModel.setEnableAlgox(Boolean.FALSE);
        }

        // 执行对账
        DynamicObject app = (DynamicObject)this.getModel().getValue("bizapp");
        // org and bizapp must already be set in the header, which beforeAsynExecute does when the
        // page opens.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        long orgId = (long)org.getPkValue();
        String appId = (String)app.getPkValue();
        DynamicObject task = TaskDao.buildTask(orgId, appId, paramModel);
        TaskDao.addNew(task, () -> {
            ReconciliationPublish publish = new ReconciliationPublish();
            publish.setParamModel(paramModel);
            return publish;
        });
        this.getPageCache().put("batchno", task.getString("batchno"));
        this.getPageCache().put("id", task.getString("id"));
    }

    private boolean isUnitTest() {
        // Treats the call as a unit test when the outermost stack frame (the last element) starts
        // with kd.bos.unittest.
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        String rootTrace = stackTraces[stackTraces.length - 1].toString();
        return rootTrace.indexOf("kd.bos.unittest") == 0;
    }

    /**
     * 缓存对账参数并初始化表头字段
     */
    private void beforeAsynExecute() {
        // 对账中，查询按钮不可用
        this.getView().setEnable(Boolean.FALSE, new String[] {"refresh"});

        String param = this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
        // Summary runs use NotDetail; refresh and the first polled run both read this cached copy
        // rather than the custom param.
        paramModel.setDataType(DataTypeEnum.NotDetail);
        this.getPageCache().put("model", SerializationUtils.toJsonString(paramModel));
        if (paramModel.isInit()) {
            // For opening-balance runs only the init amount group is shown.
            setAmountVisible(Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
        }

        // Only the first app and the first organization of the model are used for the header.
        String appId = paramModel.getAppIds().toArray(new String[0])[0];
        Long orgId = paramModel.getOrgIds().toArray(new Long[0])[0];
        Long bookTypeId = paramModel.getBookTypeId();
        Long periodId = paramModel.getPeriodId();

        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("bookstype", "=", bookTypeId);
        // The account book for that organization and book type supplies the account table, base
        // currency and start period.
        DynamicObject bookType = QueryServiceHelper.queryOne("gl_accountbook", "accounttable.id,basecurrency.id,startperiod.id",
            new QFilter[] {orgFilter, bookTypeFilter});
        // 业务系统
        this.getModel().setValue("bizapp", appId);
        // 财务组织
        this.getModel().setValue("org", orgId);
        // 会计制单科目表
        this.getModel().setValue("accounttable", bookType.get("accounttable.id"));
        // 账簿类型
        this.getModel().setValue("booktype", bookTypeId);
        // The title pattern inserts the org number first and then the app name, for example
        // summary-O01-AppA.
        String title = String.format(
            ResManager.loadKDString("对账汇总表-%1$s-%2$s", "ReconciliactionAssistResultFormPlugin_13", "fi-frm-formplugin"),
            ((DynamicObject)this.getModel().getValue("org")).getString("number"),
            ((DynamicObject)this.getModel().getValue("bizapp")).getString("name"));
        this.getView().setFormTitle(new LocaleString(title));
        // For opening-balance runs not started through the API, the header period is the book's
        // start period instead of the requested period.
        if (!paramModel.isApi() && paramModel.isInit()) {
            periodId = bookType.getLong("startperiod.id");
        }
        // 期间
        this.getModel().setValue("period", periodId);

        // 本位币
        this.getModel().setValue("basecurrency", bookType.get("basecurrency.id"));

    }

    /**
     * 加载对账结果数据
     */
    public void fillEntry(String taskId) {
        // Loads all cached result data sets of the task into the grid in one batch. Rows are
        // gathered first, then the names of every assist value they reference are queried in bulk,
        // and each row is written through a TableValueSetter with assist display texts and the
        // JSON used for drill-down.
        Map<String, String> cacheIdMap = AppCacheHelper.getAll(taskId);
        if (cacheIdMap == null || cacheIdMap.size() == 0) {
            return;
        }

        Map<Long, RowMeta> detailRowMetaMap = new HashMap<>();
        List<Row> resultList = new ArrayList<>(1000);

        for (String cacheId : cacheIdMap.values()) {
            // 跳过已加载过的缓存
            String usedcacheid = this.getPageCache().get("usedcacheid");
            // usedcacheid is a comma-joined list of the cache ids already loaded on this page,
            // checked with String.contains, so a repeated call for the same task skips them.
            if (usedcacheid != null && usedcacheid.contains(cacheId)) {
                continue;
            }
            this.getPageCache().put("usedcacheid", usedcacheid + "," + cacheId);

            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            List<Row> cachedRows = cacheDataSet.getList(0, cacheDataSet.getRowCount());
            if (cachedRows != null && cachedRows.size() > 0) {
                resultList.addAll(cachedRows);
                // The row meta is stored under the plandetailid of the data set's first row, and
                // later gives the field list of every row with that plandetailid.
                detailRowMetaMap.put(cachedRows.get(0).getLong("plandetailid"), cacheDataSet.getRowMeta());
            }
        }

        if (resultList.size() == 0) {
            return;
        }
        Long recPlanId = ((DynamicObject)this.getModel().getValue("execplan")).getLong("id");
        BizReconPlanModel planModel = ReconModelCacheHelper.getPlanModel(String.valueOf(recPlanId));
        // 数据层过滤配置项
        Map<Long, Map<String, Set<Long>>> originPlanEntryFilter = queryReconSchemeEntryFilterCfg(recPlanId);
        String param = this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
        BalanceBasisEnum headBalanceBasis = planModel.getBalanceBasis();
        // The balance basis column is shown only for non-init runs whose entries mix balance bases
        // and whose plan reconciles debit, credit and closing amounts.
        boolean hideBalanceBasis = true;
        Map<Long, BizReconPlanDetailModel> detailInfoMap = new HashMap<>(planModel.getDetail().size());
        if (planModel.getDetail().size() > 0) {
            for (BizReconPlanDetailModel detailModel : planModel.getDetail()) {
                detailInfoMap.put(detailModel.getId(), detailModel);
                BalanceBasisEnum balanceBasis = detailModel.getBalanceBasis();
                if (headBalanceBasis != balanceBasis) {
                    hideBalanceBasis = false;
                }
            }
        }
        // 期初对账
        if (paramModel.isInit()) {
            hideBalanceBasis = true;
        }

        this.getView().setVisible((!hideBalanceBasis) && planModel.getReconAmountType() == ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE,
            new String[] {"detailbalcbasis"});

        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        long orgId = org.getLong("id");

        // 基础资料查询
        Map<String, Set<Long>> needQueryBasedata = new HashMap<>(10);

        // First pass: for each row, collect every assist value id under its dimension key, so the
        // names can be fetched in one query per key.
        resultList.forEach(row -> {
            Long plandetailid = row.getLong("plandetailid");
            BizReconPlanDetailModel detailModel = detailInfoMap.get(plandetailid);

            // planDetailAssist is called with the organization before the plan entry's index maps
            // are read below.
            ReconciliationUtil.planDetailAssist(detailModel, orgId);
            int assistType = row.getInteger("assisttype");
            // 收集非科目明细行的对账维度ID
            if (AssistTypeEnum.Acct.getValue() != assistType) {
                // GL index values are zero-based: index 0 reads assist1_gl and app_show_assist1.
                Map<String, Integer> glAssistIndexMap = detailModel.getGlAssistIndexMap();
                Map<String, Integer> bizAssistIndexMap = detailModel.getBizAssistIndexMap();
                Map<String, Map<String, Integer>> asstTypeMappingIndex = detailModel.getAsstTypeMappingIndex();
                for (Entry<String, Integer> glAssist : glAssistIndexMap.entrySet()) {
                    // 初始化总账维度分组
                    Set<Long> glValSet = needQueryBasedata.computeIfAbsent(glAssist.getKey(), v -> new HashSet<>());
                    long assistVal =
                        FrmRowUtil.getLongVal(row, "assist" + (glAssist.getValue() + 1) + "_gl", 0L);
                    if (assistVal != 0) {
                        glValSet.add(assistVal);
                    }
                    // 无业务辅助维度
                    Map<String, Integer> mappingBizAssistIndexMap = asstTypeMappingIndex.get(glAssist.getKey());
                    // Without a business mapping the app column holds one id of the same
                    // dimension, so it is added to the GL key's set.
                    if (mappingBizAssistIndexMap == null) {
                        Long val = row.getLong("app_show_assist" + (glAssist.getValue() + 1));
                        if (val != null && val != 0L) {
                            Set<Long> bizValSet = needQueryBasedata.computeIfAbsent(glAssist.getKey(), v -> new HashSet<>());
                            bizValSet.add(val);
                        }
                    } else {
                        String appValGroup = row.getString("app_show_assist" + (glAssist.getValue() + 1));
                        if (StringUtils.isEmpty(appValGroup)) {
                            for (Entry<String, Integer> bizAssist : bizAssistIndexMap.entrySet()) {
                                // 初始化业务维度分组
                                needQueryBasedata.computeIfAbsent(bizAssist.getKey(), v -> new HashSet<>());
                            }
                        } else {
                            // Mapped app values come as groups separated by ";" with values
                            // separated by ",", and each business dimension's 1-based index picks
                            // its value. Example: "11,22;33,44" with A at 1 and B at 2 adds 11 and
                            // 33 to A, and 22 and 44 to B.
                            String[] valGroups = appValGroup.split(";");
                            for (String valGroup : valGroups) {
                                String[] vals = valGroup.split(",");
                                for (Entry<String, Integer> bizAssist : bizAssistIndexMap.entrySet()) {
                                    Set<Long> bizValSet = needQueryBasedata.computeIfAbsent(bizAssist.getKey(), v -> new HashSet<>());
                                    try {
                                        long val = Long.parseLong(vals[bizAssist.getValue() - 1]);
                                        bizValSet.add(val);
                                    } catch (Exception e) {
                                        // 忽略无法解析的业务维度值
                                    }

                                }
                            }
                        }
                    }
                }
            } else {
                // Account-type rows have no assist values of their own. Their names come from the
                // plan entry's business filters, each one a serialized QFilter whose value is the
                // id set.
                List<Map<String, String>> bizFilterAssistMapList = detailModel.getBizFilterAssistMapList();
                for (Map<String, String> bizFilterAssistMap : bizFilterAssistMapList) {
                    for (Entry<String, String> entry : bizFilterAssistMap.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        Set<Long> vals = needQueryBasedata.computeIfAbsent(key, v -> new HashSet<>());
                        if (StringUtils.isNotEmpty(value)) {
                            QFilter idFilter = QFilter.fromSerializedString(value);
                            Set<Long> basedataIds = (Set<Long>)idFilter.getValue();
                            if (!CollectionUtils.isEmpty(basedataIds)) {
                                vals.addAll(basedataIds);
                            }
                        }
                    }
                }
            }
        });

        // 查询基础资料名称
        Map<String, Map<String, String>> baseDataName = ReconciliationUtil.getBaseDataName(needQueryBasedata);
        // Maps dimension keys to type names: base data entity names or assistant data group names.
        Map<String, String> baseDataTypeName = queryAssistEntityName(needQueryBasedata.keySet());
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        MulBasedataProp accountProp = (MulBasedataProp)model.getEntryEntity("entryentity").getDynamicObjectType()
            .getProperty("account");
        DynamicObjectType accountPropertyType = accountProp.getDynamicCollectionItemPropertyType();
        // Rows are created in init mode by one batchCreateNewEntryRow call, and endInit closes
        // that mode.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        int assistType = 0;
        for (int seq = 0; seq < resultList.size(); seq++) {
            boolean hasDealAssist = false;
            Row rowData = resultList.get(seq);
            Long plandetailid = rowData.getLong("plandetailid");
            BizReconPlanDetailModel detailModel = detailInfoMap.get(plandetailid);
            // The field list of each row comes from the meta of its plan entry's data set.
            String[] fieldNames = detailRowMetaMap.get(plandetailid).getFieldNames();
            vs.set("detailbalcbasis", String.valueOf(detailModel.getBalanceBasis().getValue()), seq);
            assistType = rowData.getInteger("assisttype");
            // 科目明细行组装辅助显示名称
            if (AssistTypeEnum.Acct.getValue() == assistType) {
                // Setting hasDealAssist keeps the generic assist assembly below from overwriting
                // the account-type text.
                hasDealAssist = true;
                String assistShowName = fillAcctRowAssistName(baseDataName, baseDataTypeName, detailModel, originPlanEntryFilter);
                vs.set("assit_app", assistShowName, seq);
            }

            // Field dispatch: rules feeds ruleid, plandetailid builds the account list, assisttype
            // is copied, the first other field containing "assist" triggers the assist assembly
            // once, and every other field is copied by name. The assisttype test must come first
            // because "assisttype" also contains "assist".
            for (String fldName : fieldNames) {
                if ("rules".equals(fldName)) {
                    vs.set("ruleid", rowData.getString("rules"), seq);
                } else if ("plandetailid".equals(fldName)) {
                    // Accounts come from the plan entry; when it names none, the row's
                    // comma-separated account ids are used instead.
                    Set<Long> acctIds = detailModel.getAccountIds();
                    DynamicObjectCollection accountCol = new DynamicObjectCollection();
                    if (acctIds != null && acctIds.size() > 0) {
                        for (Long acctId : acctIds) {
                            DynamicObject instance = (DynamicObject)accountPropertyType.createInstance();
                            instance.set("fbasedataid_id", acctId);
                            accountCol.add(instance);
                        }
                    } else {
                        // 方案未指定科目时，取结果行中的科目
                        String accountStr = rowData.getString("account");
                        if (StringUtils.isNotEmpty(accountStr)) {
                            String[] accounts = accountStr.split(",");
                            for (String account : accounts) {
                                DynamicObject instance = (DynamicObject)accountPropertyType.createInstance();
                                instance.set("fbasedataid_id", Long.parseLong(account));
                                accountCol.add(instance);
                            }
                        }
                    }

                    vs.set("account", accountCol, seq);

                    vs.set("plandetailid", plandetailid, seq);

                } else if (fldName.contains("assisttype")) {
                    vs.set(fldName, rowData.get(fldName), seq);
                } else if (fldName.contains("assist")) {

                    if (!hasDealAssist) {
                        hasDealAssist = true;

                        // Builds the GL and app display texts together with two JSON values:
                        // assist (GL key to id set) and bizassist (a header row of business keys
                        // followed by value rows).
                        StringBuilder glAssistName = new StringBuilder();
                        StringBuilder appAssistName = new StringBuilder();
                        Map<String, Integer> glAssistIndexMap = detailModel.getGlAssistIndexMap();
                        Map<String, Integer> bizAssistIndexMap = detailModel.getBizAssistIndexMap();
                        Map<String, Map<String, Integer>> asstTypeMappingIndex = detailModel.getAsstTypeMappingIndex();
                        List<Object[]> bizAssistGroup = new ArrayList<>();
                        Map<String, Set<Long>> assistMap = new HashMap<>(glAssistIndexMap.size());
                        for (Entry<String, Integer> glAssist : glAssistIndexMap.entrySet()) {
                            // 总账侧显示
                            String assistVal =
                                rowData.getString("assist" + (glAssist.getValue() + 1) + "_gl");
                            // 辅助值用于跳转. An empty or "null" value counts as 0, the id a run
                            // writes for a row without the assist.
                            assistMap.computeIfAbsent(glAssist.getKey(), p -> new HashSet<>())
                                .add(StringUtils.isEmpty(assistVal) || "null".equals(assistVal) ? 0L
                                    : Long.parseLong(assistVal));

                            // The GL text is "Type:Name;" for each dimension, with the name left
                            // blank for empty, "null" or 0 values. Example: two dimensions give
                            // "Customer:C01;Dept:" after the last ";" is cut.
                            glAssistName.append(baseDataTypeName.get(glAssist.getKey())).append(":");
                            if (StringUtils.isNotEmpty(assistVal) && !"null".equals(assistVal) && !"0".equals(assistVal)) {
                                String showName = baseDataName.get(glAssist.getKey()).get(assistVal);
                                if (StringUtils.isNotEmpty(showName)) {
                                    glAssistName.append(showName);
                                }
                            }
                            glAssistName.append(";");

                            String appValGroup =
                                rowData.getString("app_show_assist" + (glAssist.getValue() + 1));

                            Map<String, Integer> mappingBizAssistIndexMap = asstTypeMappingIndex.get(glAssist.getKey());
                            // Unmapped dimension: the app value is a single id. It is named like
                            // the GL side and written at the dimension's business index in every
                            // value row, and the first row is created if there is none.
                            if (mappingBizAssistIndexMap == null) {
                                appAssistName.append(baseDataTypeName.get(glAssist.getKey())).append(":");
                                if (StringUtils.isEmpty(appValGroup)) {
                                    appAssistName.append(";");
                                } else {
                                    String bizShowName = baseDataName.get(glAssist.getKey()).get(appValGroup);
                                    appAssistName.append((bizShowName == null ? "" : bizShowName)).append(";");
                                    Integer bizAssistSeq = bizAssistIndexMap.get(glAssist.getKey());
                                    if (bizAssistGroup.isEmpty()) {
                                        Object[] assistGroup = new Object[bizAssistIndexMap.size()];
                                        // Business indexes are 1-based, so index 2 fills array
                                        // slot 1.
                                        assistGroup[bizAssistSeq - 1] = appValGroup;
                                        bizAssistGroup.add(assistGroup);
                                    } else {
                                        for (Object[] assistGroup : bizAssistGroup) {
                                            assistGroup[bizAssistSeq - 1] = appValGroup;
                                        }
                                    }
                                }
                            } else {
                                // A mapped dimension without an app value lists every mapped
                                // business type with an empty value, for example
                                // "Project:,Task:,".
                                if (StringUtils.isEmpty(appValGroup)) {
                                    for (Entry<String, Integer> bizAssist : mappingBizAssistIndexMap.entrySet()) {
                                        appAssistName.append(baseDataTypeName.get(bizAssist.getKey())).append(":,");
                                    }
                                } else {
                                    String[] valGroups = appValGroup.split(";");
                                    // A new value row is appended for each group when there are
                                    // fewer rows than groups, or none at all. Otherwise each
                                    // group's non-null values are copied into every existing row.
                                    boolean needAppendNewRow =
                                        bizAssistGroup.size() < valGroups.length || bizAssistGroup.isEmpty();
                                    for (String valGroup : valGroups) {
                                        Object[] assistGroup = new Object[bizAssistIndexMap.size()];
                                        String[] vals = valGroup.split(",");
                                        for (Entry<String, Integer> bizAssist : mappingBizAssistIndexMap.entrySet()) {
                                            appAssistName.append(baseDataTypeName.get(bizAssist.getKey())).append(":");
                                            try {
                                                String val = vals[bizAssist.getValue() - 1];
                                                String bizShowName =
                                                    baseDataName.get(bizAssist.getKey()).get(val);
                                                appAssistName.append((bizShowName == null ? "" : bizShowName)).append(",");
                                                assistGroup[bizAssist.getValue() - 1] = val;
                                            } catch (Exception e) {
                                                logger.warn("业务维度值读取失败", e);
                                            }
                                        }

                                        if (needAppendNewRow) {
                                            bizAssistGroup.add(assistGroup);
                                        } else {
                                            for (Object[] existingAssistGroup : bizAssistGroup) {
                                                for (int i = 0; i < assistGroup.length; i++) {
                                                    Object copyVal = assistGroup[i];
                                                    if (copyVal != null) {
                                                        existingAssistGroup[i] = copyVal;
                                                    }
                                                }
                                            }
                                        }

                                        // When the text contains a comma, its last character is
                                        // swapped for ";", so groups read "A:x,B:y;A:z,B:w".
                                        if (appAssistName.lastIndexOf(",") > -1) {
                                            appAssistName.deleteCharAt(appAssistName.length() - 1);
                                            appAssistName.append(";");
                                        }

                                    }
                                }
                            }
                        }
                        // Trailing separators are trimmed in order: a comma first, then a
                        // semicolon.
                        if (appAssistName.toString().endsWith(",")) {
                            appAssistName.deleteCharAt(appAssistName.length() - 1);
                        }
                        if (appAssistName.toString().endsWith(";")) {
                            appAssistName.deleteCharAt(appAssistName.length() - 1);
                        }
                        if (glAssistName.lastIndexOf(";") > -1) {
                            glAssistName.deleteCharAt(glAssistName.length() - 1);
                        }

                        vs.set("assit_app", appAssistName.toString(), seq);
                        vs.set("assist_gl", glAssistName.toString(), seq);

                        // Header row: the business keys are placed by their 1-based index and
                        // inserted before the value rows, for example [["A","B"],["11","22"]].
                        Object[] bizAssistHead = new Object[bizAssistIndexMap.size()];
                        for (Entry<String, Integer> bizAssistIndex : bizAssistIndexMap.entrySet()) {
                            bizAssistHead[bizAssistIndex.getValue() - 1] = bizAssistIndex.getKey();
                        }
                        bizAssistGroup.add(0, bizAssistHead);
                        vs.set("bizassist", SerializationUtils.toJsonString(bizAssistGroup), seq);
                        vs.set("assist", SerializationUtils.toJsonString(assistMap), seq);
                    }

                } else {
                    vs.set(fldName, rowData.get(fldName), seq);
                }
            }
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();

        this.getView().updateView("entryentity");
    }

    /**
     * 科目明细组装辅助显示名称
     */
    private String fillAcctRowAssistName(Map<String, Map<String, String>> baseDataName, Map<String, String> baseDataTypeName,
        BizReconPlanDetailModel detailModel, Map<Long, Map<String, Set<Long>>> originPlanEntryFilter) {

        // 业务模型配置过滤项组装显示名
        StringBuilder appAssistName = new StringBuilder();
        // Builds the business assist text for account-type rows. With grouped filters the result
        // is the type names of the first filter map joined by "+". Otherwise it lists
        // "Type:name1,name2" for each dimension from the plan entry's original filter settings,
        // joined by ";".
        List<Map<String, String>> bizFilterAssistMapList = detailModel.getBizFilterAssistMapList();

        if (detailModel.isGroupAssistFilter()) {
            Map<String, String> assistFilterRow = bizFilterAssistMapList.get(0);
            for (Entry<String, String> entry : assistFilterRow.entrySet()) {
                String key = entry.getKey();
                // 辅助名称
                appAssistName.append(baseDataTypeName.get(key)).append("+");
            }
            // Drops the final "+".
            appAssistName.deleteCharAt(appAssistName.length() - 1);
        } else {

            if (bizFilterAssistMapList.size() > 0) {
                // 从原始过滤设置取值
                Map<String, Set<Long>> detailModelFilterCfg = originPlanEntryFilter.get(detailModel.getId());
                // Entries with an assist filter tag are left out of the filter config by
                // queryReconSchemeEntryFilterCfg, so they get empty text here.
                if (detailModelFilterCfg == null) {
                    return appAssistName.toString();
                }
                for (Entry<String, Set<Long>> entry : detailModelFilterCfg.entrySet()) {
                    String key = entry.getKey();
                    appAssistName.append(baseDataTypeName.get(key)).append(":");
                    Set<Long> basedataIds = entry.getValue();
                    Map<String, String> nameMap = baseDataName.get(key);
                    if (nameMap != null && basedataIds != null) {
                        for (Long basedataId : basedataIds) {
                            // Names are keyed by the text form of the id.
                            String name = nameMap.get(String.valueOf(basedataId));
                            if (StringUtils.isNotEmpty(name)) {
                                appAssistName.append(name).append(",");
                            }
                        }
                        if (appAssistName.toString().endsWith(",")) {
                            appAssistName.deleteCharAt(appAssistName.length() - 1);
                        }
                        appAssistName.append(";");
                    }
                }

            }
        }

        // When the text contains a semicolon, its last character, the closing ";", is removed.
        if (appAssistName.lastIndexOf(";") > -1) {
            appAssistName.deleteCharAt(appAssistName.length() - 1);
        }
        return appAssistName.toString();
    }

    private Map<String, String> queryAssistEntityName(Set<String> entityKeySet) {
        // Resolves dimension keys of the form "type.id" to display names. Keys whose type part is
        // a base data type are looked up in bos_entityobject by entity number; all other keys are
        // assistant data groups, looked up by numeric id. Result keys are rebuilt through
        // AssistDataType.makeAssistKey.
        Map<String, String> entityNameMap = new HashMap<>();
        List<String> bdEntity = entityKeySet.stream().filter(key -> AssistDataType.isBaseDataType(key.split("\\.")[0]))
            .map(key -> key.split("\\.")[1]).collect(Collectors.toList());
        List<Long> adEntity = entityKeySet.stream().filter(key -> !AssistDataType.isBaseDataType(key.split("\\.")[0]))
            .map(key -> Long.parseLong(key.split("\\.")[1])).collect(Collectors.toList());
        if (bdEntity.size() > 0) {
            DynamicObject[] entityObjects = BusinessDataServiceHelper.load("bos_entityobject", "number,name",
                new QFilter[] {new QFilter("number", "in", bdEntity)});
            for (DynamicObject entity : entityObjects) {
                entityNameMap.put(AssistDataType.makeAssistKey(AssistDataType.BASEDATA.getBdType(), entity.getString("number")),
                    entity.getString("name"));
            }
        }

        if (adEntity.size() > 0) {
            DynamicObject[] assistGroups = BusinessDataServiceHelper.load("bos_assistantdatagroup", "id,name",
                new QFilter[] {new QFilter("id", "in", adEntity)});
            for (DynamicObject entity : assistGroups) {
                entityNameMap.put(AssistDataType.makeAssistKey(AssistDataType.ASSISTASNT.getBdType(), entity.getString("id")),
                    entity.getString("name"));
            }
        }

        return entityNameMap;
    }

    /**
     * 查询并组装过滤设置
     */
    private Map<Long, Map<String, Set<Long>>> queryReconSchemeEntryFilterCfg(Long planId) {
        // Reads the plan's original business assist filters for each plan entry, as entry id to
        // dimension key to selected ids. Entries with an assist filter tag are skipped, and so are
        // dimensions with no selection.
        DynamicObject recPlan = BusinessDataServiceHelper.loadSingleFromCache("frm_reconciliation_scheme",
            new QFilter[] {new QFilter("id", "=", planId)});
        DynamicObjectCollection tab1Entry = recPlan.getDynamicObjectCollection("modularentryentity");
        DynamicObjectCollection fieldmapEntrys = recPlan.getDynamicObjectCollection("fieldmapentry");

        // Sized to the entry count with load factor 1.0, so every entry fits without a resize.
        Map<Long, Map<String, Set<Long>>> resultMap = new HashMap<>(tab1Entry.size(), 1.0f);
        for (DynamicObject acctEntryRow : tab1Entry) {
            long rowId = acctEntryRow.getLong("id");
            String assistFilter = acctEntryRow.getString("assistfilterinfo_tag");
            if (!StringUtils.isEmpty(assistFilter)) {
                continue;
            }
            Map<String, Set<Long>> bizAssitmap = new HashMap<>(4);
            for (DynamicObject fieldmapEntry : fieldmapEntrys) {
                String entityId = fieldmapEntry.getString("entityid");
                String fieldKey = fieldmapEntry.getString("fieldkey");
                String bdtype = fieldmapEntry.getString("datatype");
                Collection<DynamicObject> assits = null;
                // Base data dimensions are a multi-base collection named by the field key; other
                // dimensions are the acctassistentry rows whose assistfield equals the field key.
                if (AssistDataType.isBaseDataType(bdtype)) {
                    assits = acctEntryRow.getDynamicObjectCollection(fieldKey);
                } else {
                    DynamicObjectCollection acctassistentry = acctEntryRow.getDynamicObjectCollection("acctassistentry");
                    assits = acctassistentry.stream().filter(dyn -> fieldKey.equals(dyn.getString("assistfield")))
                        .collect(Collectors.toList());
                }

                if (assits.isEmpty()) {
                    continue;
                }

                Set<Long> assistIdSet = new HashSet<>(10);
                for (DynamicObject row : assits) {
                    if (AssistDataType.isBaseDataType(bdtype)) {
                        assistIdSet.add(row.getLong("fbasedataid_id"));
                    } else {
                        assistIdSet.add(row.getLong("assistvalue"));
                    }
                }

                // The key pairs the mapping's data type with its entity id, the same form
                // queryAssistEntityName resolves.
                bizAssitmap.put(AssistDataType.makeAssistKey(bdtype, entityId), assistIdSet);

            }
            resultMap.put(rowId, bizAssitmap);
        }
        return resultMap;
    }

}
