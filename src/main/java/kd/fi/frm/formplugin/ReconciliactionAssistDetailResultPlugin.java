/*
 * Shows a reconciliation difference detail grid that compares business bills with GL vouchers, and
 * runs the query behind it as a background task. Opening the form, refresh, the analyze dialog and
 * the summary link all go through asynQuery. It starts the task and stores its batch number and id
 * in the page cache, and onProgress polls that task on each progress-bar tick. When the task
 * finishes, onProgress loads the difference rows, fills the grid once per task id and fills the
 * debit/credit summary. Toolbar and cell clicks read the same page-cache keys (id, batchno,
 * frm_detail_dapmul, isRelation, showAll, GL_FROM_OTHER) to export, filter related rows or open
 * bills and vouchers.
 */
package kd.fi.frm.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.fi.util.FIMetaDataUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.formop.ExportEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.DetailDataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconDiffSummeryModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.FrmCommonUtil;
import kd.fi.frm.common.util.FrmRowUtil;
import kd.fi.frm.common.util.ShowConfirmUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.formplugin.export.ExportTaskDownTask;
import kd.fi.frm.formplugin.util.ExportDetailService;
import kd.fi.frm.mservice.gldata.DetailDataFormat;
import kd.fi.frm.mservice.gldata.ReconDetailRelationRepair;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;

/**
 * Registers itself as the grid's cell-click listener and the progress bar's listener, so both grid
 * drill-down and task polling arrive in this class.
 */
public class ReconciliactionAssistDetailResultPlugin extends AbstractFormPlugin
		implements CellClickListener, ProgresssListener, ReconciliationFormConstant {

	private static final Log logger = LogFactory.getLog(ReconciliactionAssistDetailResultPlugin.class);
	
	/**
	 * The progress bar and its label are always shown and hidden together by showProgressView,
	 * showDataGridView and the end branches of onProgress.
	 */
	private static final String KEY_PROGRESSBARAP1 = "rst_d_progressbarap";
    private static final String KEY_PROGRESSLABEL1 = "progresslabel";
	
	@Override
	public void initialize() {
		super.initialize();
		this.getView().addCustomControls(new String[] {"entryentity"});
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "toolbarap" });
		this.addClickListeners(new String[] {"showsumlink"});
		// Without this listener onProgress never runs, so no task started by asynQuery would ever
		// be rendered.
		ProgressBar bar = this.getControl(KEY_PROGRESSBARAP1);
        bar.addProgressListener(this);
		// Cell clicks on billno and vchno drive the drill-down in cellClick.
		EntryGrid entryentity = this.getControl("entryentity");
		entryentity.addCellClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The summary link is made visible only by fillRecDetailSummary when the task reported
		// incomplete data; clicking it reruns the same query with showAll true.
		if ("showsumlink".equalsIgnoreCase(((Control) evt.getSource()).getKey())) {
			// 点击了执行按钮
			this.getView().setVisible(Boolean.FALSE, new String[] {"showsumlink"});
			this.getView().setVisible(Boolean.TRUE, new String[] {"execsum"});				
			this.getView().setVisible(Boolean.FALSE, new String[] {"sumdescflex2"});
			// Refresh stays disabled while a task runs; showDataGridView and the error and stop
			// branches of onProgress enable it again.
			this.getView().setEnable(Boolean.FALSE, new String[] {"refresh"});
			ProgressBar bar = this.getControl(KEY_PROGRESSBARAP1);
			bar.setPercent(0, "0%");
			this.getPageCache().put("isFist", "1");
			ProgressBar bar1 = this.getControl(KEY_PROGRESSBARAP1);
			bar1.start();
			// The model parameter is the JSON form of ReconciliationParamModel; glassgrps is
			// passed through to the task untouched.
			String param = this.getView().getFormShowParameter().getCustomParam("model");
			String glassgrps = this.getView().getFormShowParameter().getCustomParam("glassgrps");
			this.asynQuery(true, false, param, glassgrps);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getPageCache().put("pageCacheShiftMBtn", "vieworiginal,analyze,exportentry,viewbillrelation");

		this.showProgressView();
        // 启动进度条
        ProgressBar bar = this.getControl(KEY_PROGRESSBARAP1);
        bar.start();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String param = formShowParameter.getCustomParam("model");
        String glassgrps = formShowParameter.getCustomParam("glassgrps");
        // The first run uses showAll false and export false, so the finished task's rows are drawn
        // into the grid.
        this.asynQuery(false, false, param, glassgrps);
	}

	/**
	 * Starts the background task and records where onProgress must look for it. showAll is cached
	 * first because showDataGridView later decides from it whether to redraw the grid. The
	 * org-level frm_detail_dapmul flag is cached too, because onProgress and exportEntry use it to
	 * pick the data source. The batch number and id returned by ExportDetailService.begin go into
	 * the page cache, which onProgress polls, and into the app result cache under the page id.
	 */
	private void asynQuery(boolean showAll,boolean export, String param, String glassgrps) {
		this.getPageCache().put("showAll", String.valueOf(showAll));
		ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
		this.getModel().setValue("basecurrency", paramModel.getCurrency());
		this.fillHead(paramModel);
		boolean enableMore = FaBillParamUtils
				.getBooleanValue(paramModel.getOrgIds().toArray(new Long[0])[0], "frm_detail_dapmul");
		this.getPageCache().put("frm_detail_dapmul", String.valueOf(enableMore));
		
		// 获取已勾稽关系
		Object isRelation = this.getPageCache().get("isRelation");
		
		DynamicObject task = ExportDetailService.begin(paramModel, glassgrps, showAll, export, isRelation);
		this.getPageCache().put("batchno", task.getString("batchno"));
		this.getPageCache().put("id", task.getString("id"));
		AppCacheHelper.putResultCache(this.getPageCache().getPageId() + "batchno", task.getString("batchno"));
		AppCacheHelper.putResultCache(this.getPageCache().getPageId() + "id", task.getString("id"));
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Unless the item is close, every toolbar action is refused once the reconciliation plan
		// behind planmodelid is reported as modified.
		super.itemClick(evt);
		String key = evt.getItemKey();
		
		/* 关闭操作不校验 */
		if(!"close".equals(key)) {
			Long planId = this.getView().getFormShowParameter().getCustomParam("planmodelid");
			boolean isPlanModified = ReconModelCacheHelper.isPlanModified(planId);
			if (isPlanModified) {
				this.getView().showErrorNotification(ResManager.loadKDString(
						"对账方案、取数规则、通用设置被修改，请重新对账再进入对账差异明细表。",
						"ReconciliactionAssistResultFormPlugin_17", "fi-frm-formplugin", new Object[0]));
				return;
			}
		}
		String param = this.getView().getFormShowParameter().getCustomParam("model");
		ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
		String taskId = this.getPageCache().get("id");
		if ("refresh".equals(key)) {//刷新
			// 判断是否有执行任务，如果有，不支持重复执行刷新
			DynamicObjectCollection existTasks = TaskDao.getExistTasks(paramModel);
			if (existTasks.size() > 0) {
				ShowConfirmUtil.showTaskConfirm(this.getView(), this.getPageCache(), existTasks);
				return;
			} else {
				// Resets the relation flag and clears the grid before the new run, so rows from
				// the old task id are never mixed with the new one.
				this.getPageCache().put("isRelation", "0");
				this.getModel().deleteEntryData("entryentity");				
				this.showProgressView();
				this.getView().setVisible(Boolean.FALSE, new String[] {"showsumlink"});
				this.getView().setVisible(Boolean.FALSE, new String[] {"execsum"});
				this.getView().setEnable(Boolean.FALSE, new String[] {"refresh"});
				boolean enableMore = FaBillParamUtils.getBooleanValue(paramModel.getOrgIds().toArray(new Long[0])[0], "frm_detail_dapmul");
				this.getPageCache().put("frm_detail_dapmul", String.valueOf(enableMore));
				this.getPageCache().put("isFist", "1");
				ProgressBar bar = this.getControl(KEY_PROGRESSBARAP1);
				bar.setPercent(0);
		        bar.start();
				String glassgrps = this.getView().getFormShowParameter().getCustomParam("glassgrps");
				this.asynQuery(false, false, param, glassgrps);
			}
		} else if ("vieworiginal".equals(key)) {
			// 查看原始单据 , 显示选中余额表行数据
			EntryGrid entryGrid = this.getControl("entryentity");
			// Only the first selected row is shown, as raw JSON of the entry row.
			int[] rows = entryGrid.getSelectRows();
			if (rows.length == 0)
				return;
			DynamicObject[] selectRows = this.getModel().getEntryEntity("entryentity", rows[0], rows[0] + 1);
			this.getView().showMessage(SerializationUtils.toJsonString(selectRows[0]));
		} else if ("export".equals(key) || "exportdetail".equalsIgnoreCase(key)) {// 导出
			// The export is refused when the grid is empty, and a running task blocks it just as
			// it blocks refresh.
			DynamicObjectCollection dyEties = this.getModel().getEntryEntity("entryentity");
			if (dyEties == null || dyEties.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("没有要引出的数据。", "ReconciliactionAssistDetailResultPlugin_0",
						"fi-ai-formplugin", new Object[0]));
				return;
			}
			boolean enableMore = FaBillParamUtils
				.getBooleanValue(paramModel.getOrgIds().toArray(new Long[0])[0], "frm_detail_dapmul");
			this.getPageCache().put("frm_detail_dapmul", String.valueOf(enableMore));
			// 判断是否有执行任务，如果有，不支持重复执行刷新
			DynamicObjectCollection existTasks = TaskDao.getExistTasks(paramModel);
			if (existTasks.size() > 0) {
				ShowConfirmUtil.showTaskConfirm(this.getView(), this.getPageCache(), existTasks);
				return;
			}

			String glassgrps = this.getView().getFormShowParameter().getCustomParam("glassgrps");
			
			boolean showAll = false;
			// exportdetail differs from export only in passing showAll true to the export task.
			if("exportdetail".equalsIgnoreCase(key)) {
				showAll = true;
			}
			
			Long recPlanId = this.getView().getFormShowParameter().getCustomParam("planmodelid");
			// Everything the export task needs is packed into this map, including the raw model
			// JSON, so the task can rebuild the query on its own.
			Map<String, Object> taskParam = new HashMap<String, Object>();
			taskParam.put("enableMore", enableMore);
			taskParam.put("recPlanId", recPlanId);
			taskParam.put("paramModel", param);
			taskParam.put("glassgrps", glassgrps);
			taskParam.put("showAll", showAll);
			taskParam.put("export", true);
			taskParam.put("isRelation", this.getPageCache().get("isRelation"));
			ExportTaskDownTask.createAndDispatchTask(taskParam, this, this.getView());
		}else if("analyze".equals(key)) {// 差异分析
			// 判断是否有执行任务，如果有，不支持重复执行刷新
			DynamicObjectCollection existTasks = TaskDao.getExistTasks(paramModel);
			if (existTasks != null && existTasks.size() > 0) {
				ShowConfirmUtil.showTaskConfirm(this.getView(), this.getPageCache(), existTasks);
				return;
			}
			// The analyze dialog is modal, 400 by 400; its return data is handled in the
			// frm_analyze branch of closedCallBack.
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("frm_analyze");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			StyleCss styleCss = new StyleCss();
			styleCss.setWidth("400");
			styleCss.setHeight("400");
			parameter.getOpenStyle().setInlineStyleCss(styleCss);
			parameter.setCloseCallBack(new CloseCallBack(this,"frm_analyze"));
			this.getView().showForm(parameter);
		}
		else if("relation".equals(key)){// 勾稽        
	        List<String> fieldNameList = new ArrayList<>(16);
	        // Reloads the current task's cached difference rows and fills fieldNameList with their
	        // column names for fillEntry.
	        List<Row> diffList = DetailDataFormat.initCacheRowList(fieldNameList, taskId, Boolean.FALSE);
		        
			// 若无明细数据，需要显示一行空行
			if (diffList.size() == 0) {
				AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
				model.beginInit();
				TableValueSetter vs = new TableValueSetter();
				model.batchCreateNewEntryRow("entryentity", vs);
				model.endInit();
				this.getView().updateView("entryentity");
			}
	        // 返回可能勾稽的id
	        Set<Long> ignoreIdSet = ReconDetailRelationRepair.execute(diffList);
	        if(ignoreIdSet.isEmpty()) {
	        		return;
	        }
	        // 重新过滤list,移除已勾稽的明细
	        diffList.removeIf(it ->ignoreIdSet.contains(it.getLong("billid"))
	        		|| ignoreIdSet.contains(it.getLong("vchid")));
	        // 删除明细数据，重新渲染
 			this.getModel().deleteEntryData("entryentity");
	        // When every row was removed, the paging state is reset to start 0, page size 1000 and
	        // row count 0, and one blank row is shown in their place.
	        if(diffList.isEmpty()) {
	        		DynamicObject bizObjData = this.getModel().getDataEntity(true);
			    	bizObjData.getDataEntityState().setEntryStartRowIndex("entryentity", 0);
		 			bizObjData.getDataEntityState().setEntryPageSize("entryentity", 1000);
		 			bizObjData.getDataEntityState().setEntryRowCount("entryentity", diffList.size());
		 			
		 			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		 			model.beginInit();
		 			TableValueSetter vs = new TableValueSetter();
		 			model.batchCreateNewEntryRow("entryentity", vs);
		 			model.endInit();
		 			this.getView().updateView("entryentity");
	        }else{
	        		// The remaining rows are redrawn through fillEntry, which rebuilds all grid
	        		// rows from the list.
	        		this.fillEntry(taskId, diffList, fieldNameList, paramModel);
	        }
		}else if ("exportentry".equals(key)) {
			this.exportEntry();
		} else if ("viewbillrelation".equals(key) || "viewvchrelation".equals(key)) {
			showRelationForm(key);
		}
	}
	
	/**
	 * Opens the business-flow relation view for the first selected row. For viewvchrelation it
	 * uses gl_voucher and vchid; otherwise it uses the entity number that fillEntry stored in
	 * entryname, with billid. A zero id only shows a tip, and no selection does nothing.
	 */
	private void showRelationForm(String key) {
        EntryGrid entryGrid = this.getControl("entryentity");
		int[] rows = entryGrid.getSelectRows();
		if (rows.length == 0) {
			return;
		}
		DynamicObject selectedRow = this.getModel().getEntryRowEntity("entryentity", rows[0]);
		String entiy;
		String showBillId;
		
		if("viewvchrelation".equals(key)) {
			long vchId = selectedRow.getLong("vchid");
			if (vchId == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("选择的明细行没有凭证或凭证Id为0，请重新选择。",  
						"ReconciliactionAssistDetailResultPlugin_3", "fi-ai-formplugin", new Object[0]));
				return;
			}
			entiy = "gl_voucher";
			showBillId = String.valueOf(vchId);
		}else {
			long billId = selectedRow.getLong("billid");
			if (billId == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("选择的明细行没有单据或单据Id为0，请重新选择。",
						"ReconciliactionAssistDetailResultPlugin_4", "fi-ai-formplugin", new Object[0]));
				return;
			}
			showBillId = String.valueOf(billId);
			entiy = selectedRow.getString("entryname");
		}
		BizFlowUtil.showBillRelation(this.getView(), entiy, showBillId);
	}

	/**
	 * Exports the current task's cached detail data directly, without a background task. It
	 * rebuilds the parameter model, looks up account names and fetches the export data set for the
	 * cached task id and batch number. ExportDetailService.getBillOrgMap copies the rows into
	 * exportRow and returns the bill orgs. The export utility writes those rows using the grid's
	 * own property set and base currency, and the returned URL is downloaded.
	 */
	private void exportEntry() {
		String param = this.getView().getFormShowParameter().getCustomParam("model");
		ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
		Map<String, String> acctNameMap = ExportDetailService.getAcctNameMap(paramModel);
		
		String taskId = this.getPageCache().get("id");
		String batchNo = this.getPageCache().get("batchno");
		Long recPlanId = this.getView().getFormShowParameter().getCustomParam("planmodelid");
		String enableMore = this.getPageCache().get("frm_detail_dapmul");
		
		// The flag is compared as text, so a missing cache entry counts as false; a null data set
		// means the task's cached data is gone.
		DataSet exportDataSet = DetailDataFormat.getExportDataSet("true".equals(enableMore), taskId, batchNo, recPlanId, paramModel, false);
		if(exportDataSet == null) {
			this.getView().showMessage(ResManager.loadKDString("缓存数据丢失，请重新进入对账差异明细表。",
					"ReconciliactionAssistDetailResultPlugin_2", "fi-ai-formplugin", new Object[0]));
			return;
		}
		
		ReconciliationAssistDetailExportUtil exportUtil = new ReconciliationAssistDetailExportUtil();
		DataEntityPropertyCollection propetyCol = getModel().getEntryEntity("entryentity").getDynamicObjectType()
				.getProperties();
		DynamicObject baseCurrency = (DynamicObject) getModel().getValue("basecurrency");
		
		List<Row> exportRow = new ArrayList<>(1000);
		final Map<Long, DynamicObject> billOrgMap = ExportDetailService.getBillOrgMap(exportDataSet, exportRow) ;
		String url = exportUtil.export(exportRow, propetyCol, baseCurrency, acctNameMap, billOrgMap);
		this.getView().download(url);
	}
	
	/**
	 * 获取业务系统选中的行
	 * @param taskId
	 * @param billId
	 * @param vchId
	 * @param detailDataType
	 * @return
	 */
	private Row getSelectedRowCache(String taskId, long billId, long vchId, DetailDataTypeEnum detailDataType) {
		Map<String, String> cacheIdMap = AppCacheHelper.getAll(taskId + detailDataType.getValue());
		if (cacheIdMap == null || cacheIdMap.size() == 0) {
			return null;
		}

		Row selectedRowCache = null;
		for (String cacheId : cacheIdMap.values()) {
			CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
			List<Row> cachedRows = cacheDataSet.getList(0, cacheDataSet.getRowCount());
			if (cachedRows == null || cachedRows.size() <= 0) {
				continue;
			}
			for (Row cachedRow : cachedRows) {
				long rowBillId = cachedRow.getLong("billid");
				long rowVchId = cachedRow.getLong("vchid");
				boolean notEqual = DetailDataTypeEnum.NOT_EQUAL == detailDataType 
									&& rowBillId == billId && rowVchId == vchId;
				boolean handBill = DetailDataTypeEnum.HAND_BILL == detailDataType 
									&& rowBillId == billId;
				boolean handVch = DetailDataTypeEnum.HAND_VCH == detailDataType 
						&& rowVchId == vchId;
				if (notEqual || handBill || handVch) {
					selectedRowCache = cachedRow;
					break;
				}
			}
			if (selectedRowCache != null) {
				break;
			}
		}
		return selectedRowCache;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("frm_analyze".equalsIgnoreCase(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData == null)
				return;
			String param = this.getView().getFormShowParameter().getCustomParam("model");
			String glassgrps = this.getView().getFormShowParameter().getCustomParam("glassgrps");
			ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param,
					ReconciliationParamModel.class);
			// The dialog returns a JSON map of strings; a missing or empty billid or voucherid
			// stays 0, and non-numeric text would throw from Long.parseLong.
			Map<String,String> ret = SerializationUtils.fromJsonString(returnData.toString(), Map.class);
			String billIdStr = ret.get("billid");
			long analyzeBillId = 0L;
			if(billIdStr != null && billIdStr.length() > 0) {
				analyzeBillId = Long.parseLong(billIdStr);
			}
			
			String voucherIdStr = ret.get("voucherid");
			long analyzeVoucherId = 0L;
			if(voucherIdStr != null && voucherIdStr.length() > 0) {
				analyzeVoucherId = Long.parseLong(voucherIdStr);
			}
			
			String ruleIds = ret.get("ruleids");
			if(ruleIds != null && ruleIds.length() > 0) {
				// A list such as "3,7" becomes the rule id set {3, 7}; without ruleids, the rule
				// ids already in the model are left unchanged.
				Set<Long> analyzeRuleIds = Stream.of(ruleIds.split(",")).map(v->Long.parseLong(v)).collect(Collectors.toSet());
				paramModel.setAnalyzeRuleIds(analyzeRuleIds);
			}
			
			boolean printDataSet = Boolean.parseBoolean(ret.get("printDataSet"));
			paramModel.setAnalyzeMode();
			paramModel.setPrintDataSet(printDataSet);
			paramModel.setAnalyzeBillId(analyzeBillId);
			paramModel.setAnalyzeVoucherId(analyzeVoucherId);
			
			// The modified model exists only in this JSON handed to asynQuery; the form's own
			// model parameter is unchanged, so onProgress and later toolbar actions still read the
			// original values.
			param = SerializationUtils.toJsonString(paramModel);
			// The rest repeats the refresh sequence: clear the grid, show progress, hide both
			// summary links, disable refresh and restart the bar from 0.
			this.getModel().deleteEntryData("entryentity");				
			this.showProgressView();
			this.getView().setVisible(Boolean.FALSE, new String[] {"showsumlink"});
			this.getView().setVisible(Boolean.FALSE, new String[] {"execsum"});			
			this.getView().setEnable(Boolean.FALSE, new String[] {"refresh"});
			this.getPageCache().put("isFist", "1");
			ProgressBar bar = this.getControl(KEY_PROGRESSBARAP1);
			bar.setPercent(0);
	        bar.start();
			this.asynQuery(false, false, param, glassgrps);
		}else if("taskcloseback".equals(actionId)) {
			Map<String, Object> result = (Map<String, Object>)closedCallBackEvent.getReturnData();
			ExportTaskDownTask.download(result, this.getView());
		}
	}

	/**
	 * Cancels the exportentry operation when the grid has no rows, showing the same tip that
	 * itemClick uses.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if(args.getSource() instanceof ExportEntry) {
			ExportEntry opt = (ExportEntry) args.getSource();
			String optKey = opt.getOperateKey();
			if("exportentry".equals(optKey)) {
				DynamicObjectCollection dyEties = getModel().getEntryEntity("entryentity");
				if (dyEties == null || dyEties.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("没有要引出的数据。", "ReconciliactionAssistDetailResultPlugin_0", "fi-ai-formplugin", new Object[0]));
					args.setCancel(true);
				}
			}
		}
	}
	
	@Override
	public void onProgress(ProgressEvent progressevent) {
		// 从缓存中获取当前执行任务信息
		String batchNo = this.getPageCache().get("batchno");
		String taskId = this.getPageCache().get("id");
		ProgressBar bar = this.getControl(KEY_PROGRESSBARAP1);
		TaskStatusEnum taskStatus = TaskStatusEnum.DOING;
		try {
			// No task has been started yet, or the task has written no cache entry yet; the bar
			// keeps ticking and nothing changes.
			if (null == batchNo || null == taskId) {
				return;
			}
			String taskCache = AppCacheHelper.getTaskCache(batchNo, taskId);
			if (StringUtils.isEmpty(taskCache)) {
				return;
			}
			TaskInfo taskInfo = SerializationUtils.deSerializeFromBase64(taskCache);
			taskStatus = taskInfo.getTaskStatus();
			// An error status or error code that comes with an error array stops the bar at 100,
			// hides it, enables refresh and shows error[1] (error[0] when it is the only one). The
			// block further down handles the same condition when the array is null.
			if (TaskStatusEnum.ERROR == taskStatus || ReconcilationResultEnum.error == taskInfo.getCode()) {
				String[] error = taskInfo.getError();
				if (error != null) {
					bar.stop();
					progressevent.setProgress(100);
					this.getView().setVisible(false, new String[] {KEY_PROGRESSBARAP1, KEY_PROGRESSLABEL1});
					this.getView().setEnable(true, new String[] {"refresh"});
					this.getView().showMessage(error.length == 1 ? error[0] : error[1]);
					return;
				}
			}
			// A percent of 100 before FINISHED is shown as 98, so the bar does not look complete
			// before the rows are rendered; for example 100 with status DOING shows 98.
			Integer progress = taskInfo.getPercent();
			if (progress != null && 100 == progress && taskStatus != TaskStatusEnum.FINISHED) {
				progress = 98;
			}
			// An error without an error array falls back to a generic message; with two or more
			// entries error[1] is shown, and with one entry error[0].
			if (TaskStatusEnum.ERROR == taskStatus || ReconcilationResultEnum.error == taskInfo.getCode()) {
				bar.stop();
				this.getView().setVisible(false, new String[] {KEY_PROGRESSBARAP1, KEY_PROGRESSLABEL1});
				this.getView().setEnable(true, new String[] {"refresh"});
				String[] error = taskInfo.getError();
				String errorMsg = "";
				if (error == null) {
					errorMsg = ResManager.loadKDString("对账任务执行异常", "ReconciliactionAssistResultFormPlugin_14",
							"fi-frm-formplugin", new Object[] {});
				} else if (error.length == 1) {
					errorMsg = error[0];
				} else {
					errorMsg = error[1];
				}
				this.getView().showMessage(errorMsg);
				return;
			} else {
				// 判断对账任务是否被停止
				if (TaskStatusEnum.STOPPED == taskStatus) {
					bar.stop();
					this.getView().setVisible(false, new String[] {KEY_PROGRESSBARAP1, KEY_PROGRESSLABEL1});
					this.getView().setEnable(true, new String[] {"refresh"});
					this.getView().showMessage(ResManager.loadKDString("对账任务已被终止，请重新发起对账",
							"ReconciliactionAssistResultFormPlugin_16", "fi-frm-formplugin", new Object[] {}));
					return;
				} else if (TaskStatusEnum.FINISHED == taskStatus) {
					// 如果status位完成状态，则result应该有数据，正常渲染
					bar.stop();
					String param = this.getView().getFormShowParameter().getCustomParam("model");
					ReconciliationParamModel paramModel = SerializationUtils
							.fromJsonString(param, ReconciliationParamModel.class);
					// The grid is shown before the data arrives, so fillEntry below draws into a
					// visible grid.
					this.showDataGridView();
					// 业务不平原因提示
					Object objBizRestParam = this.getView().getFormShowParameter()
							.getCustomParam("ai_gldata3_bizrst_tip");
					if (objBizRestParam == null) {
						objBizRestParam = "";
					}
					try {					
						// When the bizdesc value already contains the tip text, rendering stops
						// here, and the log download, fill, summary and progress update below are
						// skipped.
						Object bizDesc = this.getModel().getValue("bizdesc");
						if(bizDesc != null && bizDesc.toString().contains(objBizRestParam.toString())) {
							return;
						}
					} catch (Exception e) {
						
					}
					
					// The analysis log is stored in the frm app cache under the task id; it is
					// removed before downloading, so analyze.log is offered only once.
					IAppCache cache = AppCache.get("frm");
					String frmLoggerCacheKey = "frmLogger" + this.getPageCache().get("id");
					String frmLogMsg = cache.get(frmLoggerCacheKey, String.class);
					if(frmLogMsg != null) {
						cache.remove(frmLoggerCacheKey);
						FrmCommonUtil.downloadLog(this.getView(), "analyze.log", frmLogMsg);
					}

					List<String> fieldNameList = new ArrayList<>(16);
					String dapMulEnable = this.getPageCache().get("frm_detail_dapmul");
					// Loads the finished task's difference rows and fills fieldNameList; the
					// dapmul flag cached by asynQuery selects how the rows are read.
					List<Row> diffList = DetailDataFormat.getDiffList("true".equals(dapMulEnable), fieldNameList, batchNo, taskId, false);
					// fillEntry marks the task id as "doing" and then "done", so any value stops
					// later ticks of the same task from rebuilding the grid.
					if (CollectionUtils.isNotEmpty(diffList) && this.getPageCache().get(taskId + "_fillEntry") == null) {
						// 此处再渲染
						this.fillEntry(taskId, diffList, fieldNameList, paramModel);
					}
					this.fillRecDetailSummary(taskId);
					// Id and source-type columns are hidden; fillEntry still fills them because
					// drill-down and the relation views read them.
					this.getView().setVisible(false,new String[] {"billid","entryid","vchid","sourcetype"});
				}
				progressevent.setProgress(progress);
				return;
			}
		} catch (Exception e) {
			// Any failure is logged, the bar is forced to 100 and stopped, and the grid is shown
			// with the error text attached to the message.
			logger.error("明细表对账报错", e);
			bar.stop();
			progressevent.setProgress(100);
			this.showDataGridView();
			this.getView().showMessage(ResManager.loadKDString("界面处理异常，请联系管理员！", "ReconciliactionAssistDetailResultPlugin_1",
					"fi-ai-formplugin", new Object[] {}), ThrowableHelper.toString(e), MessageTypes.Default);
			return;
		} finally {
			// 任务状态为执行完成或异常时，进行数据清理
			if (taskId != null && (TaskStatusEnum.ERROR == taskStatus || TaskStatusEnum.FINISHED == taskStatus)) {
				// A task id that is not numeric would throw here, inside finally.
				long taskIdLong = Long.parseLong(taskId);
				String detailVchSql = "DELETE FROM t_frm_detail_vch WHERE fid = ?";
				DB.execute(DBRoute.of("fi"), detailVchSql, new Object[]{taskIdLong});
			}
		}
	}
	
	/**
	 * 释放缓存
	 */
	@Override
	public void pageRelease(EventObject e) {
		AppCacheHelper.removeResultCache("ai_gldata3_resultCache_" + this.getPageCache().get("id"));
		AppCacheHelper.removeResultCache("ai_gldata3_amountCache_" + this.getPageCache().get("id"));
	}

	/**
	 * Fills the header from the parameter model; org and business app take only the first element
	 * of their collections, so both must be non-empty.
	 */
	private void fillHead(ReconciliationParamModel paramModel) {
		this.getModel().setValue("org", paramModel.getOrgIds().toArray(new Long[0])[0]);
		this.getModel().setValue("period", paramModel.getPeriodId());
		this.getModel().setValue("bizapp", paramModel.getAppIds().toArray(new String[0])[0]);
		this.getModel().setValue("bizassist", paramModel.getBizAssistStr());
		this.getModel().setValue("assist", paramModel.getAssistStr());
		this.getModel().setValue("difftype", paramModel.getDetailTypeEnum().getValue());
	}
	
	/**
	 * Switches from progress to grid view and enables refresh. When showAll is true the grid is
	 * not redrawn here. Errors from the redraw are logged at info level and not rethrown.
	 */
	private void showDataGridView() {
		this.getView().setEnable(Boolean.TRUE, new String[] {"refresh"});		
		this.getView().setVisible(Boolean.TRUE, new String[] {"entryentity"});
		this.getView().setVisible(Boolean.FALSE, new String[] {KEY_PROGRESSBARAP1, KEY_PROGRESSLABEL1, "flexpanelap2"});
		try {
			String showAll = this.getPageCache().get("showAll");
			if (!Boolean.parseBoolean(showAll)) {
				this.getView().updateView("entryentity");
			}
		} catch (Throwable e) {
			logger.info(this.getClass().getName() + "_refresh_error_" + ThrowableHelper.toString(e));
		}
	}
	
	/**
	 * Hides both the grid and the summary description while a task runs.
	 */
	private void showProgressView() {
		this.getView().setVisible(Boolean.TRUE, new String[] {KEY_PROGRESSBARAP1, KEY_PROGRESSLABEL1, "flexpanelap2"});
		this.getView().setVisible(Boolean.FALSE, new String[] {"entryentity", "sumdescflex2"});
	}

	/**
	 * Rebuilds all grid rows from the difference rows in one batch. It resolves assist names,
	 * voucher numbers and bill orgs first, then sets each column by row index through a
	 * TableValueSetter. The page cache marks the task "doing" at the start and "done" at the end;
	 * onProgress uses that mark to avoid filling twice.
	 */
	private void fillEntry(String taskId, List<Row> diffList, List<String> fieldNameList, ReconciliationParamModel paramModel) {
		// 此处再渲染
		this.getPageCache().put(taskId + "_fillEntry", "doing");
		Long recPlanId = this.getView().getFormShowParameter().getCustomParam("planmodelid");
		Map<Integer, String> indexAssistMap = DetailDataFormat.initAssistIndexMap(recPlanId, paramModel);
		
		DynamicObject bizAppRefGlConfig = RptBizAppConfigServiceHelper
				.getBizAppRefGlConfig(
						paramModel.getAppIds().toArray(new String[0])[0]);
		// Voucher ids are read from the rptvchid/rptvchno columns only when the app's GL config
		// has vchidtype "2". Any config at all sets GL_FROM_OTHER, which turns off voucher
		// drill-down in cellClick.
		boolean isVchIdStr = bizAppRefGlConfig != null && "2".equals(bizAppRefGlConfig.getString("vchidtype"));	
		if(bizAppRefGlConfig != null) {
			this.getPageCache().put("GL_FROM_OTHER", "true");
		}
		
		Map<String, Map<String, String>> baseDataName = new HashMap<String, Map<String, String>>(5);
		Map<String, String> vchMap = new HashMap<String, String>(1000);
		Map<Object, DynamicObject> acctMaps = new HashMap<Object, DynamicObject>(6);
		// initBaseData fills the three maps passed in, so they must be created empty before the
		// call; vchMap later maps voucher id to voucher number.
		DetailDataFormat.initBaseData(diffList, fieldNameList, indexAssistMap, baseDataName, vchMap, acctMaps, isVchIdStr);
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Rows are created between beginInit and endInit, and the view is refreshed once after
		// endInit.
		model.beginInit();
		model.deleteEntryData("entryentity");
		TableValueSetter vs = new TableValueSetter();
		Object baseCurrency = this.getModel().getValue("basecurrency");
		Set<Long> queryBillOrgIds = new HashSet<>(10);
		// Collects distinct non-zero bill org ids so that all orgs are loaded in a single bos_org
		// query.
		for (int i = 0; i < diffList.size(); i++) {
			Row row = diffList.get(i);
			Long billorg = row.getLong("billorg");
			if (null == billorg || billorg == 0L) {
				continue;
			}
			queryBillOrgIds.add(billorg);
		}
		DynamicObject[] billOrgs = BusinessDataServiceHelper.load("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "in", queryBillOrgIds)});
		final Map<Long, DynamicObject> billOrgMap = Arrays.stream(billOrgs).collect(Collectors.toMap(org -> org.getLong("id"), org -> org));

		for (int i = 0; i < diffList.size(); i++) {
			Row item = diffList.get(i);
			
			long pid = FrmRowUtil.getLongVal(item, "pid", 0L);
			long rid = FrmRowUtil.getLongVal(item, "rid", 0L);
			// A row with nodesize exactly 1 is a leaf; any other value, including a missing one
			// read as 0, marks it as a group node.
			long nodesize = FrmRowUtil.getIntVal(item, "nodesize", 0);
			vs.set("pid", pid, i);
			vs.set("id", rid, i);
			vs.set("entryid", rid, i);
			vs.set("isgroupnode", nodesize != 1, i);
			vs.set("currency", baseCurrency, i);
			
			// 核算组织
			long billorg = FrmRowUtil.getLongVal(item, "billorg", 0L);
			if(billorg != 0) {
				DynamicObject org = billOrgMap.get(billorg);
				if (org != null) {
					// A loaded org is shown as number and name, for example number 01 with name X
					// shows "01 X"; an org that was not loaded shows its raw id.
					String showVal = org.getString("number") + " " + org.getString("name");
					vs.set("billorg", showVal, i);
				} else {
					vs.set("billorg", billorg, i);
				}	
				// The business debit/credit direction is only set on rows that carry a bill org.
				vs.set("bizdc", item.getInteger("bizdc"), i);
			}			
			// 单据编号
			Long billId = item.getLong("billid");
			if(billId != 0) {
				vs.set("billno", item.getString("billno"), i);
				vs.set("billid", billId, i);
				String billEntity = item.getString("billentity");
				// billentity is shown by its metadata display name, while entryname keeps the
				// entity number that cellClick and showRelationForm open.
				vs.set("billentity", MetadataServiceHelper.getDataEntityType(billEntity).getDisplayName().getLocaleValue(), i);
				vs.set("entryname", billEntity, i);
				String billAssist = DetailDataFormat.getBizAssist(indexAssistMap, baseDataName, item);
				vs.set("billassist", billAssist, i);
				vs.set("billamount", item.getBigDecimal("billamount"), i);
			}
			// 凭证编号
			String vchId = item.getString("vchid");
			vs.set("acctnum", item.getLong("account"), i);
			if(StringUtils.isNotEmpty(vchId)) {
				// In string-id mode the report's own voucher id and number are shown; otherwise
				// the number comes from vchMap, built by initBaseData.
				if (isVchIdStr) {
					vs.set("vchid", item.getString("rptvchid"), i);
					vs.set("vchno", item.getString("rptvchno"), i);
				} else {
					vs.set("vchid", vchId, i);
					vs.set("vchno", vchMap.get(vchId), i);
				}
				vs.set("dc", item.getInteger("vchdc"), i);
				vs.set("glamount", item.getBigDecimal("glamount"), i);
			}

			// The business amount, GL amount and difference are set on every row, whether or not
			// it has a bill or a voucher.
			vs.set("bizamt", item.getBigDecimal("bizamt"), i);
			vs.set("glamt", item.getBigDecimal("glamt"), i);
			vs.set("diff", item.getBigDecimal("diff"), i);
		}
		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
		this.getView().updateView("entryentity");
		this.getPageCache().put(taskId + "_fillEntry", "done");
	}
	
	/**
	 * 填充汇总数据
	 * @param taskId
	 */
	private void fillRecDetailSummary(String taskId) {
		IFormView view = this.getView();
		// 业务不平原因提示
		Object objBizRestParam = view.getFormShowParameter().getCustomParam("ai_gldata3_bizrst_tip");
		if(objBizRestParam != null) {
			Label lbBizDesc = getControl("bizdesc");
			lbBizDesc.setText(objBizRestParam.toString() + "：");
		}			
		Object objGlRestParam = view.getFormShowParameter().getCustomParam("ai_gldata3_glrst_tip");
		if(objGlRestParam != null) {
			Label lbGlDesc = getControl("gldesc");
			lbGlDesc.setText(objGlRestParam.toString() + "：");
		}		
		
		String[] cacheSum = AppCacheHelper.getList(taskId + ".detail.summery");
		final ReconDiffSummeryModel summeryModel = new ReconDiffSummeryModel();
		for (String cacheObj : cacheSum) {
			summeryModel.add((ReconDiffSummeryModel) SerializationUtils.fromJsonString(cacheObj, ReconDiffSummeryModel.class));
		}
		// 借方汇总数据
		this.getModel().setValue("debitamount_app", summeryModel.getBizDebitTotalAmount());
		this.getModel().setValue("debitamount_gl", summeryModel.getGlDebitTotalAmount());
		this.getModel().setValue("debitamount_diff", summeryModel.getBizDebitTotalAmount().subtract(summeryModel.getGlDebitTotalAmount()));
		this.getModel().setValue("debitamount_equal", summeryModel.getDebitEqualAmount());
		// 贷方汇总数据
		this.getModel().setValue("creditamount_app", summeryModel.getBizCreditTotalAmount());
		this.getModel().setValue("creditamount_gl", summeryModel.getGlCreditTotalAmount());
		this.getModel().setValue("creditamount_diff", summeryModel.getBizCreditTotalAmount().subtract(summeryModel.getGlCreditTotalAmount()));
		this.getModel().setValue("creditamount_equal", summeryModel.getCreditEqualAmount());
		
		String notAllDataStr = AppCacheHelper.getResultCache("DETAIL_NOT_ALL:" + taskId);
		boolean notAllData = StringUtils.isEmpty(notAllDataStr) ? Boolean.FALSE : Boolean.parseBoolean(notAllDataStr);
		
		view.setVisible(notAllData, new String[] {"showsumlink", "execsumflex"});		
		view.setVisible(!notAllData, new String[] {"sumflex", "sumdescflex2"});
	}	

	@Override
	public void cellClick(CellClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		if (!"entryentity".equals(entryGrid.getEntryKey())) {
			return;
		}
		String evtKey = evt.getFieldKey();
		IDataModel model = this.getModel();
		int rowIndex = model.getEntryCurrentRowIndex("entryentity");
		if ("billno".equals(evtKey)) {
			Object objEntryName = model.getValue("entryname", rowIndex);
			if (objEntryName == null || StringUtils.isEmpty(objEntryName.toString())) {
				return;
			}
			Object objBillId = model.getValue("billid", rowIndex);
			if (objBillId == null || StringUtils.isEmpty(objBillId.toString())) {
				return;
			}
			openFormByPKId(objBillId, objEntryName.toString());
		} else if ("vchno".equals(evtKey)) {
			// String-mode voucher ids are only possible when the GL config exists, which also sets
			// GL_FROM_OTHER, so such ids return here before the numeric parse below.
			String glFromOther = this.getPageCache().get("GL_FROM_OTHER");
			if("true".equals(glFromOther)) {
				return;
			}
			
			Object objVchId = model.getValue("vchid", rowIndex);
			if (objVchId == null || StringUtils.isEmpty(objVchId.toString())) {
				return;
			}
			long vchId = Long.parseLong(objVchId.toString());
			if (0 == vchId) {
				return;
			}
			openFormByPKId(objVchId, "gl_voucher");
			
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
		
	}
	
	/**
	 * Opens the record read-only in the main tab area, using the show type that FIMetaDataUtil
	 * returns for the entity.
	 */
	private void openFormByPKId(Object pkId, String entity) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(entity);
		parameter.setPkId(pkId);
		parameter.getOpenStyle().setShowType(FIMetaDataUtil.getShowType(entity));
		parameter.getOpenStyle().setTargetKey("_submaintab_");
		parameter.setStatus(OperationStatus.VIEW);
		this.getView().showForm(parameter);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// stopTask is the callback of the running-task confirm; the ids to stop are read from the
		// page cache that showTaskConfirm was given.
		if ("stopTask".equals(messageBoxClosedEvent.getCallBackId())) {
			ShowConfirmUtil.taskConfirm(messageBoxClosedEvent, this.getPageCache().get("existTaskIds"), this.getView());
		}
	}

}
