/*
 * Drives the editor for reconciliation data-fetch rules, where each row of the entry grid ties a
 * business object to a common filter, a data filter, an amount formula and an amount type. Clicks
 * on the description fields open condition, formula, amount-type or assist dialogs, and
 * closedCallBack writes each dialog's result back into the current row's tag and description
 * fields. Before Save, every row is validated and reduced to a composite key so that duplicate
 * rows, and one object configured with both balance types, are rejected. After binding, the form
 * uses the opener's custom parameters to set toolbar visibility and editability, highlights
 * matching rows, and rebuilds the assist factor cache. The page cache holds the state these
 * methods share: field trees and non-field lists per business object, function-type XML, the
 * highlighted row ids and the assist factor map.
 */
package kd.fi.frm.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.operate.Save;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.SingleTaskContext;
import kd.fi.frm.common.builder.getvaluehandle.AmountGetHandle;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.model.Expression;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.ReturnData;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.util.BuildHelper;
import kd.fi.frm.common.util.EntityFieldTreeOption;
import kd.fi.frm.common.util.EntityFieldTreeResult;
import kd.fi.frm.common.util.EntityTreeUtil;
import kd.fi.frm.common.util.ExpressionType;
import kd.fi.frm.common.util.FrmStringUtil;
import kd.fi.frm.common.util.ReconciliactionConfigUtil;
import kd.fi.frm.formplugin.assist.FactorInfo;

/**
 * One instance takes three roles: form plugin, F7 pre-selection listener for four basedata fields,
 * and cell-click listener on the entry grid. All of these callbacks therefore share the same page
 * cache and model.
 */
public class ReconciliactionConfigFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ReconciliationFormConstant, CellClickListener {

    private static final Log logger = LogFactory.getLog(ReconciliactionConfigFormPlugin.class);

    /**
     * Key of the header basedata field holding the amount type bill; beforeF7Select limits its
     * list to the current business app.
     */
    private static final String AMOUNT_TYPE = "amounttype";
    /**
     * Key of the row-level amount type field, whose F7 list is limited to entry ids of the bill
     * chosen in AMOUNT_TYPE.
     */
    private static final String AMT_TYPE = "amttype";
    private static final String BIZAPP = "bizapp";
    /**
     * Key of the basedata field whose F7 list beforeF7Select limits to BaseFormModel entities.
     */
    public static final String ASSIST = "bizassist";
    public static final String BIZ_ASSIST = "assist";
    public static final String DATA_FILTER_DESC = "datafilterdesc";
    public static final String DATA_FILTER = "datafilter";
    public static final String ENTRY_FILTER_DESC = "entryfilterdesc";
    public static final String ENTRY_FILTER = "entryfilter";
    public static final String COMMON_FILTER = "commonfilter";
    public static final String AMOUNT_DESC = "amountdesc";
    public static final String AMOUNTTYPE_DESC = "amounttypedesc";
    private static final String AMOUNTTYPE_BTN = "amountbtn";
    public static final String AMOUNT = "amount";
    public static final String BIZ_OBJ = "bizobj";
    /**
     * Prefix of the page-cache key for tree nodes the dialogs must not offer as fields; click and
     * cellDoubleClick append "_" plus the business object name.
     */
    private static final String NON_FIELDS = "nonFields";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    public static final String CREATE_ORG = "createorg";
    private static final String ENTRY = "entryentity";
    private static final String ENTRY_BTN_AP = "entrybtnap";
    private static final String BAR_SAVE = "bar_save";
    private static final String BAR_DELETE = "bar_delete";
    private static final String INSERT_ENTRY = "insertentry";
    private static final String ENTITY_AI_RECCOMMONFILTER = "frm_rec_common_filter";
    /**
     * Page-cache key for a comma-joined list of highlighted row ids; itemClick only allows preview
     * for rows found in it when a plan detail id is present.
     */
    private static final String PREVIEW_ENTRY = "previewEntry";
    /**
     * Serves three purposes: key of a clickable control, action id of the assist dialog's close
     * callback, and model field holding the joined assist names.
     */
    private static final String KEY_ASSIST = "reconassist";

    @Override
    public void initialize() {
        super.initialize();
        // Each getControl result is cast to BasedataEdit, so all four keys must name basedata
        // fields on this form, or registration fails here.
        BasedataEdit amountTypeF7 = this.getView().getControl(AMOUNT_TYPE);
        amountTypeF7.addBeforeF7SelectListener(this);

        BasedataEdit amtTypeF7 = this.getView().getControl(AMT_TYPE);
        amtTypeF7.addBeforeF7SelectListener(this);

        BasedataEdit commonfilterF7 = this.getView().getControl(COMMON_FILTER);
        commonfilterF7.addBeforeF7SelectListener(this);

        BasedataEdit bizAssistfilterF7 = this.getView().getControl(ASSIST);
        bizAssistfilterF7.addBeforeF7SelectListener(this);

        this.addClickListeners(DATA_FILTER_DESC, AMOUNT_DESC, ENTRY_FILTER_DESC);
        this.addItemClickListeners("tbmain");
    }

    /**
     * Adds click handling for the amount-type description and the assist field, and cell clicks on
     * the entry grid, which only cellDoubleClick acts on.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(AMOUNTTYPE_DESC, KEY_ASSIST);
        EntryGrid entryGrid = this.getControl(ENTRY);
        entryGrid.addCellClickListener(this);
    }

    /**
     * Validation runs only for Save. The first failing check sets the cancel flag and message,
     * shows a notification and returns, so each save attempt reports at most one error.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        super.beforeDoOperation(e);
        // 创建单次任务上下文
        ISingleTaskContext context = new SingleTaskContext();

        // 数据校验
        if (e.getSource() instanceof Save) {
            // 保存前，处理行不能重复校验
            DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY);
            // Maps a business object number to the datatype values "1" and "4" seen for it; it is
            // checked after the loop.
            Map<String, Set<String>> checkDataTypeMap = new HashMap<>();
            // Number-to-name lookup, used only to put readable object names into error messages.
            Map<String, String> numberNameMap = new HashMap<>();
            String type = null;
            String entity = null;
            // One-based display row number used in every message; it advances only after a row
            // passes all checks.
            int index = 1;
            Long comFilterPkId = 0L;
            // rowInfoSet detects a repeated row key, and rowInfoMap remembers the row number that
            // first produced it, so the message can name both rows.
            Set<String> rowInfoSet = new HashSet<>();
            Map<String, Integer> rowInfoMap = new HashMap<>();

            // 获取所有通用条件的信息
            Map<Long, String> allCommonFilterMap = getAllCommonFilterInfo();

            for (DynamicObject entry : entries) {
                type = (String) entry.get("datatype");
                // Reset per row so a row without a business object compares its common filter
                // against null rather than the previous row's object.
                entity = null;
                DynamicObject dyBizObj = entry.getDynamicObject(BIZ_OBJ);
                DynamicObject dyComFilter = (DynamicObject) entry.get(COMMON_FILTER);

                StringBuilder sbRowInfo = new StringBuilder();
                // 行的唯一标识由取值类型、业务对象、通用设置、单据过滤、金额公式和取数类型组成
                sbRowInfo.append(type).append('-');
                // Only rows whose datatype is "0" get the period, bizdate and data-filter checks
                // below; every other value skips them.
                if ("0".equals(type)) {
                    // 初始化配置要求通用设置中会计期间和业务日期为空，且单据过滤不能为空
                    DynamicObject commonFilter = (DynamicObject) entry.get(COMMON_FILTER);
                    // The filter is reloaded with only period and bizdate, because the row's
                    // reference object is not relied on to carry those fields. A row without a
                    // common filter has neither.
                    commonFilter = commonFilter == null ? null : BusinessDataServiceHelper.loadSingle(commonFilter.getLong("id"),
                            ENTITY_AI_RECCOMMONFILTER, "period,bizdate");
                    // With no common filter, period and bizdate both stay null and this row passes
                    // the first check.
                    String period = commonFilter == null ? null : commonFilter.getString("period");
                    String bizdate = commonFilter == null ? null : commonFilter.getString("bizdate");
                    String filter = entry.getString(DATA_FILTER_DESC);
                    if (StringUtils.isNotEmpty(period) || StringUtils.isNotEmpty(bizdate)) {
                        String errMsg = String.format(
                                ResManager.loadKDString("第%d行为初始化配置，通用设置中”会计期间“和”业务日期“应为空。",
                                        "ReconciliactionConfigFormPlugin_0", "fi-frm-formplugin", new Object[0]),
                                index);
                        e.setCancelMessage(errMsg);
                        e.setCancel(true);
                        this.getView().showErrorNotification(errMsg);
                        return;
                    }
                    if (StringUtils.isEmpty(filter)) {
                        String errMsg = String.format(
                                ResManager.loadKDString("第%d行为初始化配置，单据过滤字段不能为空。",
                                        "ReconciliactionConfigFormPlugin_1", "fi-frm-formplugin", new Object[0]),
                                index);
                        e.setCancelMessage(errMsg);
                        e.setCancel(true);
                        this.getView().showErrorNotification(errMsg);
                        return;
                    }
                }
                // A business object is required to compile the amount formula; without one, the
                // row's key gets no entity segment and the formula check is skipped.
                if (dyBizObj != null) {
                    entity = dyBizObj.getString("number");
                    numberNameMap.put(entity, dyBizObj.getString("name"));
                    // The source type must be set before AmountGetHandle is built, so the formula
                    // compiles against this row's entity and not the previous row's.
                    context.setSrcEntityType(MetadataServiceHelper.getDataEntityType(entity));
                    AmountGetHandle amountHandle = new AmountGetHandle(context, entry.getString("amount_tag"));
                    // 编译金额取值公式
                    amountHandle.Compile();

                    // 检查变量是否合法
                    Map<String, IVariableMode> amountFlds = new HashMap<>();
                    // Compiled variables are resolved into a field map. A map smaller or larger
                    // than the variable list is treated as a formula naming a property that does
                    // not fit, and the save is rejected.
                    BuildHelper.AddVarsToFldList(amountFlds, amountHandle.getVars());
                    if (amountFlds.size() != amountHandle.getVars().size()) {
                        // 校验不通过
                        e.setCancel(true);
                        String errMsg = String.format(
                                ResManager.loadKDString("第%d行金额取值公式配置的属性不正确", "ReconciliactionConfigFormPlugin_2",
                                        "fi-frm-formplugin", new Object[0]),
                                index);
                        e.setCancelMessage(errMsg);
                        this.getView().showErrorNotification(errMsg);
                        return;
                    }

                    // Only datatype "1" and "4" are recorded per object; the loop after all rows
                    // rejects an object that has collected both.
                    if ("1".equals(type) || "4".equals(type)) {
                        checkDataTypeMap.computeIfAbsent(entity, p -> new HashSet<>()).add(type);
                    }

                    sbRowInfo.append(entity).append('-');
                }

                // A row with a common filter must belong to the same business object as the row,
                // checked through the preloaded id-to-object map.
                if (dyComFilter != null) {
                    comFilterPkId = dyComFilter.getLong("id");
                    // 查询dyComFilter的业务单据，校验是否和取数公式所填写的业务对象一致
                    String comEntity = allCommonFilterMap.get(comFilterPkId);
                    // StringUtils.equals treats two nulls as equal. A filter whose id is missing
                    // from the map (null) fails against a non-null entity, and any filter fails on
                    // a row with no business object unless its mapped object is also null.
                    if (!StringUtils.equals(comEntity, entity)) {
                        // 校验不通过
                        e.setCancel(true);
                        String msg = String.format(ResManager.loadKDString("第%1$d行未查询到业务对象[%2$s]的名称为[%3$s]的通用设置，请检查",
                                "ReconciliactionConfigFormPlugin_12", "fi-frm-formplugin", new Object[0]), index,
                                numberNameMap.get(entity), dyComFilter.getString("name"));
                        e.setCancelMessage(msg);
                        this.getView().showErrorNotification(msg);
                        return;
                    }

                    sbRowInfo.append(comFilterPkId).append('-');
                }

                String dataFilterDesc = entry.getString(DATA_FILTER_DESC);
                String amountDesc = entry.getString(AMOUNT_DESC);
                DynamicObject amtType = (DynamicObject) entry.get(AMT_TYPE);

                // Descriptions enter the key as String hash codes. For example, a row of type "2",
                // object X, common filter 5 and amount type 7 gives "2-X-5-h1-h2-7", where h1 and
                // h2 are the two hashes.
                sbRowInfo.append(dataFilterDesc.hashCode()).append('-').append(amountDesc.hashCode()).append('-');
                if (amtType != null) {
                    sbRowInfo.append(amtType.getPkValue());
                }

                // A key seen before marks this row as a duplicate of the row stored in rowInfoMap.
                // For example, if rows 2 and 4 build the same key, the message names row 4 and row
                // 2.
                if (rowInfoSet.contains(sbRowInfo.toString())) {
                    e.setCancel(true);
                    String msg = String.format(
                            ResManager.loadKDString("第%1$d行分录与第%2$d行分录重复，请检查", "ReconciliactionConfigFormPlugin_13",
                                    "fi-frm-formplugin", new Object[0]),
                            index, rowInfoMap.get(sbRowInfo.toString()));
                    e.setCancelMessage(msg);
                    this.getView().showErrorNotification(msg);
                    return;
                } else {
                    rowInfoSet.add(sbRowInfo.toString());
                    rowInfoMap.put(sbRowInfo.toString(), index);
                }

                index++;
            }

            // Example: if object X has one row of datatype "1" and another of "4", its set has
            // size 2 and the save is cancelled with X's name in the message.
            for (Map.Entry<String, Set<String>> bizObjEntry : checkDataTypeMap.entrySet()) {
                // 同一业务对象只可以配置期初余额或期末余额
                entity = bizObjEntry.getKey();
                Set<String> dataTypes = bizObjEntry.getValue();
                if (dataTypes.size() > 1) {
                    e.setCancel(true);
                    String errMsg = String.format(
                            ResManager.loadKDString("业务对象[%s]取数规则的取值类型不允许同时配置期初余额和期末余额",
                                    "ReconciliactionConfigFormPlugin_5", "fi-frm-formplugin", new Object[0]),
                            numberNameMap.get(entity));
                    e.setCancelMessage(errMsg);

                    this.getView().showErrorNotification(errMsg);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A blank row goes directly below the current one; with row 2 current, the new row takes
        // index 3.
        if (INSERT_ENTRY.equalsIgnoreCase(e.getOperateKey())) {
            int index = this.getModel().getEntryCurrentRowIndex(ENTRY);
            this.getModel().insertEntryRow(ENTRY, index + 1);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Preview needs exactly one selected row, and that row must already be saved, since an
        // unsaved row has id 0.
        if ("bar_preview".equals(itemKey)) {
            IDataModel model = this.getModel();
            int[] rows = ((AbstractGrid) this.getControl(ENTRY)).getEntryState().getSelectedRows();
            if (rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一行。",
                        "ReconciliactionConfigFormPlugin_17", "fi-frm-formplugin", new Object[0]));
                return;
            }
            if (rows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("最多只能选择一行。",
                        "ReconciliactionConfigFormPlugin_18", "fi-frm-formplugin", new Object[0]));
                return;
            }

            int rowIndex = rows[0];
            long selectedEntryId = this.getModel().getEntryRowEntity(ENTRY, rowIndex).getLong("id");
            if (0L == selectedEntryId) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存取数规则再进行预览。",
                        "ReconciliactionConfigFormPlugin_34", "fi-frm-formplugin", new Object[0]));
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("frm_rec_preview");
            IFormView parentView = this.getView().getParentView();
            // When embedded in a reconciliation scheme form, the plan id comes from the parent's
            // model and must be saved there. Otherwise it is passed through from this form's own
            // "planId" parameter.
            if (parentView != null && ("ai_reconciliation_scheme".equals(parentView.getEntityId())
                    || "frm_reconciliation_scheme".equals(parentView.getEntityId()))) {
                Object planId = parentView.getModel().getValue("id");
                if (planId == null || "0".equals(String.valueOf(planId))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存对账方案再进行预览。",
                            "ReconciliactionConfigFormPlugin_33", "fi-frm-formplugin", new Object[0]));
                    return;
                }
                showParameter.setCustomParam("planId", planId);
                // The row's amount type id is forwarded only in the scheme case.
                showParameter.setCustomParam("amttype", this.getModel().getValue("amttype_id", rowIndex));
            } else {
                showParameter.setCustomParam("planId", formShowParameter.getCustomParam("planId"));
            }
            String modelJson = (String) formShowParameter.getCustomParam("model");
            showParameter.setCustomParam("model", modelJson);

            Long planDetailId = (Long) formShowParameter.getCustomParam("planDetailId");
            // Coming from a plan detail, only highlighted rows may be previewed. The check is a
            // substring test of the row id against the comma-joined PREVIEW_ENTRY value filled by
            // afterBindData.
            if (planDetailId != null) {
                // 是从对账方案来预览的
                List amountTypeList = SerializationUtils.fromJsonString(
                        (String) formShowParameter.getCustomParam("amountTypeIds"), List.class);
                if (getPageCache().get(PREVIEW_ENTRY) == null || !getPageCache().get(PREVIEW_ENTRY)
                        .contains(model.getEntryRowEntity(ENTRY, rowIndex).getString("id"))) {
                    // 当前行非高亮行，不支持预览
                    Set<String> amtNames = this.getAmtName(amountTypeList);
                    this.getView()
                            .showTipNotification(String.format(ResManager.loadKDString("请选择高亮的取数规则进行预览。",
                                    "ReconciliactionConfigFormPlugin_22", "fi-frm-formplugin", new Object[0]),
                                    SerializationUtils.toJsonString(amtNames)));
                    return;
                }
            }

            // Raw expressions (the _TAG fields) and their display texts are both passed, so the
            // preview can run the filter and also show it.
            Object ruleEntryId = model.getEntryRowEntity(ENTRY, rowIndex).getPkValue();
            showParameter.setCustomParam("ruleEntryId", ruleEntryId);
            showParameter.setCustomParam("amountTypeIds", formShowParameter.getCustomParam("amountTypeIds"));
            showParameter.setCustomParam("assistType", getView().getFormShowParameter().getCustomParam("assistType"));
            showParameter.setCustomParam("planDetailId", getView().getFormShowParameter().getCustomParam("planDetailId"));
            showParameter.getCustomParams().put("account", formShowParameter.getCustomParam("account"));
            showParameter.setCustomParam("assist", formShowParameter.getCustomParam("assist"));
            showParameter.setCustomParam("bizassist", getView().getFormShowParameter().getCustomParam("bizassist"));
            showParameter.setCustomParam("bizobj", this.getModel().getValue("bizobj_id", rowIndex));
            showParameter.setCustomParam("bizapp", this.getModel().getValue("bizapp_id"));

            showParameter.setCustomParam("datafilter", this.getModel().getValue("datafilter_TAG", rowIndex));
            showParameter.setCustomParam("datafilterdesc", this.getModel().getValue("datafilterdesc", rowIndex));
            showParameter.setCustomParam("amount", this.getModel().getValue("amount_TAG", rowIndex));
            showParameter.setCustomParam("amountdesc", this.getModel().getValue("amountdesc", rowIndex));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // On close, closedCallBack compares the returned data filter with the row's own filter
            // and may offer to copy it back.
            showParameter.setCloseCallBack(new CloseCallBack(this, "frm_rec_preview"));
            this.getView().showForm(showParameter);
        } else if ("selectid".equalsIgnoreCase(itemKey)) {
            // Shows the primary keys of the selected rows joined by commas; for example, rows with
            // pks 101 and 102 give "101,102", and an empty selection gives an empty message.
            int[] rows = ((AbstractGrid) this.getControl(ENTRY)).getEntryState().getSelectedRows();

            List<Object> pks = new ArrayList<>(rows.length);
            for (int row : rows) {
                pks.add(this.getModel().getEntryRowEntity(ENTRY, row).getPkValue());
            }
            this.getView()
                    .showMessage(pks.stream().map(v -> v.toString()).collect(Collectors.joining(",")));
        } else if ("addnew".equalsIgnoreCase(itemKey)) {
            // Opens a new rule bill built by the shared utility, then closes this view.
            BillShowParameter billShowParameter = ReconciliactionConfigUtil.buildBillShowParameter(this.getView(),
                    Boolean.FALSE, OperationStatus.ADDNEW, "addnew");
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "reconciliactionconfig"));
            this.getView().showForm(billShowParameter);
            this.getView().close();
        } else if ("copy".equalsIgnoreCase(itemKey)) {
            BillShowParameter billShowParameter = ReconciliactionConfigUtil.buildBillShowParameter(this.getView(),
                    Boolean.FALSE, null, "copy");
            // The copy source is the "pkId" custom parameter of this form, opened with copy flags
            // and without copying related entities.
            Object id = formShowParameter.getCustomParam("pkId");
            billShowParameter.getCustomParams().put("status", "COPY");
            billShowParameter.getCustomParams().put("iscopy", Boolean.TRUE);
            billShowParameter.getCustomParams().put("isCopyRelateEntity", Boolean.FALSE);
            billShowParameter.setPkId(id);
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "reconciliactionconfig"));
            this.getView().showForm(billShowParameter);
            this.getView().close();
        } else if ("onlyamount".equals(itemKey)) {
            // Toggle stored as presence in the page cache: a first click stores "true", a second
            // removes it. showFormulaForm forwards the current value, null when off.
            IPageCache pageCache = this.getView().getPageCache();
            String onlyAmount = pageCache.get("onlyamount");
            if (onlyAmount == null) {
                pageCache.put("onlyamount", "true");
                this.getView().showTipNotification("only amount");
            } else {
                pageCache.remove("onlyamount");
                this.getView().showTipNotification("all decimal");
            }
        }
    }

    /**
     * Looks up the names of the given amount type ids in one query; duplicate names collapse
     * because a set is returned.
     */
    private Set<String> getAmtName(List amountTypeList) {
        Set<String> amtNames = new HashSet<>();
        QFilter entryIdFilter = new QFilter("id", "in", amountTypeList);
        DynamicObjectCollection amountTypes = QueryServiceHelper.query("frm_amouttype_layout", "name",
                new QFilter[]{entryIdFilter});
        for (DynamicObject amountType : amountTypes) {
            amtNames.add(amountType.getString("name"));
        }
        return amtNames;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The current row's business object decides the cache keys. For object name X they are
        // "datafilter_X" and "nonFields_X"; with no object they are "datafilter_" and "nonFields".
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // 读取源单据
        MainEntityType srcMainET = this.readSrcMainET();
        String cacheKey = "";
        String nonFieldCacheKey = NON_FIELDS;
        String bizObjName = "";
        if (srcMainET != null) {
            bizObjName = srcMainET.getName();
            nonFieldCacheKey = NON_FIELDS + "_" + bizObjName;
        }

        int index = 0;
        switch (key) {
            case DATA_FILTER_DESC: {
                index = this.getModel().getEntryCurrentRowIndex(ENTRY);
                cacheKey = DATA_FILTER + "_" + bizObjName;
                // fillFields must run first so the field tree is in the cache under cacheKey
                // before showConditionForm reads it.
                this.fillFields(DATA_FILTER, cacheKey, nonFieldCacheKey, ExpressionType.Condition, true,
                        null);
                this.showConditionForm(index, DATA_FILTER, this.getPageCache().get(cacheKey), nonFieldCacheKey);
                break;
            }
            case ENTRY_FILTER_DESC: {
                index = this.getModel().getEntryCurrentRowIndex(ENTRY);
                cacheKey = ENTRY_FILTER + "_" + bizObjName;
                this.fillFields(ENTRY_FILTER, cacheKey, nonFieldCacheKey, ExpressionType.Condition, true,
                        null);
                this.showConditionForm(index, ENTRY_FILTER, this.getPageCache().get(cacheKey), nonFieldCacheKey);
                break;
            }
            case AMOUNT_DESC: {
                // No fillFields call on this path, so only an amount tree already cached under
                // "amount_" plus the object name is read here.
                cacheKey = AMOUNT + "_" + bizObjName;
                this.showFormulaForm(ENTRY, "amount_TAG", AMOUNT_DESC, this.getPageCache().get(cacheKey),
                        nonFieldCacheKey);
                break;
            }
            case AMOUNTTYPE_DESC : {
                // Finds the amount type bill of the current business app and opens it for editing,
                // or opens a new one if the app has none or no app is set.
                Object app = this.getModel().getValue(BIZAPP);
                String appId = app == null ? null : ((DynamicObject) app).getPkValue().toString();
                QFilter appFilter = new QFilter(BIZAPP, "=", appId);
                DynamicObject amtTypeObj = appId == null ? null : QueryServiceHelper.queryOne("frm_amount_type", "id",
                        new QFilter[]{appFilter});
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("frm_amount_type");
                if (amtTypeObj != null) {
                    showParameter.setPkId(amtTypeObj.getString("id"));
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setCustomParam("operate", "edit");
                } else {
                    showParameter.setStatus(OperationStatus.ADDNEW);
                }
                showParameter.getCustomParams().put("bizapp", appId);
                // Closing this dialog reaches closedCallBack with AMOUNTTYPE_BTN, which runs
                // setAmountType whether or not data is returned.
                showParameter.setCloseCallBack(new CloseCallBack(this, AMOUNTTYPE_BTN));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);

                break;
            }

            case KEY_ASSIST:
                FormShowParameter assistF7Form = new FormShowParameter();
                assistF7Form.setFormId("frm_recon_assistf7");
                assistF7Form.setCloseCallBack(new CloseCallBack(this, KEY_ASSIST));
                assistF7Form.getOpenStyle().setShowType(ShowType.Modal);
                // The dialog receives the Base64 factor map cached by afterBindData or by the
                // previous assist callback, so it opens with the current selection.
                String factorString = getPageCache().get("assist.factorInfo");
                assistF7Form.setCustomParam("info", factorString);
                getView().showForm(assistF7Form);
                break;

            default:
                break;
        }
    }

    /**
     * Packs the current row's formula and description into an Expression JSON for the formula
     * dialog. The dialog opens only when the row has a business object; otherwise nothing is
     * shown.
     */
    private void showFormulaForm(String entityKey, String expressionFldKey, String sourceCtrlKey, String fieldNodes,
                                 String nonFieldCacheKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("frm_formula");
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
        String expression = (String) this.getModel().getValue(expressionFldKey, rowIndex);
        String descFldValue = (String) this.getModel().getValue(sourceCtrlKey, rowIndex);
        Expression exprObj = new Expression();
        // 设置到表达式属性中
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        // The description goes under the default language only, whatever language the user works
        // in.
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);

        String formulaJson = SerializationUtils.toJsonString(exprObj);
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("treeViewRootVisible", Boolean.FALSE);
        showParameter.getCustomParams().put("expressionType", ExpressionType.Formula.name());
        showParameter.getCustomParams().put("onlyamount", getPageCache().get("onlyamount"));
        showParameter.getCustomParams().put("build", Boolean.FALSE);

        // 读取源单据
        DynamicObject sourceBill = (DynamicObject) this.getModel().getValue(BIZ_OBJ, rowIndex);
        if (sourceBill != null) {
            // The business object's primary key is its form number string, and the dialog uses it
            // to read the entity's fields.
            String srcFormNumber = (String) sourceBill.getPkValue();
            showParameter.getCustomParams().put("entitynumber", srcFormNumber);
            // 添加函数类型树
            String funcsXML = getPageCache().get("functiontypes");
            if (StringUtils.isBlank(funcsXML)) {
                FunctionTypes functionTypes = DapFunctionTypes.get();
                // 转换为XML
                funcsXML = FunctionTypes.serializeToXML(functionTypes);
                getPageCache().put("functiontypes", funcsXML);
            }

            showParameter.getCustomParams().put("functiontypes", funcsXML);
            // The action id is the description field key (amountdesc), which closedCallBack maps
            // to a formula write-back.
            showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Cached pageCacheShiftMBtn lists the toolbar keys kept for this page; bar_preview is
        // included only inside a reconciliation scheme.
        Object planId = null;
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && ("ai_reconciliation_scheme".equals(parentView.getEntityId())
                || "frm_reconciliation_scheme".equals(parentView.getEntityId()))) {
            this.getPageCache().put("pageCacheShiftMBtn", "selectid,onlyamount,bar_preview");
            planId = parentView.getModel().getValue("id");
        } else {
            this.getPageCache().put("pageCacheShiftMBtn", "selectid,onlyamount");
            planId = this.getView().getFormShowParameter().getCustomParam("planId");
        }

        // Preview is shown only when a plan id is known, from either the parent scheme or the
        // opener's parameter.
        this.getView().setVisible(planId != null, "bar_preview");

        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
        DynamicObject app = (DynamicObject) this.getModel().getValue(BIZAPP);
        // True only when the parameter is Boolean.TRUE; absent or false gives false.
        boolean dataRuleF7Flag = param.getCustomParam("dataRuleF7Flag") == null ? false
                : param.getCustomParam("dataRuleF7Flag") == Boolean.TRUE ? true : false;
        // Outside data-rule F7 mode, new and copy are hidden.
        if (!dataRuleF7Flag) {
            this.getView().setVisible(Boolean.FALSE, "addnew");
            this.getView().setVisible(Boolean.FALSE, "copy");
        }

        // The app comes from the bill first. In F7 mode with no app on the bill, it falls back to
        // the bizAppId and bizAppName parameters, which must then be present.
        String appId = null;
        String appName = null;
        if (app != null) {
            appId = app.getPkValue().toString();
            appName = app.getString(NAME);
        } else if (dataRuleF7Flag) {
            appId = param.getCustomParams().get("bizAppId").toString();
            appName = param.getCustomParams().get("bizAppName").toString();
        }
        // The amount-type description shows the app name only when an amount type bill exists for
        // that app.
        if (appId != null) {
            QFilter appFilter = new QFilter(BIZAPP, "=", appId);
            DynamicObject amtTypeObj = QueryServiceHelper.queryOne("frm_amount_type", "id",
                    new QFilter[]{appFilter});
            if (amtTypeObj != null) {
                this.getModel().setValue(AMOUNTTYPE_DESC, appName);
            }
        }
        Boolean preset;
        // In F7 mode preset and operate come from parameters, and operate must be present. addnew
        // and copy prefill app and organizations, and every listed mode locks the app.
        if (dataRuleF7Flag) {
            preset = (Boolean) param.getCustomParam("preset");
            String operate = param.getCustomParam("operate").toString();
            switch (operate) {
                case "addnew":
                case "copy":
                    this.getModel().setValue(BIZAPP, param.getCustomParam("bizAppId"));
                    this.getModel().setValue(CREATE_ORG, param.getCustomParam("useorg")); // 创建者所在组织
                    this.getModel().setValue("useorg", param.getCustomParam("useorg")); // 使用组织
                    this.getView().setEnable(Boolean.FALSE, BIZAPP);
                    break;
                case "edit":
                    this.getView().setEnable(Boolean.FALSE, BIZAPP);
                    break;
                // View mode disables the header, entry grid and entry buttons, and hides the entry
                // buttons and save.
                case "view":
                    this.getView().setEnable(Boolean.FALSE, NUMBER, NAME, BIZAPP, AMOUNTTYPE_DESC, ASSIST, ENTRY,
                            ENTRY_BTN_AP);
                    this.getView().setVisible(Boolean.FALSE, ENTRY_BTN_AP, BAR_SAVE);
                    break;
                default:
                    break;
            }
        } else {
            // Outside F7 mode, preset is read from the bill itself, and a passed useorg is applied
            // to both organization fields.
            preset = this.getModel().getDataEntity().getBoolean("preset");
            Object useOrg = param.getCustomParams().get("useorg");
            if (useOrg != null) {
                this.getModel().setValue(CREATE_ORG, useOrg); // 创建者所在组织
                this.getModel().setValue("useorg", useOrg); // 使用组织
            }
        }

        // Preset rules cannot be deleted.
        this.getView().setVisible(!preset, new String[]{BAR_DELETE});

        // Summary mode is read-only and highlights the rows relevant to the calling
        // reconciliation.
        if (param.getCustomParam("summary") != null && (Boolean) param.getCustomParam("summary")) {
            this.getModel().setValue("viewstatus", Boolean.valueOf(true));
            this.getView().setEnable(Boolean.FALSE, NUMBER, NAME, BIZAPP, ASSIST, ENTRY_BTN_AP, AMOUNTTYPE_DESC);
            this.getView().setVisible(Boolean.FALSE, ENTRY_BTN_AP, BAR_SAVE, BAR_DELETE);

            // The depreciation special case applies only when the app id equals this one fixed id.
            // Its isuse_depredetail parameter is read for the first org in the model, and a
            // missing value means false.
            boolean needSpFilter = "83bfebc800001aac".equals(appId);
            boolean faDepreBySum = true;
            ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(
                    (String) param.getCustomParam("model"), ReconciliationParamModel.class);
            if (needSpFilter) {
                Long orgId = paramModel.getOrgIds().toArray(new Long[0])[0];
                AppParam appParam = new AppParam(appId, "10", orgId, 0L);
                Object faParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam,
                        "isuse_depredetail");
                faDepreBySum = faParam == null ? false : Boolean.parseBoolean(faParam.toString());
            }

            // Renumbering seq as 1..n makes seq - 1 equal each row's index, which the highlight
            // lists below rely on.
            int index = 1;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY);
            for (DynamicObject row : entryEntity) {
                row.set("seq", index++);
            }
            List amountTypeList = SerializationUtils.fromJsonString(
                    (String) param.getCustomParam("amountTypeIds"), List.class);
            List<Integer> seqs = new ArrayList<>();
            if (amountTypeList != null) {
                for (DynamicObject entry : entryEntity) {
                    // For fa_depre_sum rows (in the special app), "splitamount" also matches
                    // inside "totalsplitamount". With the parameter true, a formula containing
                    // only "splitamount" is skipped; with it false, any formula containing
                    // "totalsplitamount" is skipped.
                    if ("fa_depre_sum".equalsIgnoreCase(entry.getString("bizobj.id")) && needSpFilter) {
                        boolean rule_SplitSum = entry.getString("amount_tag").contains("totalsplitamount");
                        boolean rule_SplitDetail = entry.getString("amount_tag").contains("splitamount");
                        boolean sumFlag = faDepreBySum && !rule_SplitSum && rule_SplitDetail;
                        boolean detailFlag = !faDepreBySum && rule_SplitSum && rule_SplitDetail;
                        if (sumFlag || detailFlag) {
                            continue;
                        }
                    }
                    // The row's datatype must agree with the run. An init run keeps only Init rows
                    // (initFlag true means mismatch), and a non-init run drops Init rows.
                    boolean initFlag = paramModel.isInit() && !String.valueOf(BizDataTypeEnum.Init.getValue())
                            .equals(entry.getString("datatype"));
                    boolean notInitFlag = !paramModel.isInit() && String.valueOf(BizDataTypeEnum.Init.getValue())
                            .equals(entry.getString("datatype"));
                    // 已停用的取数规则不高亮
                    if (!initFlag && !notInitFlag && amountTypeList
                            .contains(((DynamicObject) entry.get(AMT_TYPE)).get("id"))
                            && !entry.getBoolean("disable")) {
                        seqs.add(entry.getInt("seq") - 1);
                        // Each highlighted row id is added to PREVIEW_ENTRY, which itemClick later
                        // checks before allowing preview.
                        String previewEntry = this.getPageCache().get(PREVIEW_ENTRY);
                        if (previewEntry == null) {
                            previewEntry = entry.getString("id");
                        } else {
                            previewEntry = previewEntry + "," + entry.getString("id");
                        }
                        this.getPageCache().put(PREVIEW_ENTRY, previewEntry);
                    }
                }
                // resetEntry moves the collected rows to the top and colors them; the list is then
                // cleared for reuse with matchDataRules.
                this.resetEntry(seqs, "#ffe4aa");
                seqs.clear();
            }

            // Rows whose id appears in matchDataRules get the same move and recording with a
            // second color.
            JSONArray matchDataRules = (JSONArray) param.getCustomParam("matchDataRules");
            if (matchDataRules != null && matchDataRules.size() > 0) {
                for (DynamicObject entry : entryEntity) {
                    if (matchDataRules.contains(entry.getLong("id"))) {
                        seqs.add(entry.getInt("seq") - 1);
                        String previewEntry = this.getPageCache().get(PREVIEW_ENTRY);
                        if (previewEntry == null) {
                            previewEntry = entry.getString("id");
                        } else {
                            previewEntry = previewEntry + "," + entry.getString("id");
                        }
                        this.getPageCache().put(PREVIEW_ENTRY, previewEntry);
                    }
                }
                this.resetEntry(seqs, "#ffd4aa");
            }
        }
        // Clears the dirty flag so the renumbering and highlighting done above do not count as
        // user edits.
        this.getModel().setDataChanged(false);

        // 获取选择的辅助资料
        DynamicObjectCollection assistEntry = this.getModel().getEntryEntity("assistentry");
        Map<Object, FactorInfo> factorInfoMap = new HashMap<>();
        List<String> showAssistName = new ArrayList<>();
        // Rebuilds the factor map from saved assist rows. Rows with no source number, or whose
        // base data entity or assistant data group cannot be found, are skipped.
        for (DynamicObject assist : assistEntry) {
            FactorInfo info = new FactorInfo();
            String entityId = assist.getString("sourcenumber");
            if (StringUtils.isEmpty(entityId)) {
                continue;
            }
            String bdtype = assist.getString("bdtype");
            String localeValue = "";
            // Base data types use the entity's display name. Assistant data types load the group
            // by numeric id, so sourcenumber must then be a number.
            if (AssistDataType.isBaseDataType(bdtype)) {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
                if (dataEntityType == null) {
                    continue;
                }
                localeValue = dataEntityType.getDisplayName().getLocaleValue();
            } else if (AssistDataType.isAssistantDataType(bdtype)) {
                DynamicObject assistGroup = BusinessDataServiceHelper.loadSingle("bos_assistantdatagroup",
                        "id,number,name", new QFilter[]{new QFilter("id", "=", Long.valueOf(entityId))});
                if (assistGroup == null) {
                    continue;
                }
                localeValue = assistGroup.getString("name");
            }

            info.setFactorName(localeValue);
            info.setSrcEntityName(localeValue);
            showAssistName.add(localeValue);
            info.setSrcPropKey(entityId);
            // Stored bdtype is one-based and FactorInfo is zero-based; for example, a stored "2"
            // becomes 1. closedCallBack adds the 1 back.
            info.setBDType(Integer.parseInt(bdtype) - 1);
            info.setSrcEntityNumber(entityId);
            factorInfoMap.put(entityId, info);
        }
        // Cached for the assist dialog opened from click.
        this.getPageCache().put("assist.factorInfo", SerializationUtils.serializeToBase64(factorInfoMap));
        // The joined display names are shortened to 100 characters by FrmStringUtil.substring
        // before being put into the field.
        this.getModel().setValue(KEY_ASSIST,
                FrmStringUtil.substring(String.join(",", showAssistName), 100));
        this.getModel().setDataChanged(false);
    }

    /**
     * Moves each listed row to index 0 one step at a time, then colors rows 0..n-1. With seqs
     * [2,5], row 2 goes to the top, then row 5 goes above it, so indices 0 and 1 are colored. This
     * relies on the list being in ascending row order.
     */
    private void resetEntry(List<Integer> seqs, String color) {
        for (int i = 0; i < seqs.size(); ++i) {
            for (int j = seqs.get(i); j > 0; --j) {
                this.getModel().moveEntryRowsUp(ENTRY, new int[]{j});
            }
        }
        int[] rowIndexes = new int[seqs.size()];
        for (int i = 0; i < seqs.size(); ++i) {
            rowIndexes[i] = i;
        }
        ((EntryGrid) this.getControl(ENTRY)).setRowBackcolor(color, rowIndexes);
    }

    /**
     * Returns metadata for the current row's business object, or null when the row has none. The
     * click handlers build their cache keys from this result.
     */
    private MainEntityType readSrcMainET() {
        MainEntityType srcMainET = null;
        // 读取源单据
        int index = this.getModel().getEntryCurrentRowIndex(ENTRY);
        DynamicObject sourceBill = (DynamicObject) this.getModel().getValue(BIZ_OBJ, index);
        if (sourceBill != null) {
            String srcFormNumber = (String) sourceBill.getPkValue();
            srcMainET = EntityMetadataCache.getDataEntityType(srcFormNumber);
        }
        return srcMainET;
    }

    /**
     * 初始化字段列表
     *
     * @param key                表达式字段标识
     * @param cacheKey           字段缓存Key
     * @param nonFieldCacheKey   非法字段列表缓存Key
     * @param type               构建公式的类型
     * @param readChildEntity    是否读取分录
     * @param fieldType          只生成该类型的属性，为空则全部生成
     */
    private void fillFields(String key, String cacheKey, String nonFieldCacheKey, ExpressionType type,
                            boolean readChildEntity, Class<?> fieldType) {
        // With no business object, an empty string is cached under the expression key itself (not
        // cacheKey). Otherwise the tree is built only when cacheKey holds nothing yet, so each
        // object's tree is built once per page.
        MainEntityType srcMainET = this.readSrcMainET();
        if (srcMainET == null) {
            this.getPageCache().put(key, "");
        } else {
            String treeNodes = this.getPageCache().get(cacheKey);
            if (StringUtils.isEmpty(treeNodes)) {
                EntityFieldTreeOption option = EntityFieldTreeOption.create();
                option.setEntityType(srcMainET);
                option.setReadEntryEntity(readChildEntity);
                option.setExprType(type);
                option.setFieldType(fieldType);
                EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);

                // 在此根节点生成一个新的根节点，把函数加进去
                TreeNode rootNode = new TreeNode("", "root", "");
                // Filter expressions also get the reconciliation function node and a period node
                // with seven child variables, placed before the entity's own fields. Formula trees
                // get neither.
                if (DATA_FILTER.equals(key) || ENTRY_FILTER.equals(key)) {
                    this.addFrmFunctionTreeNode(rootNode);
                    TreeNode conPeriodNode = new TreeNode("String", "con_period",
                            ResManager.loadKDString("对账期间", "ReconciliactionConfigFormPlugin_7",
                                    "fi-frm-formplugin", new Object[0]));
                    TreeNode conPeriodStart = new TreeNode("String", "con_startdate",
                            ResManager.loadKDString("开始日期", "ReconciliactionConfigFormPlugin_8",
                                    "fi-frm-formplugin", new Object[0]));
                    TreeNode conPeriodEnd = new TreeNode("String", "con_enddata",
                            ResManager.loadKDString("结束日期", "ReconciliactionConfigFormPlugin_9",
                                    "fi-frm-formplugin", new Object[0]));
                    TreeNode conPeriodYear = new TreeNode("String", "con_period_year",
                            ResManager.loadKDString("会计年度", "ReconciliactionConfigFormPlugin_10",
                                    "fi-frm-formplugin", new Object[0]));
                    TreeNode conPeriodMonth = new TreeNode("String", "con_period_number",
                            ResManager.loadKDString("期间数", "ReconciliactionConfigFormPlugin_11",
                                    "fi-frm-formplugin", new Object[0]));
                    // 上一期间最后一天
                    TreeNode prePeriodEndDate = new TreeNode("String", "con_preperiod_enddate",
                            ResManager.loadKDString("上一期间最后一天",
                                    "ReconciliactionConfigFormPlugin_16", "fi-frm-formplugin", new Object[0]));
                    // 长期间
                    TreeNode longPeriod = new TreeNode("String", "con_period",
                            ResManager.loadKDString("期间", "ReconciliactionConfigFormPlugin_25",
                                    "fi-frm-formplugin", new Object[0]));
                    // 短期间
                    TreeNode shortPeriod = new TreeNode("String", "short_period",
                            ResManager.loadKDString("短期间", "ReconciliactionConfigFormPlugin_26",
                                    "fi-frm-formplugin", new Object[0]));

                    conPeriodNode.addChild(conPeriodStart);
                    conPeriodNode.addChild(conPeriodEnd);
                    conPeriodNode.addChild(conPeriodYear);
                    conPeriodNode.addChild(conPeriodMonth);
                    conPeriodNode.addChild(prePeriodEndDate);
                    conPeriodNode.addChild(longPeriod);
                    conPeriodNode.addChild(shortPeriod);
                    rootNode.addChild(conPeriodNode);
                }

                // The entity field tree hangs below the added nodes, and the root is opened so its
                // children show on first display.
                TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
                rootNode.addChild(tree);
                rootNode.setIsOpened(true);
                this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(rootNode));
                String nonFdStr = this.getPageCache().get(nonFieldCacheKey);
                // "root" is always added to the non-field list so the artificial root cannot be
                // picked as a field.
                result.getNonFields().add("root");
                // An existing non-field set is merged rather than replaced, because different
                // expression keys share one non-field key per object.
                if (nonFdStr != null) {
                    Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
                    nonSet.addAll(result.getNonFields());
                    this.getPageCache().put(nonFieldCacheKey, SerializationUtils.toJsonString(nonSet));
                } else {
                    this.getPageCache().put(nonFieldCacheKey, SerializationUtils.toJsonString(result.getNonFields()));
                }
            }
        }
    }

    // 添加函数类型树节点
    private void addFrmFunctionTreeNode(TreeNode rootNode) {
        // Each child node's id carries the call template with its parameter names, such as leafid
        // with entityId and filterValue, and its text is the localized label.
        TreeNode functionNode = new TreeNode("String", "frm_function",
                ResManager.loadKDString("对账函数", "ReconciliactionConfigFormPlugin_27", "fi-frm-formplugin",
                        new Object[0]));
        //        获取下级明细数据函数
        TreeNode leafIdFunction = new TreeNode("String", "('leafid[entityId,filterValue]')",
                ResManager.loadKDString("获取下级数据函数", "ReconciliactionConfigFormPlugin_28",
                        "fi-frm-formplugin", new Object[0]));
        functionNode.addChild(leafIdFunction);
        //        存货期初余额分段取数
        TreeNode balancePeriodFunction = new TreeNode("String", "balanceperiod(period,endperiod,short_period)",
                ResManager.loadKDString("存货期初余额分段取数函数", "ReconciliactionConfigFormPlugin_29",
                        "fi-frm-formplugin", new Object[0]));
        functionNode.addChild(balancePeriodFunction);
        //        基础数据取数
        TreeNode getBaseDataIdFunction = new TreeNode("String", "('getbasedataid[entityId,filterField,filterValue]')",
                ResManager.loadKDString("基础资料取数函数", "ReconciliactionConfigFormPlugin_30",
                        "fi-frm-formplugin", new Object[0]));
        functionNode.addChild(getBaseDataIdFunction);
        //        辅助数据取数
        TreeNode getAssistantDataIdFunction = new TreeNode("String", "('getassistantdataid[groupNumber,filterField,filterValue]')",
                ResManager.loadKDString("辅助资料取数函数", "ReconciliactionConfigFormPlugin_31",
                        "fi-frm-formplugin", new Object[0]));
        functionNode.addChild(getAssistantDataIdFunction);
        //        基础资料中的辅助资料取数
        TreeNode getBaseDataIdByAssistantFunction = new TreeNode("String", "('getbasedataidbyassistant[entityId,assistantField,groupNumber,filterValue]')",
                ResManager.loadKDString("基础资料中的辅助资料取数函数", "ReconciliactionConfigFormPlugin_32",
                        "fi-frm-formplugin", new Object[0]));
        functionNode.addChild(getBaseDataIdByAssistantFunction);

        rootNode.addChild(functionNode);
    }

    private void showConditionForm(int rowIndex, String sourceCtrlKey, String fieldNodes, String nonFieldCacheKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("frm_condition");
        // Reads the row's raw condition from the "_TAG" field; for example, "datafilter" reads
        // "datafilter_TAG".
        String conditionJson = (String) this.getModel().getValue(sourceCtrlKey + "_TAG", rowIndex);
        showParameter.getCustomParams().put("formula", conditionJson);

        // 读取源单据
        DynamicObject sourceBill = (DynamicObject) this.getModel().getValue(BIZ_OBJ, rowIndex);
        if (sourceBill != null) {
            String srcFormNumber = (String) sourceBill.getPkValue();
            showParameter.getCustomParams().put("entitynumber", srcFormNumber);
            showParameter.getCustomParams().put("treenodes", fieldNodes);
            showParameter.getCustomParams().put("treeViewRootVisible", Boolean.FALSE);
            showParameter.setCustomParam(NON_FIELDS, this.getPageCache().get(nonFieldCacheKey));
            // The "functiontypes" value set here is replaced by the function-type XML put further
            // down.
            showParameter.getCustomParams().put("functiontypes", conditionJson);
            showParameter.getCustomParams().put("expressionType", ExpressionType.Condition.name());
            // 添加函数类型树
            String funcsXML = getPageCache().get("functiontypes");
            if (StringUtils.isBlank(funcsXML)) {
                FunctionTypes functionTypes = DapFunctionTypes.get();

                funcsXML = FunctionTypes.serializeToXML(functionTypes);
                getPageCache().put("functiontypes", funcsXML);
            }
            showParameter.getCustomParams().put("functiontypes", funcsXML);

            // The action id is "datafilter" or "entryfilter", which closedCallBack maps to a
            // condition write-back with type 0.
            showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handled before the null-data check so the amount type is refreshed even when the dialog
        // returns nothing.
        if (AMOUNTTYPE_BTN.equals(e.getActionId())) {
            // 返回时设置取数类型
            this.setAmountType();
        }
        Object data = e.getReturnData();
        if (data == null) {
            return;
        }

        // Condition dialogs save the full returned JSON (type 0), while the formula dialog saves
        // only the bare expression (type 1).
        if (DATA_FILTER.equals(e.getActionId())) {
            receiveExpressionSet(e, ENTRY, DATA_FILTER, DATA_FILTER_DESC, 0);
        } else if (ENTRY_FILTER.equals(e.getActionId())) {
            receiveExpressionSet(e, ENTRY, ENTRY_FILTER, ENTRY_FILTER_DESC, 0);
        } else if (AMOUNT_DESC.equals(e.getActionId())) {
            receiveExpressionSet(e, ENTRY, AMOUNT, AMOUNT_DESC, 1);
        } else if ("frm_rec_preview".equals(e.getActionId())) {
            // If the preview returns a data filter different from the row's own, the returned map
            // is stashed in the page cache and a confirm asks whether to copy it back.
            // confirmCallBack reads the stash.
            Map<String, Object> ret = (Map<String, Object>) data;
            Object dataFilterTag = ret.get("dataFilterTag");
            Object ruleEntryId = ret.get("ruleEntryId");
            Optional<DynamicObject> foundEntry = this.getModel().getEntryEntity(ENTRY).stream()
                    .filter(v -> v.getPkValue().equals(ruleEntryId)).findAny();
            if (!foundEntry.isPresent()) return;
            DynamicObject entry = foundEntry.get();
            if (!entry.get("datafilter_tag").equals(dataFilterTag)) {
                this.getView().getPageCache().put("frm_rec_preview", SerializationUtils.toJsonString(ret));
                this.getView().showConfirm(
                        ResManager.loadKDString("检测到单据过滤有变更，是否回填界面？", "ReconciliactionConfigFormPlugin_21",
                                "fi-frm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("frm_rec_preview", this));
            }
        } else if (KEY_ASSIST.equals(e.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) data;
            Object closeType = returnData.get("closeType");
            // Anything but an "ok" close leaves the assist selection unchanged.
            if (!"ok".equalsIgnoreCase(closeType.toString())) {
                return;
            }

            Map<Object, FactorInfo> factorInfoMap = (Map<Object, FactorInfo>) returnData.get("factorInfoMap");
            this.getPageCache().put("assist.factorInfo", SerializationUtils.serializeToBase64(factorInfoMap));
            // Existing assist rows are removed first, so the rows created below replace the whole
            // selection.
            this.getModel().deleteEntryData("assistentry");

            if (factorInfoMap.isEmpty()) {
                this.getModel().deleteEntryData("assistentry");
                this.getModel().setValue(KEY_ASSIST, null);
                return;
            }

            List<FactorInfo> selectAssists = new ArrayList<>(factorInfoMap.values());
            List<String> showAssistName = new ArrayList<>(selectAssists.size());
            for (FactorInfo factorInfo : selectAssists) {
                int rowIndex = this.getModel().createNewEntryRow("assistentry");
                DynamicObject row = this.getModel().getEntryRowEntity("assistentry", rowIndex);
                // Adds 1 back to the zero-based FactorInfo type, matching the one-based value
                // afterBindData reads.
                row.set("bdtype", (1 + factorInfo.getBDType()));
                row.set("sourcenumber", factorInfo.getSrcPropKey());

                showAssistName.add(factorInfo.getSrcEntityName());
            }
            this.getView().updateView("assistentry");
            String showAssist = String.join(",", showAssistName);
            // Joined names longer than 100 characters are cut to the first 100.
            showAssist = showAssist.length() > 100 ? showAssist.substring(0, 100) : showAssist;
            this.getModel().setValue(KEY_ASSIST, showAssist);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("frm_rec_preview".equals(callBackId)) {
            // Only a Yes result copies the stashed filter tag and description into the matching
            // row. The stash is removed whatever the answer.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                Map<String, Object> ret = SerializationUtils
                        .fromJsonString(this.getView().getPageCache().get("frm_rec_preview"), Map.class);
                Object dataFilterTag = ret.get("dataFilterTag");
                Object dataFilterDesc = ret.get("dataFilterDesc");
                Object ruleEntryId = ret.get("ruleEntryId");
                Optional<DynamicObject> foundEntry = this.getModel().getEntryEntity(ENTRY).stream()
                        .filter(v -> v.getPkValue().equals(ruleEntryId)).findAny();
                if (!foundEntry.isPresent()) return;
                DynamicObject entry = foundEntry.get();
                entry.set("datafilter_tag", dataFilterTag);
                entry.set(DATA_FILTER_DESC, dataFilterDesc);
                this.getView().updateView(ENTRY);
            }
            this.getView().getPageCache().remove("frm_rec_preview");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Publishes this rule's id to the parent page cache under "ruleId", or "" for a null id.
        // Any failure, such as having no parent view, is swallowed so closing goes on.
        Object ruleId = this.getModel().getValue("id");
        try {
            this.getView().getParentView().getService(IPageCache.class).put("ruleId",
                    ruleId == null ? "" : String.valueOf(ruleId));
        } catch (Throwable th) {//有的界面没有父视图
        }
        super.beforeClosed(e);
    }

    /**
     * Writes a dialog result into the current row. A blank return clears both the expression tag
     * and the description.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey,
                                      String expressionFldKey, String descFldKey, int type) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnJson = (String) closedCallBackEvent.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex(entityKey);
            if (StringUtils.isBlank(returnJson)) {
                this.getModel().setValue(expressionFldKey + "_TAG", "", row);
                this.getModel().setValue(descFldKey, "", row);
            } else {
                ReturnData returnData = SerializationUtils.fromJsonString(returnJson, ReturnData.class);
                Expression exprObj = SerializationUtils.fromJsonString(returnData.getDataStr(), Expression.class);
                if (type == 1) {
                    // 如果是公式，就只读取公式表达式
                    this.getModel().setValue(expressionFldKey + "_TAG", exprObj.getExpression(), row);
                } else {
                    // 默认保存原表达式
                    this.getModel().setValue(expressionFldKey + "_TAG", returnData.getDataStr(), row);
                }
                // The stored description is the translated expression text, or "" when that text
                // is blank.
                String desc = exprObj.getDescription().toString();
                if (StringUtils.isNotEmpty(exprObj.getExprTran().trim())) {
                    desc = exprObj.getExprTran();
                } else {
                    desc = "";
                }
                // Descriptions longer than 1000 characters are cut to 999; for example, a
                // 1500-character text is stored as its first 999 characters.
                if (desc.length() > 1000) {
                    desc = desc.substring(0, 999);
                }
                this.getModel().setValue(descFldKey, desc, row);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if (AMOUNT_TYPE.equals(name)) {
            // 设置过滤条件
            DynamicObject bizapp = (DynamicObject) this.getView().getModel().getValue(BIZAPP);
            if (null != bizapp) {
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(new QFilter(BIZAPP, "=", bizapp.getPkValue()));
            }
        } else if (AMT_TYPE.equals(name)) {
            // Row-level amount types are limited to the entry ids of the bill chosen in the
            // header; with no bill chosen, no filter is set.
            DynamicObject amountType = (DynamicObject) this.getView().getModel().getValue(AMOUNT_TYPE);
            if (null != amountType) {
                QFilter idFilter = new QFilter("id", "=", amountType.getPkValue());
                // String.join with one element returns it unchanged, which gives the alias entryId
                // used below.
                String selectFields = String.join(",", "entryentity.id entryId");
                DynamicObjectCollection entryRows = QueryServiceHelper.query("frm_amount_type",
                        selectFields, new QFilter[]{idFilter}, null);

                Set<Object> entryIds = new HashSet<>();
                for (DynamicObject entry : entryRows) {
                    entryIds.add(entry.get("entryId"));
                }

                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(new QFilter("id", "in", entryIds));
            }
        } else if (COMMON_FILTER.equals(name)) {
            // The common filter list receives the row's amount type pk ("" when none), the row's
            // datatype and the opener's amount type parameters, and it preselects the row's
            // current filter.
            IDataModel model = this.getModel();
            Object amountType = model.getValue(AMT_TYPE);
            String amtTypePk = "";
            if (amountType != null) {
                DynamicObject dyAmountType = (DynamicObject) amountType;
                amtTypePk = dyAmountType.getPkValue().toString();
            }
            IFormView view = this.getView();
            Object amountTypeIdNameCol = view.getFormShowParameter().getCustomParam("amountTypeIdNameCol");
            Object amountTypeDims = view.getFormShowParameter().getCustomParam("amountTypeDims");
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.setCustomParam("amountTypeIdNameCol", amountTypeIdNameCol);
            showParameter.setCustomParam("amountTypeDims", amountTypeDims);
            showParameter.setCustomParam("amtTypePk", amtTypePk);
            showParameter.setCustomParam("datatype",
                    model.getValue("datatype", model.getEntryCurrentRowIndex(ENTRY)));

            DynamicObject commonFilter = (DynamicObject) model.getValue(COMMON_FILTER,
                    model.getEntryCurrentRowIndex(ENTRY));
            if (commonFilter != null) {
                showParameter.setSelectedRow(commonFilter.getLong("id"));
            }
        } else if (ASSIST.equals(name)) {
            QFilter typeFilter = new QFilter("modeltype", "=", "BaseFormModel");
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.setFilter(typeFilter);
        }
    }

    /**
     * Fills the row's common filter from the filters defined for the business object. When there
     * are several, the first in the set's iteration order is used and the whole id set is cached
     * as JSON. When there are none, the field and the cache entry are cleared.
     */
    private void updateCommonFilter(Object bizObjId, int rowIndex) {
        QFilter idFilter = new QFilter(BIZ_OBJ, "=", bizObjId);
        String selectFields = String.join(",", "id");
        DynamicObjectCollection commonFilters = QueryServiceHelper.query(ENTITY_AI_RECCOMMONFILTER,
                selectFields, new QFilter[]{idFilter}, null);
        if (commonFilters.size() > 0) {
            Set<Object> filterIds = new HashSet<>();
            for (DynamicObject commonFilter : commonFilters) {
                filterIds.add(commonFilter.getString("id"));
            }

            if (filterIds.size() == 1) {
                this.getModel().setValue(COMMON_FILTER, filterIds.toArray(new String[0])[0], rowIndex);
            } else {
                this.getModel().setValue(COMMON_FILTER, filterIds.toArray(new String[0])[0], rowIndex);
                this.getPageCache().put(COMMON_FILTER, SerializationUtils.toJsonString(filterIds));
            }
        } else {
            this.getModel().setValue(COMMON_FILTER, null, rowIndex);
            this.getPageCache().put(COMMON_FILTER, null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
        // Dependent fields are cleared only on a real change: null to a value, a value to null, or
        // a different id. The first clause catches a null new value before the id comparison is
        // reached.
        if (BIZ_OBJ.equals(key)) {
            ChangeData data = e.getChangeSet()[0];
            DynamicObject newValue = (DynamicObject) data.getNewValue();
            DynamicObject oldValue = (DynamicObject) data.getOldValue();
            // 业务对象变更时清空该行相关配置
            if (((newValue == null) && (oldValue != null)) || ((oldValue == null) && (newValue != null)) || ((oldValue != null) && !(oldValue.getString("id").equals(newValue.getString("id"))))) {
                this.getModel().setValue("detailrule", null, rowIndex);
                this.getModel().setValue(COMMON_FILTER, null, rowIndex);
                this.getModel().setValue(DATA_FILTER_DESC, null, rowIndex);
                this.getModel().setValue(DATA_FILTER, null, rowIndex);
                this.getModel().setValue(AMT_TYPE, null, rowIndex);
                this.getModel().setValue(AMOUNT_DESC, null, rowIndex);
                this.getModel().setValue(AMOUNT, null, rowIndex);
            }

            // After the clearing, a new object gets its common filter filled automatically.
            if (newValue != null) {
                this.updateCommonFilter(newValue.getPkValue(), rowIndex);
            } else {
                this.getModel().setValue(COMMON_FILTER, null, rowIndex);
            }
        } else if (KEY_ASSIST.equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            // Clearing the assist text also removes the assist rows and the cached factor map, so
            // the assist dialog opens empty.
            if (StringUtils.isBlank(changeData.getNewValue())) {
                this.getModel().deleteEntryData("assistentry");
                this.getView().updateView("assistentry");
                this.getPageCache().remove("assist.factorInfo");
            }
        } else if (DATA_FILTER_DESC.equalsIgnoreCase(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            // Clearing the filter description also clears the stored filter and its tag, so no
            // hidden condition remains.
            if (StringUtils.isBlank(changeData.getNewValue())) {
                this.getModel().setValue(DATA_FILTER, null, rowIndex);
                this.getModel().setValue("datafilter_tag", null, rowIndex);
            }
        }
    }

    // 根据子应用设置取数类型
    private void setAmountType() {
        // Resets the amount type, then picks the first amount type bill of the current app and
        // shows the app name. With no app or no bill, the field stays empty.
        this.getModel().setValue(AMOUNT_TYPE, null);
        DynamicObject bizapp = (DynamicObject) this.getView().getModel().getValue(BIZAPP);

        if (null != bizapp) {
            QFilter idFilter = new QFilter(BIZAPP, "=", bizapp.getPkValue());
            String selectFields = String.join(",", "id, bizapp");
            DynamicObjectCollection amountTypes = QueryServiceHelper.query("frm_amount_type",
                    selectFields, new QFilter[]{idFilter}, null);
            if (amountTypes.size() > 0) {
                this.getModel().setValue(AMOUNT_TYPE, amountTypes.get(0).get("id"));
                this.getModel().setValue(AMOUNTTYPE_DESC, bizapp.getString("name"));
            }
        }
    }

    /**
     * 获取所有通用条件的信息
     *
     * @return map 按照如下格式：
     * key为通用设置的id，value为业务对象的number
     */
    private Map<Long, String> getAllCommonFilterInfo() {
        // Reads every common filter whose id is not 0 into a map from filter id to bizobj.id. The
        // DataSet is closed in finally even if the iteration throws.
        Map<Long, String> ret = new HashMap<>();
        DataSet ds = null;
        String selectFields = "id,bizobj.id";
        QFilter idFilter = new QFilter("id", "!=", 0L);
        try {
            ds = QueryServiceHelper.queryDataSet(this.getClass() + ".getAllCommonFilter",
                    ENTITY_AI_RECCOMMONFILTER, selectFields, new QFilter[]{idFilter}, null);
            Iterator<Row> rows = ds.iterator();
            while (rows != null && rows.hasNext()) {
                Row row = rows.next();
                Long pkId = row.getLong("id");
                String bizObjId = row.getString("bizobj.id");
                ret.put(pkId, bizObjId);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        return ret;
    }

    /**
     * Single clicks do nothing; only double clicks open dialogs.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        // Double clicks act only in view status, and only on the data filter and amount
        // descriptions. They then open the same dialogs as click, so a read-only user can still
        // read the expression.
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
        if (OperationStatus.VIEW != param.getStatus()) { // 查看态可以双击查看公式
            return;
        }

        if (!cellClickEvent.getFieldKey().equals(DATA_FILTER_DESC)
                && !cellClickEvent.getFieldKey().equals(AMOUNT_DESC)) {
            return;
        }

        String key = cellClickEvent.getFieldKey();
        // 读取源单据
        MainEntityType srcMainET = this.readSrcMainET();
        String cacheKey = "";
        String nonFieldCacheKey = NON_FIELDS;
        String bizObjName = "";
        if (srcMainET != null) {
            bizObjName = srcMainET.getName();
            nonFieldCacheKey = NON_FIELDS + "_" + bizObjName;
        }

        switch (key) {
            case DATA_FILTER_DESC: {
                cacheKey = DATA_FILTER + "_" + bizObjName;
                int index = this.getModel().getEntryCurrentRowIndex(ENTRY);
                this.fillFields(DATA_FILTER, cacheKey, nonFieldCacheKey, ExpressionType.Condition,
                        true, null);
                this.showConditionForm(index, DATA_FILTER, this.getPageCache().get(cacheKey),
                        nonFieldCacheKey);
                break;
            }
            case AMOUNT_DESC: {
                cacheKey = AMOUNT + "_" + bizObjName;
                // Unlike click, this path builds the amount tree itself, keeping only DecimalProp
                // fields, under the "amount_" key for the object.
                this.fillFields(AMOUNT, cacheKey, nonFieldCacheKey, ExpressionType.Formula, true,
                        DecimalProp.class);
                this.showFormulaForm(ENTRY, "amount_TAG", AMOUNT_DESC, this.getPageCache().get(cacheKey),
                        nonFieldCacheKey);
                break;
            }
            default:
                break;
        }
    }
}
