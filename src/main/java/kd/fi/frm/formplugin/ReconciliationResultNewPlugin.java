/*
 * Shows a grid of reconciliation results with one row per organisation and one status column per
 * business application, and creates and tracks the reconciliation tasks behind it. On initialize
 * the app columns are read from the database, cached under "app", and turned into grid column
 * specs, runtime combo controls and a cloned entity type; afterCreateNewData fills one row per org
 * and starts the progress bar. asynQuery creates one task per org and app and caches their ids,
 * batch number and count. Each progress tick reads task states from the batch cache into the grid
 * and the five per-org progress slots. State is shared only through the page cache, whose "isFist"
 * flag drives the run: empty before the first run, "1" while running, "0" when done or failed.
 */
package kd.fi.frm.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.mq.ReconciliationPublish;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ShowConfirmUtil;
import kd.fi.frm.common.util.ThrowableHelper;

/**
 *
 * 智能核算结果新版
 *
 */
public class ReconciliationResultNewPlugin extends AbstractFormPlugin implements ClickListener, CellClickListener, ProgresssListener, ReconciliationFormConstant{

    /**
     * Page-cache key for the width of each app column, written by countColumnWidth as a percent
     * string.
     */
    private static final String default_column_width = "defaultColumnWidth";

    private static final String default_OrgField_column_width = "defaultOrgFieldColumnWidth";

    /**
     * Icon paths shown for the status combo values: "1" pass, "0" fail, "2" doing, "3" error, "4"
     * ignore, "5" not started, "6" stopped.
     */
    private static final String KEY_PHOTO_YES = "/icons/pc/state/success_28_28.png";
    private static final String KEY_PHOTO_NO = "/icons/pc/state/fail_28_28.png";
    private static final String KEY_PHOTO_DOING = "/icons/pc/state/conduct.png";
    private static final String KEY_PHOTO_FAIL = "/icons/pc/state/refuse_13_13.png";
    private static final String KEY_PHOTO_IGNORE = "/icons/pc/state/weikaishi.png";
    private static final String KEY_PHOTO_NOT_START = "/icons/pc/state/queren_48_48.png";
    private static final String KEY_PHOTO_STOPPED = "/icons/pc/state/pc_icon_zz.png";
    /**
     * App rows (id, number, name) loaded by getColumns from bos_devportal_bizapp.
     */
    private DynamicObjectCollection modulars;
    private static final String ORG_INDEX = "rowIndex";
    /**
     * Org id to grid row index, filled by refreshEntryentity and copied into the page cache under
     * ORG_INDEX; refresh reads that copy, where the keys come back as strings.
     */
    private final Map<Long, Integer> orgRowIndex = new HashMap<>();
    // 字段名
    private List<String> fields = new ArrayList<>();

    /**
     * Set to "yes" after the first initialize, so widths, model and period are cached only once
     * per page.
     */
    private static final String KEY_CACHE_STORED = "ai_recresultnew_cache" ;

    /**
     * Base64 form of the entity type built in getEntityType, reused on later calls instead of
     * cloning again.
     */
    private static final String KEY_CACHE_MAINENTITYTYPE = "ai_recresultnew_mt_cache" ;

    /**
     * JSON of the grid column spec from genEntryEntity, so the app query and column build run once
     * per page.
     */
    private static final String KEY_CACHE_ENTITY = "ai_recresultnew_entry_cache" ;

    /**
     * Entity metadata id cached by getFormMetadataId.
     */
    private static final String KEY_CACHE_FORMMETAID = "ai_recresultnew_fmid_cache" ;

    /**
     * Comma-joined primary keys of the tasks created by buildTasks; cellClick uses them to limit
     * the error lookup to this run.
     */
    private static final String PAGE_CACHE_TASK_IDS = "pageCacheTaskIds";

    private static final String algoKey = ReconciliationResultNewPlugin.class.getName();

    /**
     * Hooks toolbar item clicks (handled in itemClick), grid cell clicks (cellClick) and the main
     * progress bar's ticks (onProgress).
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addItemClickListeners("toolbarap", "tbmain");
        EntryGrid entryentity = this.getControl("entryentity");
        entryentity.addCellClickListener(this);
        ProgressBar bar = this.getControl("progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void initialize(){
        super.initialize();

        // KEY_CACHE_STORED is absent only on the first initialize of the page, so the defaults
        // below are not overwritten later.
        String cacheStored = this.getPageCache().get(KEY_CACHE_STORED);
        if(StringUtils.isEmpty(cacheStored)){
            this.getPageCache().put(default_column_width, "7%");
            this.getPageCache().put(default_OrgField_column_width, "9%");
            // The model parameter is JSON of ReconciliationParamModel; it is kept in the page
            // cache and its period id is stored as text.
            String param = this.getView().getFormShowParameter().getCustomParam("model");
            ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
            this.getPageCache().put("model", param);
            this.getPageCache().put("period",paramModel.getPeriodId().toString());
            this.getPageCache().put(KEY_CACHE_STORED, "yes");
        }
        // createColumn must run before refreshBuildColumnMeta: on the first call it reaches
        // getColumns, which writes the "app" cache that getFields reads.
        createColumn();
        refreshBuildColumnMeta();
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        //初始化加载已有数据
        refreshEntryentity();
        // Must follow refreshEntryentity so the pending count equals the number of org rows just
        // created.
        initProcessingnum();
        ProgressBar bar = this.getControl("progressbarap");
        bar.start();
        // "isFist" is empty only before the first run, so tasks are created once; refresh stays
        // disabled until onProgress sees the run end.
        String isFirstJob = this.getPageCache().get("isFist");
        if(StringUtils.isEmpty(isFirstJob)){
            asynQuery();
            this.getView().setEnable(false, "refresh");
            this.getPageCache().put("isFist", "1");
        }
    }

    /**
     * Resets the two counter labels: every row is pending and none finished.
     */
    private void initProcessingnum() {
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        ((Label)this.getControl("processingnum")).setText(entryRowCount + "");
        ((Label)this.getControl("acctfinish")).setText("0");
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellclickevent){

    }

    /**
     * For an app status cell, either shows the task error (error or ignored status), does nothing
     * (doing or not started), or opens the detail form for that org and app.
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        // "0" is checked along with the seq and org columns as a field key that has no app status.
        if(evt.getFieldKey().equals("seq") || evt.getFieldKey().equals("orgfield") || evt.getFieldKey().equals("0")) {//点击序号或者组织列
            return;
        }
        if (!"entryentity".equals(entryGrid.getEntryKey())) {
            return;
        }
        // The row index maps to an entry row; its orgfield holds the org and each app number field
        // holds that app's status code.
        int rowIndex = evt.getRow();
        DynamicObject rowData = this.getView().getModel().getEntryEntity("entryentity").get(rowIndex);
        // "app" maps app id to app number, and the clicked field key is an app number, so the loop
        // looks the id up in reverse; with no match appId stays null.
        Map<String, String> appNumberMap = SerializationUtils.fromJsonString(this.getPageCache().get("app"), Map.class);
        String appNumber = evt.getFieldKey();
        String appId = null;
        for (Entry<String, String> app : appNumberMap.entrySet()) {
            if (app.getValue().equalsIgnoreCase(appNumber)) {
                appId = app.getKey();
                break;
            }
        }
        DynamicObject orgfieldObj = rowData.getDynamicObject("orgfield");
        long orgId = orgfieldObj.getLong("id");

        // Status codes "3" and "4" are error and ignore, as set by refresh from the task's state
        // and result.
        String status = rowData.getString(appNumber);
        //点击失败、异常显示错误信息
        if("3".equals(status) || "4".equals(status)){
            //过滤任务ID
            String taskIdStr = this.getPageCache().get(PAGE_CACHE_TASK_IDS);
            // Task ids come from buildTasks; this assumes a run has already cached them.
            Set<Long> taskIds = Stream.of(taskIdStr.split(",")).map(item->Long.parseLong(item)).collect(Collectors.toSet());
            QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId), new QFilter("bizapp", "=", appId)
                    , new QFilter("id", "in", taskIds)};
            // Only the first matching frm_task row is shown; with no row nothing is displayed.
            try(DataSet ds = QueryServiceHelper.queryDataSet(appNumber, "frm_task", "error_tag,error,reconresult", filters, null)){
                if (ds.iterator().hasNext()) {
                    Row row = ds.iterator().next();
                    String message = row.getString("error");
                    // When the task has no error text, the name of its reconresult enum is shown
                    // instead.
                    if(StringUtils.isEmpty(message)) {//有可能无错误信息，用对账结果填上
                        int reconresult = row.getInteger("reconresult");
                        ReconcilationResultEnum code = ReconcilationResultEnum.getOrgTypeEnumByIndex(reconresult);
                        getView().showMessage(code.getName());
                    } else {
                        String tracker = row.getString("error_tag");
                        // If the error text equals its error_tag, the text is shown once instead
                        // of as message plus detail.
                        if(StringUtils.equals(message, tracker)) {//消息和追踪号一样
                          getView().showMessage(message);
                        } else {
                            getView().showMessage(message, tracker, MessageTypes.Default);
                        }
                    }
                }
            }
            return;
        }
        //进行中、未开始不显示对账详情页面窗口
        if("2".equals(status) || "5".equals(status)){
            // Statuses "2" (doing) and "5" (not started) open nothing; other values, such as "0",
            // "1" and "6", fall through to the detail form.
            return;
        }

        //展示对账详情页面
        String param = this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param,
                ReconciliationParamModel.class);
        // The detail form opens only when TaskDao reports no existing tasks for this model;
        // otherwise ShowConfirmUtil shows them, and confirmCallBack handles the "stopTask" answer.
        DynamicObjectCollection existTasks = TaskDao.getExistTasks(paramModel);
        //不存在重复任务时展示详情，否则提示
        if(existTasks.size() == 0){
            showBizAssistForm(appId, rowIndex, orgId);
            return;
        }
        ShowConfirmUtil.showTaskConfirm(this.getView(),this.getPageCache(),existTasks);
    }



    /**
     * Opens frm_reconciliation_rst_fst in a new main tab with a copy of the page's model narrowed
     * to one app and one org.
     */
    private void showBizAssistForm(String appId, int row, long orgId) {
        FormShowParameter parame = new FormShowParameter();
        parame.setFormId("frm_reconciliation_rst_fst");
        parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String param = this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
        // The model is parsed fresh from the show parameter, so clearing its sets does not touch
        // the cached model.
        paramModel.getAppIds().clear();
        paramModel.getAppIds().add(appId);
        paramModel.getOrgIds().clear();
        paramModel.getOrgIds().add(orgId);
        // oriResult is set to TRUE before the model is passed on as JSON.
        paramModel.setOriResult(Boolean.TRUE);
        parame.setCustomParam("model", SerializationUtils.toJsonString(paramModel));
        this.getView().showForm(parame);
    }

    /**
     * The refresh button reruns reconciliation only when no tasks already exist and the last run
     * has ended.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("refresh".equalsIgnoreCase(evt.getItemKey())) {
            String param=this.getView().getFormShowParameter().getCustomParam("model");
            ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param,
                    ReconciliationParamModel.class);
            // Existing tasks block a rerun; the user gets ShowConfirmUtil's prompt instead.
            DynamicObjectCollection existTasks = TaskDao.getExistTasks(paramModel);
            if(existTasks != null && existTasks.size() > 0){
                ShowConfirmUtil.showTaskConfirm(this.getView(),this.getPageCache(),existTasks);
            }else{
                // "end" is set by onProgress when a run finishes, so a click during a run does
                // nothing.
                String endFlag = this.getPageCache().get("end");
                if(null != endFlag && endFlag.equals("end")) {
                    this.getPageCache().remove("end");
                    this.getPageCache().put("isFist", "1");
                    ProgressBar bar = this.getControl("progressbarap");
                    bar.setPercent(0);
                    bar.start();
                    // cleanPageCache clears the progress slots and rows, then the rows are rebuilt
                    // with every status "5" before new tasks are created.
                    cleanPageCache();
                    this.getModel().deleteEntryData("entryentity");
                    refreshEntryentity();
                    this.getView().setEnable(false, "refresh");
                    asynQuery();
                }
            }
        }
    }

    /**
     * Returns a new PageCache for this view's page id on each call, so every value this class
     * shares across events lives in the page cache.
     */
    @Override
    public IPageCache getPageCache() {
        return new PageCache(this.getView().getPageId(),false);
    }

    /**
     * Reads each task's cached state for the current batch into the grid, then recounts finished
     * and running orgs and fills the progress slots.
     */
    private void refresh() {
        this.getView().updateView("entryentity");
        //没有点击查询前不到请求缓存，就不要执行对账结果的更新
        if(this.getPageCache().get("batchno") == null) {
            return;
        }
        // The batch cache holds one Base64 TaskInfo per task; until buildTasks has cached
        // "batchno", or while the batch cache is empty, only the grid view is updated.
        Map<String, String> reconResultCache = AppCacheHelper
            .getBatchCache(this.getPageCache().get("batchno"));
        if(CollectionUtils.isEmpty(reconResultCache)) {
            return;
        }
        Long orgId = null;
        int doingCount = 0, finishCount = 0, percent = 0;
        // acctaccount holds the number of selected orgs, written by refreshEntryentity.
        int total = Integer.parseInt(this.getPageCache().get("acctaccount"));

        Map<String, Integer> doingOrgs = new HashMap<>(reconResultCache.size());
        Map<String, String> orgIdNameMap = new HashMap<>(reconResultCache.size());

        // Both maps come back from JSON, so org ids are string keys here.
        Map<String, Integer> orgRowIndex = SerializationUtils.fromJsonString(this.getPageCache().get(ORG_INDEX), Map.class);
        Map<String, String> appNumberMap = SerializationUtils.fromJsonString(this.getPageCache().get("app"), Map.class);

        //结构为： 组织：应用：是否完成
        Map<String, Map<String, Boolean>> progressMap = new HashMap<>(orgRowIndex.size());
        // Every org starts with every app marked not done, so an org with no cached task yet
        // counts as still running.
        for(String orgIdKey : orgRowIndex.keySet()) {
            Map<String, Boolean> progressMapApp = new HashMap<>(appNumberMap.size());
            for(String appKey : appNumberMap.keySet()) {
                progressMapApp.put(appKey, false);
            }
            progressMap.put(orgIdKey, progressMapApp);
        }

        // Set when any task is doing or not started; it keeps the run from being marked over.
        boolean notAllTaskOver = false;
        for (Entry<String, String> entry : reconResultCache.entrySet()) {
            String cache = entry.getValue();
            TaskInfo taskInfo = SerializationUtils.deSerializeFromBase64(cache);
            orgId = taskInfo.getOrgId();
            // TaskInfo holds the org id as a number, so it is turned into text to match the JSON
            // keys.
            Integer rowIndex = orgRowIndex.get(orgId + "");

            // 组织名称
            DynamicObject orgDyn = this.getModel().getEntryRowEntity("entryentity", rowIndex).getDynamicObject("orgfield");
            String orgName = orgDyn.getString("name");

            String appId = taskInfo.getAppId();
            Integer appPercent = taskInfo.getPercent();
            String taskStatus = taskInfo.getTaskStatus().getValue();

            ReconcilationResultEnum code = taskInfo.getCode();

            orgIdNameMap.put(orgId + "", orgName);
            Map<String, Boolean> appDoneMap = progressMap.get(orgId + "");

            // Maps the task state to a combo code: stopped "6", doing "2", not started "5", any
            // other unknown state "3"; only doing and not started leave the app not done.
            String value = "";
            if(TaskStatusEnum.STOPPED.getValue().equals(taskStatus)) {
                value = "6";
                appDoneMap.put(appId, true);
            } else if(TaskStatusEnum.FINISHED.getValue().equals(taskStatus)) {
                // A finished task takes its code from the result: Pass "1", fail "0", noExecPlan
                // or noBook "4", anything else "3".
                if(ReconcilationResultEnum.Pass == code) {
                    value = "1";
                } else if(ReconcilationResultEnum.fail == code) {
                    value = "0";
                } else if(ReconcilationResultEnum.noExecPlan == code || ReconcilationResultEnum.noBook == code) {
                    value = "4";
                } else {
                    value = "3";
                }
                appDoneMap.put(appId, true);
            } else if(TaskStatusEnum.DOING.getValue().equals(taskStatus)) {
                value = "2";
                notAllTaskOver = true;
            } else if(TaskStatusEnum.NOT_START.getValue().equals(taskStatus)) {
                value = "5";
                notAllTaskOver = true;
            } else {
                value = "3";
                appDoneMap.put(appId, true);
            }
            // The app id is turned into the app number, which is the grid field key for that app
            // column.
            String fieldKey = appNumberMap.get(appId);
            this.getModel().setValue(fieldKey, value, rowIndex);

            // A task reporting 100 percent also counts as done, whatever its state.
            if(appPercent != null && appPercent == 100) {
                appDoneMap.put(appId, true);
            }
            long count = appDoneMap.values().stream().filter(item->item).count();
            // Percent of this org's apps done, truncated: 2 of 3 apps gives 2/3*100 = 66.67,
            // stored as 66.
            percent = (int)(Float.parseFloat(count+"")/Float.parseFloat(appDoneMap.size()+"") * 100);
            doingOrgs.put(orgName, percent);
        }

        // An org with every app done counts as finished and is dropped from the progress slots;
        // any not-done app makes it count as running.
        for(Entry<String, Map<String, Boolean>> orgEntry : progressMap.entrySet()) {
            Map<String, Boolean> appDoneMap = orgEntry.getValue();
            boolean notOver = appDoneMap.values().stream().anyMatch(item->item==false);
            if(notOver) {
                doingCount++;
            } else {
                finishCount++;
                doingOrgs.remove(orgIdNameMap.get(orgEntry.getKey()));
            }
        }
        // Example: 4 orgs with 1 fully done and 3 not gives finish 1, doing 3 and remaining 4-1-3
        // = 0.
        int remainingCount = total - finishCount - doingCount;

        /*循环赋值完成后进度赋值给布局*/
        ((Label) this.getControl("processingnum")).setText(remainingCount + "");
        ((Label) this.getControl("acctfinish")).setText(finishCount + "");
        ((Label) this.getControl("acctorgtotal")).setText(doingCount + "");

        String key = null;
        // Only five slots exist (flexprogress0 to 4); those at or above the running-org count are
        // hidden.
        for (int i = doingCount; i < 5; i++) {
            key = "flexprogress"+i;
            this.getView().setVisible(false,"flexprogress"+i);
        }
        int i = 0;
        // doingOrgs is keyed by org name; at most five are shown, in hash-map order.
        for (Entry<String, Integer> doing : doingOrgs.entrySet()) {
            if(i >= 5) {
                break;
            }
            key = "flexprogress"+i;
            this.getView().setVisible(true, key);

            ((Label) this.getControl("progresslabel"+i)).setText(doing.getKey());
            ((ProgressBar) this.getControl("progressbarap"+i)).setPercent(doing.getValue(), doing.getValue()+"%");
            i ++;
        }
        int taskNum = Integer.parseInt(this.getPageCache().get("taskNum"));
        // The run counts as over only when no task is doing or not started and the batch cache
        // holds an entry for every task created; "0" tells the next onProgress tick to stop.
        if(!notAllTaskOver && reconResultCache.size() == taskNum) {
            this.getPageCache().put("isFist", "0");
        }
    }

    /**
     * Runs on each tick of the main progress bar: it ends the run, shows a cached task-creation
     * error, or calls refresh.
     */
    @Override
    public void onProgress(ProgressEvent progressevent) {
        try {
            String isFirstJob = this.getPageCache().get("isFist");
            // A run marked over stops the bar at 100 percent, sets "end" so itemClick allows a
            // rerun, and enables refresh.
            if ("0".equals(isFirstJob)) {
                ProgressBar bar = this.getControl("progressbarap");
                bar.stop();
                progressevent.setProgress(100);
                this.getPageCache().put("end", "end");
                this.getView().setEnable(true, "refresh");

                return;
            }
            // Once an error has been shown, further ticks return at once so the message is not
            // repeated.
            String isShowErrorFlag = this.getPageCache().get("isShowErrorFlag");
            if(null != isShowErrorFlag && "true".equals(isShowErrorFlag)){
                return;
            }

            // Throws when asynQuery stored an error; the catch below shows it and sets "isFist" to
            // "0", so the next tick stops the bar.
            getResultErrorMessage();
            refresh();

        }catch (Exception e){
            // The error box uses callback id "closeCurrentPage", which confirmCallBack handles.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeCurrentPage", this);
            this.getView().showConfirm(ThrowableHelper.toString(e),MessageBoxOptions.OK,confirmCallBacks);
            this.getPageCache().put("isFist", "0");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event){
        super.confirmCallBack(event);
        // Closes the page only when the "closeCurrentPage" box returns Cancel.
        if(event.getCallBackId().equals("closeCurrentPage") && MessageBoxResult.Cancel.equals(event.getResult())){
            this.getView().close();
        }
        // "existTaskIds" is read from the page cache for ShowConfirmUtil's answer to a "stopTask"
        // confirm.
        if("stopTask".equals(event.getCallBackId())){
            ShowConfirmUtil.taskConfirm(event,this.getPageCache().get("existTaskIds"),this.getView());
        }
    }

    /**
     * Marks the error as shown before throwing, so onProgress skips later ticks.
     */
    private void getResultErrorMessage(){
        String errorMessage = this.getPageCache().get("fi_ai_reconciliationError");
        if(null != errorMessage && errorMessage.trim().length() != 0){
            this.getPageCache().put("isShowErrorFlag", "true");
            throw new KDBizException(errorMessage);
        }
    }

    /**
     * Any failure in buildTasks is turned into text and cached for the next progress tick to show,
     * instead of being thrown here; clearing isShowErrorFlag lets that message be shown.
     */
    private void asynQuery() {
        try {
            buildTasks();
        } catch (Throwable e) {
            IPageCache pageCache = getPageCache();
            pageCache.remove("isShowErrorFlag");
            pageCache.put("fi_ai_reconciliationError", ThrowableHelper.toString(e));
        }
    }

    /**
     * Builds one frm_task per org and app from the model, saves them through TaskDao.addNew with a
     * ReconciliationPublish carrying the model, and caches the run's ids.
     */
    private void buildTasks() {
        String param = this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param,
                ReconciliationParamModel.class);

        // 组织
        Set<Long> orgIds = paramModel.getOrgIds();

        // 模块
        Set<String> appIds = paramModel.getAppIds();

        MainEntityType taskMetaType = EntityMetadataCache.getDataEntityType("frm_task");
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        String instanceNumber = Instance.getInstanceId();

        // Example: 3 orgs and 2 apps give 6 tasks, and taskNum becomes "6".
        List<DynamicObject> tasks = new ArrayList<>(orgIds.size() * appIds.size());

        for (long orgId : orgIds) {
            for (String appId : appIds) {
                DynamicObject task = TaskDao.buildTask(orgId, appId, paramModel, taskMetaType, currUserId, now, instanceNumber);
                tasks.add(task);
            }
        }
        // TaskDao.addNew receives a supplier that wraps the same model in a ReconciliationPublish.
        TaskDao.addNew(tasks, () -> {
            ReconciliationPublish publish = new ReconciliationPublish();
            publish.setParamModel(paramModel);
            return publish;
        });

        //缓存
        String taskIds = tasks.stream().map(item->item.getPkValue().toString()).collect(Collectors.joining((",")));
        // The ids of the tasks just saved are what cellClick later filters frm_task by.
        this.getPageCache().put(PAGE_CACHE_TASK_IDS, taskIds);
        // Batch number is taken from the first task and is the key refresh uses for the batch
        // cache; with no orgs or apps the list is empty, get(0) throws and asynQuery records the
        // error.
        this.getPageCache().put("batchno", tasks.get(0).getString("batchno"));
        this.getPageCache().put("taskNum", String.valueOf(tasks.size()));
    }

    /**
     * Creates one grid row per selected org and sets every app column in it to "5" (not started).
     */
    private void refreshEntryentity() {
        String param = this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param,
            ReconciliationParamModel.class);
        Set<Long> orgIds = paramModel.getOrgIds();
        // The org count is cached as acctaccount, the total refresh subtracts from.
        this.getPageCache().put("acctaccount", orgIds.size()+"");
        ((Label) this.getControl("acctaccount")).setText(orgIds.size() + "");
        Map<String, String> appmap = SerializationUtils.fromJsonString(this.getPageCache().get("app"), Map.class);
        for(Long orgId : orgIds) {
            // Row indexes are recorded per org so refresh can find the row a task belongs to.
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            this.orgRowIndex.put(orgId, rowIndex);
            //组织id--key|entryentity行索引--val
            this.getModel().setValue("orgfield", orgId, rowIndex);
            for (Entry<String, String> ety : appmap.entrySet()) {
                // 核算状态 未开始
                this.getModel().setValue(appmap.get(ety.getKey()), "5", rowIndex);
            }
        }
        // Stored as JSON so refresh can read the mapping from the page cache.
        this.getPageCache().put(ORG_INDEX, SerializationUtils.toJsonString(this.orgRowIndex));
    }

    /**
     * 清除缓存
     */
    private void cleanPageCache() {
        // Hides all five progress slots and resets the counters before rows are removed.
        for(int i=0; i<5; i++) {
            this.getView().setVisible(false, "flexprogress"+i);
        }
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        ((Label)this.getControl("processingnum")).setText(entryRowCount + "");
        ((Label)this.getControl("acctfinish")).setText("0");
        this.getPageCache().remove("flexprogressMap");
        this.getPageCache().remove("progressbarMap");
        this.getPageCache().remove("progresslabelMap");
        this.getPageCache().remove("processingnum");
        this.getPageCache().remove("acctfinish");
        this.getModel().deleteEntryData("entryentity");
    }

    /**
     * 获取字段 核算结果模块 动态生成的
     */
    private void getFields() {
        // The list is rebuilt from scratch: orgfield and accountbook, then each app number from
        // the "app" cache; callers skip the first two.
        fields = new ArrayList<>();
        fields.add("orgfield");
        fields.add("accountbook");
        String cacheValue = this.getPageCache().get("app");
        if(StringUtils.isNotEmpty(cacheValue)) {
            Map<String, String> appNumberMap = SerializationUtils.fromJsonString(cacheValue, Map.class);
            for (Entry<String, String> ety : appNumberMap.entrySet()) {
                fields.add(ety.getValue());
            }
        }
    }

    /**
     * 创建动态列
     */
    private void createColumn() {
        // Sends the column spec to the client's entryentity grid as a createGridColumns call.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.preInvokeControlMethod("entryentity", "createGridColumns", new Object[]{this.genEntryEntity()});
    }

    private Map<String, Object> genEntryEntity(){
        String cacheValue = this.getPageCache().get(KEY_CACHE_ENTITY);
        Map<String, Object> map;
        // First call builds the spec from the database and caches it; later calls reuse the cached
        // JSON.
        if(StringUtils.isEmpty(cacheValue)) {
            map = new HashMap<>();
            map.put("rk", "rk");
            map.put("seq", "seq");
            map.put("columns", this.getAllColumn());
            map.put("mergerow", Boolean.TRUE);
            cacheValue = SerializationUtils.toJsonString(map);
            this.getPageCache().put(KEY_CACHE_ENTITY, cacheValue);
        } else {
            map = SerializationUtils.fromJsonString(cacheValue, Map.class);
        }
        return map;
    }

    /**
     *  生成集合信息
     * @return
     */
    private List<Map<String, Object>> getAllColumn() {
        // countColumnWidth must run before createOrgFieldColumn, which reads the org width it
        // caches.
        Map<String, String> columnsMap = this.getColumns();
        countColumnWidth(columnsMap);
        List<Map<String, Object>> list = new ArrayList<>(columnsMap.size());
        list.add(createRowKeyColumn());
        list.add(createSeqColumn());
        list.add(createOrgFieldColumn());
        for (Entry<String, String> ety : columnsMap.entrySet()) {
            list.add(createColumnFieldInfo(ety.getKey(), ety.getValue()));
        }
        return list;
    }

    /**
     * 从数据库读取应用
     */
    public Map<String, String> getColumns() {
        // Looks up the selected apps by id and returns name to number in query order; as a side
        // effect it caches id to number under "app", which cellClick, refresh and getFields rely
        // on.
        String param = this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);

        QFilter idFilter = new QFilter("id", "in", paramModel.getAppIds());
        this.modulars = QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name",
            new QFilter[] { idFilter }, null);

        Map<String, String> appNumberMap = new HashMap<>();
        // LinkedHashMap keeps the app columns in the order the query returned them.
        Map<String, String> columnMap = new LinkedHashMap<>();
        for (Iterator<DynamicObject> iterator = this.modulars.iterator(); iterator.hasNext();) {
            DynamicObject dynamicObject = iterator.next();
            columnMap.put(dynamicObject.getString("name"), dynamicObject.getString("number"));
            appNumberMap.put(dynamicObject.getString("id"), dynamicObject.getString("number"));
        }
        // Every later reader of "app" depends on this write.
        this.getPageCache().put("app", SerializationUtils.toJsonString(appNumberMap));
        return columnMap;
    }

    /**
     * rowkey标识列
     * @return
     */
    private Map<String, Object> createRowKeyColumn(){
        // Hidden rk column matching the "rk" row key set in genEntryEntity.
        Map<String, Object> col = new HashMap<>();
        col.put("dataIndex", "rk");
        col.put("width", 50);
        col.put("header", new LocaleString("rk"));
        col.put("visible", false);
        return col;
    }

    /**
     * 序号
     * @return
     */
    private Map<String, Object> createSeqColumn() {
        // Sequence column, fixed when the grid pages horizontally.
        Map<String, Object> col = new HashMap<>();
        col.put("dataIndex", "seq");
        col.put("w", 50);
        col.put("header", new LocaleString(ResManager.loadKDString("序号", "ReconciliationResultNewPlugin_1",
            "fi-ai-formplugin", new Object[0])));
        col.put("type", "numberfield");
        col.put("isColPageFixed", Boolean.TRUE);
        return col;
    }

    /**
     * 创建组织列
     * @return
     */
    private Map<String, Object> createOrgFieldColumn() {
        // Org column for orgfield: filterable, sortable, with an org editor that shows the name.
        Map<String, Object> col = new HashMap<>();
        col.put("dataIndex", "orgfield");
        col.put("header", new LocaleString(ResManager.loadKDString("核算组织", "ReconciliationResultNewPlugin_2",
            "fi-ai-formplugin", new Object[0])));
        col.put("filter", Boolean.TRUE);
        col.put("vi", "63");
        col.put("l", "7");
        col.put("sort", Boolean.TRUE);
        // Width comes from the cached org width, set by countColumnWidth in getAllColumn just
        // before this call.
        col.put("w", new LocaleString(this.getPageCache().get(default_OrgField_column_width)));
        Map<String, Object> map = new HashMap<>();
        map.put("dsp", "name");
        map.put("dst", 0);
        map.put("mi", Boolean.FALSE);
        map.put("type", "org");
        col.put("editor", map);

        return col;
    }
    /**
     * 动态字段
     */
    private Map<String, Object> createColumnFieldInfo(String name, String number){
        // Builds a locked combo column for one app, keyed by the app number, and returns the first
        // column map the field produces.
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey(number);
        f7Field.setName(new LocaleString(name));
        f7Field.setLock("new,edit,view,submit,audit");
        f7Field.setComboShowStyle(1);
        f7Field.setQuickAddNew(false);
        ComboField comboField = new ComboField();
        comboField.setName(new LocaleString(name));
        comboField.setKey(number);
        // Six items map codes "1","0","2","3","4","5" to result or state names and icons, the same
        // codes refresh writes.
        List<ComboItem> listItems = new ArrayList<>(10);
        listItems.add(
            new ComboItem(0, new LocaleString(ReconcilationResultEnum.Pass.getName()), "1", KEY_PHOTO_YES));
        listItems.add(
            new ComboItem(1, new LocaleString(ReconcilationResultEnum.fail.getName()), "0", KEY_PHOTO_NO));
        listItems.add(
            new ComboItem(2, new LocaleString(TaskStatusEnum.DOING.getDisplayName()), "2", KEY_PHOTO_DOING));
        listItems.add(
            new ComboItem(3, new LocaleString(ReconcilationResultEnum.error.getName()), "3", KEY_PHOTO_FAIL));
        listItems.add(
            new ComboItem(4, new LocaleString(ReconcilationResultEnum.ignore.getName()), "4", KEY_PHOTO_IGNORE));
        listItems.add(new ComboItem(5, new LocaleString(TaskStatusEnum.NOT_START.getDisplayName()), "5",
            KEY_PHOTO_NOT_START));
        comboField.setItems(listItems);
        f7Field.setField(comboField);
        return f7Field.createColumns().get(0);
    }

    /**
     * 初始化显示状态
     * @return
     */
    private List<Map<String, Object>> createComboValue() {
        // Builds combo entries as maps with "0" the code, "1" the display name and "2" the icon,
        // for codes "1","0","2","3","4","5" and "6".
        List<Map<String, Object>> combo = new ArrayList<>();
        Map<String, Object> mapComboPass = new HashMap<>();
        mapComboPass.put("0", "1");
        mapComboPass.put("1", new LocaleString(ReconcilationResultEnum.Pass.getName()));
        mapComboPass.put("2", KEY_PHOTO_YES);
        combo.add(mapComboPass);
        Map<String, Object> mapComboFail = new HashMap<>();
        mapComboFail.put("0", "0");
        mapComboFail.put("1", new LocaleString(ReconcilationResultEnum.fail.getName()));
        mapComboFail.put("2", KEY_PHOTO_NO);
        combo.add(mapComboFail);
        //进度列显示图片
        Map<String, Object> mapComboDoing = new HashMap<>();
        mapComboDoing.put("0", "2");
        mapComboDoing.put("1", new LocaleString(TaskStatusEnum.DOING.getDisplayName()));
        mapComboDoing.put("2", KEY_PHOTO_DOING);
        combo.add(mapComboDoing);
        //异常列显示图片
        Map<String, Object> mapComboError = new HashMap<>();
        mapComboError.put("0", "3");
        mapComboError.put("1", new LocaleString(ReconcilationResultEnum.error.getName()));
        mapComboError.put("2", KEY_PHOTO_FAIL);
        combo.add(mapComboError);
        Map<String, Object> mapComboIgnore = new HashMap<>();
        mapComboIgnore.put("0", "4");
        mapComboIgnore.put("1", new LocaleString(ReconcilationResultEnum.ignore.getName()));
        mapComboIgnore.put("2", KEY_PHOTO_IGNORE);
        combo.add(mapComboIgnore);
        //未开始列显示图片
        Map<String, Object> mapComboNotStart = new HashMap<>();
        mapComboNotStart.put("0", "5");
        mapComboNotStart.put("1", new LocaleString(TaskStatusEnum.NOT_START.getDisplayName()));
        mapComboNotStart.put("2", KEY_PHOTO_NOT_START);
        combo.add(mapComboNotStart);

        //已停止列显示图片
        Map<String, Object> mapComboStopped = new HashMap<>();
        mapComboStopped.put("0", "6");
        mapComboStopped.put("1", new LocaleString(TaskStatusEnum.STOPPED.getDisplayName()));
        mapComboStopped.put("2", KEY_PHOTO_STOPPED);
        combo.add(mapComboStopped);

        return combo;
    }

    /**
     * 计算列宽
     * @param columnsMap 核算单元为动态列数2*columnsMap长度
     */
    private void countColumnWidth(Map<String, String> columnsMap) {
        // Without app columns the width stays 0 and the org column takes 92%.
        int width = 0;
        int orgColumnW = 92;
        if(null != columnsMap && columnsMap.size()>0){
            // 83%按两倍动态列数平分
            width = 83/(columnsMap.size()*2);
            // 平分后的余数加到组织列
            orgColumnW = 9+(83%(columnsMap.size()*2));
        }
        // Example: 3 apps split 83% over 6 parts, 83/6 = 13 each, and the remainder 83%6 = 5 goes
        // to the org column, 9+5 = 14%.
        this.getPageCache().put(default_column_width, width+"%");
        this.getPageCache().put(default_OrgField_column_width, orgColumnW+"%");
    }

    /**
     * Adds a combo field for the key to the entity metadata and a runtime combo control, bound to
     * the model and view, to the grid container.
     */
    private Control addCombox(Container entryCon, String key, LocaleString name, String entityId, IDataModel dataModel,
                              IFormView view, EntityMetadata entityMeta) {
        EntryFieldAp basedataAp = new EntryFieldAp();
        basedataAp.setKey(key);
        basedataAp.setWidth(new LocaleString("100px"));
        basedataAp.setName(name);
        ComboField comboField = new ComboField();
        comboField.setName(name);
        comboField.setKey(key);
        comboField.setEntityMetadata(entityMeta);
        entityMeta.getItems().add(comboField);
        basedataAp.setField(comboField);

        // The control is built from the field definition and then given its key, model and view
        // before being added to the grid.
        FieldEdit bsEdit = basedataAp.buildRuntimeControl();
        bsEdit.setFieldKey(key);
        bsEdit.setModel(dataModel);
        bsEdit.setView(view);
        entryCon.getItems().add(bsEdit);

        return bsEdit;
    }

    /**
     * Adds a runtime combo control to the grid for each cached app number, so the view can find
     * the dynamic columns.
     */
    private void buildColumnMeta() throws CloneNotSupportedException {
        Container entryCon = this.getControl("entryentity");
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();

        List<Control> list = new ArrayList<>();
        MainEntityType mainType = this.getModel().getDataEntityType();
        // Runtime entity metadata is read by the id from getFormMetadataId, cached after the first
        // lookup.
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(getFormMetadataId(mainType),
                MetaCategory.Entity);
        getFields();
        // orgfield and accountbook are skipped, so only app number fields get controls.
        for (int i = 0; i < fields.size(); i++) {
            LocaleString name = new LocaleString(fields.get(i));
            String key = fields.get(i);
            String entityId = "entryentity";
            if (key.equalsIgnoreCase("orgfield") || key.equalsIgnoreCase("accountbook")) {
                continue;
            }
            list.add(addCombox(entryCon, key, name, entityId, dataModel, view, entityMeta));
        }

        // createControlIndex runs only when at least one app control was added.
        if (!list.isEmpty()) {
            view.createControlIndex(list);
        }
    }

    /**
     * 获取form的EntityMetadata对应的Id. 它和单据的Id是不一样的，一个是Entity，一个是Bill.
     *
     * @param mainType
     * @return
     */
    private String getFormMetadataId(MainEntityType mainType) {
        // Looks up the form by the entity's name, takes its entity id and caches it.
        String cacheValue = this.getPageCache().get(KEY_CACHE_FORMMETAID);
        if(StringUtils.isEmpty(cacheValue)) {
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                    MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
            cacheValue = formMeta.getEntityId();
            this.getPageCache().put(KEY_CACHE_FORMMETAID, cacheValue);
        }
        return cacheValue;
    }

    /**
     * Replaces the form's entity type with a clone that has one combo property per app number on
     * entryentity, so setValue can write status codes.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs evt) {
        super.getEntityType(evt);
        try {
            // The built type is cached as Base64 so later calls deserialize instead of cloning.
            String cacheValue = this.getPageCache().get(KEY_CACHE_MAINENTITYTYPE);
            MainEntityType type = evt.getOriginalEntityType();
            MainEntityType newType;
            if(StringUtils.isEmpty(cacheValue)) {
                // The original type is cloned so the added properties do not change it.
                newType = (MainEntityType) type.clone();
                EntryProp entry = (EntryProp) newType.getProperty("entryentity");
                DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();
                // Properties come from the "app" cache; if it is empty, only orgfield and
                // accountbook are listed and both are skipped, so no property is added.
                getFields();
                for (int i = 0; i < fields.size(); i++) {
                    LocaleString name = new LocaleString(fields.get(i));
                    String key = fields.get(i);
                    if (key.equalsIgnoreCase("orgfield") || key.equalsIgnoreCase("accountbook")) {
                        continue;
                    }
                    ComboProp comboProp = new ComboProp();
                    comboProp.setName(key);
                    List<ValueMapItem> listItems = new ArrayList<>();
                    listItems.add(new ValueMapItem(KEY_PHOTO_YES, "1", new LocaleString(ReconcilationResultEnum.Pass.getName())));
                    listItems.add(new ValueMapItem(KEY_PHOTO_NO, "0", new LocaleString(ReconcilationResultEnum.fail.getName())));
                    listItems.add(new ValueMapItem(KEY_PHOTO_DOING, "2", new LocaleString(TaskStatusEnum.DOING.getDisplayName())));
                    listItems.add(new ValueMapItem(KEY_PHOTO_FAIL, "3", new LocaleString(ReconcilationResultEnum.error.getName())));
                    listItems.add(new ValueMapItem(KEY_PHOTO_IGNORE, "4", new LocaleString(ReconcilationResultEnum.ignore.getName())));
                    listItems.add(new ValueMapItem(KEY_PHOTO_NOT_START, "5", new LocaleString(TaskStatusEnum.NOT_START.getDisplayName())));
                    comboProp.setComboItems(listItems);
                    comboProp.setDisplayName(name);
                    entryType.addProperty(comboProp);
                }
                // The type is serialized after all properties are added, so the cached copy
                // already holds them.
                String newTypeStr = SerializationUtils.serializeToBase64(newType);
                this.getPageCache().put(KEY_CACHE_MAINENTITYTYPE, newTypeStr);
            } else {
                newType = SerializationUtils.deSerializeFromBase64(cacheValue);
            }
            // Property indexes are rebuilt on either path before the new type is handed to the
            // event.
            newType.createPropIndexsNoCache();
            evt.setNewEntityType(newType);
        } catch (CloneNotSupportedException e) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), e.getMessage());
            throw new KDBizException(e, errorCode, new Object[0]);
        }
    }

    private void refreshBuildColumnMeta() {
        String isFirstJob = this.getPageCache().get("isFist");
        // Controls are rebuilt only before the first run or while one is running ("isFist" null or
        // "1"); once a run is over ("0") this is skipped.
        if (isFirstJob == null || "1".equals(isFirstJob)) {
            try {
                buildColumnMeta();
            } catch (CloneNotSupportedException e) {
                ErrorCode errorCode = new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), e.getMessage());
                throw new KDBizException(e, errorCode, new Object[0]);
            }
        }
    }

}
