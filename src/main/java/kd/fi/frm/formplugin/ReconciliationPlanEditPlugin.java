/*
 * Drives the edit form of a reconciliation scheme: it narrows the account, amount-type,
 * application and data-rule pickers, opens dialogs for dimension, business-dimension and
 * business-filter settings and writes their results into the current entry row. The chosen data
 * rule yields a DSField list that dataRuleChangedAction caches under CACHE_DS_FIELDS and copies
 * into fieldmapentry; getEntityType turns that list into modularentryentity properties and
 * drawDynamicCols turns it into grid columns. The bind handlers rebuild display names from the
 * stored rows, propertyChanged keeps dependent fields consistent, and a save runs uniqueness and
 * dimension-coverage checks before it rebuilds assistmapentry.
 */
package kd.fi.frm.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.ReturnData;
import kd.fi.frm.common.model.mulassist.MulassistArgs;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;
import kd.fi.frm.common.util.MetadataUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.formplugin.assist.AssistChangeTypeEnum;
import kd.fi.frm.formplugin.importhandler.ImportCheckResult;
import kd.fi.frm.formplugin.util.AssistFieldUtil;

/**
 * @description: 对账方案编辑态
 */
public class ReconciliationPlanEditPlugin extends AbstractFormPlugin {

    /**
     * Receives the error that is logged when the end-date literal used by the account picker
     * filter fails to parse.
     */
    private static final Log log = LogFactory.getLog(ReconciliationPlanEditPlugin.class.getName());
    /**
     * Page-cache key of the Base64-serialised List<DSField> for the current dynamic columns.
     * dataRuleChangedAction and beforeBindData write it. getEntityType reads it to rebuild the
     * entity type, dataRuleChangedAction reads the previous value to detect a dimension change,
     * and the assistfilter click passes it unchanged to the filter dialog. Clearing the data rule
     * removes it, and the assistfilter click then does nothing.
     */
    private static final String CACHE_DS_FIELDS = "ai_rec_editdsfield";

    // 对账方案-通用过滤器实体模型
    private static final String ENTITY_AI_COMMONFILTER = "frm_rec_common_filter";
    /**
     * Form id of the modal dialog that edits the account-dimension settings of one assistentry or
     * basedataentry row.
     */
    private static final String FRM_RECONPLAN_MULASSIST = "frm_reconplan_mulassist";
    /**
     * Description field of an assistentry row. Clicking it opens the dimension dialog, and whether
     * it is empty decides if the row's mulassistinfo_tag JSON is handed to that dialog.
     */
    private static final String MUL_ASSIST_INFO_DESC = "mulassistinfodesc";
    /**
     * Description field of a basedataentry row, paired with mulassist2info_tag in the same way as
     * the assistentry description.
     */
    private static final String MUL_ASSIST_2_INFO_DESC = "mulassist2infodesc";
    /**
     * Key prefix of the eight assistant-data text columns of modularentryentity, numbered 0 to 7.
     * Clicking one opens the assistant-data picker, and filling one clears the row's business
     * filter.
     */
    private static final String DYN_ASSISTANT_KEY_PREFIX = "assistanttext";

    /**
     * Registers clicks on both dimension description fields and on the bizassist2 and bizassist3
     * fields; click handles all four.
     */
    @Override
    public void initialize() {
        super.initialize();
        super.addClickListeners(MUL_ASSIST_INFO_DESC,MUL_ASSIST_2_INFO_DESC,
                "bizassist2", "bizassist3");
    }

    /**
     * Hooks every picker and clickable cell of the form to its handler. The eight assistant text
     * columns get listeners whether or not the current data rule uses them, because the dynamic
     * columns are only drawn later. The account pickers of modularentryentity and assistentry
     * share accountF7Filter, while assistacct in basedataentry uses accountRangeFilter, which also
     * narrows the list by the row's chosen dimensions.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (int i = 0; i < 8; i++) {
            addClickListeners(DYN_ASSISTANT_KEY_PREFIX + i);
        }
        addClickListeners("assistfilter");
        BasedataEdit accounts = this.getControl("accounts");
        accounts.addBeforeF7SelectListener(evt -> accountF7Filter(evt));
        BasedataEdit assiAccount = this.getControl("tab1_account");
        assiAccount.addBeforeF7SelectListener(evt -> accountF7Filter(evt));

        BasedataEdit assistAcct = this.getControl("assistacct");
        assistAcct.addBeforeF7SelectListener(this::accountRangeFilter);

        // The filter container may be absent from the layout, hence the null check; only its
        // fields under bizapp are limited to the application ids from ReconciliationUtil.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        if (null != filterContainer) {
            filterContainer.addBeforeF7SelectListener(new BeforeFilterF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeFilterF7SelectEvent e) {
                    String field = e.getFieldName();
                    if (field.startsWith("bizapp.")) {
                        // 过滤器处理
                        e.getQfilters().add(new QFilter("id", "in", ReconciliationUtil.getAppIds()));
                    }
                }
            });
        }
        // All three amount-type pickers receive the same application-based filter from
        // amountF7Filter.
        BasedataEdit amountTypeEdit = this.getControl("amounttype");
        amountTypeEdit.addBeforeF7SelectListener(evt -> amountF7Filter(evt));

        BasedataEdit amountType1Edit = this.getControl("amounttype1");
        amountType1Edit.addBeforeF7SelectListener(evt -> amountF7Filter(evt));

        BasedataEdit amountType2Edit = this.getControl("amounttype2");
        amountType2Edit.addBeforeF7SelectListener(evt -> amountF7Filter(evt));

        // The application picker sets its list filter instead of appending one, so only
        // applications returned by ReconciliationUtil.getAppIds can be picked.
        BasedataEdit bizAppEdit = this.getControl("bizapp");
        bizAppEdit.addBeforeF7SelectListener(evt -> {
            Set<String> pkSet = ReconciliationUtil.getAppIds();
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.setFilter(new QFilter("id", "in", pkSet));

        });

        // Clicking the data rule description opens the rule itself in click. Picking a rule goes
        // through dataRuleF7Filter and returns to closedCallBack under the action id
        // reconciliactionconfig.
        addClickListeners("dataruledesc");
        BasedataEdit dataRuleEdit = this.getControl("reconciliactionconfig");
        dataRuleEdit.addBeforeF7SelectListener(this::dataRuleF7Filter);
    }

    /**
     * Prepares the data-rule picker. It passes the application id and name, the use organisation
     * (the string "0" when there is none) and the per-amount-type dimension map with display names
     * to the list form. It then marks the current rule as selected and limits the list to rules of
     * this application. The dimension map comes from getAmountTypeDims, so it reflects the unsaved
     * rows of all three entries.
     */
    private void dataRuleF7Filter(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject bizApp = (DynamicObject) getModel().getValue("bizApp");
        Object useOrgIDObj = getModel().getValue("useorg_id");
        String useOrg = useOrgIDObj == null ? "0" : useOrgIDObj.toString();
        showParameter.getCustomParams().put("bizAppId", bizApp.getPkValue().toString());
        showParameter.getCustomParams().put("bizAppName", bizApp.get("name").toString());
        showParameter.getCustomParams().put("useorg", useOrg);
        showParameter.setCloseCallBack(new CloseCallBack(this, "reconciliactionconfig"));
        showParameter.setHasRight(true);
        // Flattens the dimension keys of every amount type into one set, so getAllDimsName
        // resolves all display names with one query per kind; {A:{k1}, B:{k1,k2}} gives {k1,k2}.
        Map<String, Set<String>> amountTypeMap = getAmountTypeDims();
        Set<String> dimKeys = new HashSet<>();
        amountTypeMap.values().forEach(dimKeys::addAll);
        Map<String, String> assistNameMap = getAllDimsName(dimKeys);
        showParameter.setCustomParam("amountTypeIdNameCol", assistNameMap);
        showParameter.setCustomParam("amountTypeDims", amountTypeMap);
        DynamicObject reconciliactionconfig = (DynamicObject) getModel().getValue("reconciliactionconfig");

        if (reconciliactionconfig != null) {
            // Preselects the current rule so that the list opens on it.
            showParameter.setSelectedRow(reconciliactionconfig.getLong("id"));
        }
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        listFilterParameter.setFilter(new QFilter("bizapp", "=", bizApp.getPkValue().toString()));
    }

    /**
     * Limits an amount-type picker to layouts of the form's application. If a frm_amount_type
     * record exists for the application, the list is filtered on that record's id; queryOne yields
     * a single record, so only one of several matches is used. Without any record it falls back to
     * matching the application number through amounttype.bizapp.number. The filter is appended to
     * the list's existing filters.
     */
    private void amountF7Filter(BeforeF7SelectEvent evt) {
        DynamicObject bizapp = (DynamicObject) this.getModel().getValue("bizapp");
        Long id = null;
        QFilter appFilter = new QFilter("bizapp", "=", bizapp.getPkValue().toString());
        DynamicObject amtTypeObj = QueryServiceHelper.queryOne("frm_amount_type", "id", new QFilter[]{appFilter});
        if (amtTypeObj != null) {
            id = amtTypeObj.getLong("id");
        }
        QFilter filter = null;
        if (id != null) {
            filter = new QFilter("amounttype.id", "=", id);
        } else {
            filter = new QFilter("amounttype.bizapp.number", "=", bizapp.getString("number"));
        }
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = showParam.getListFilterParameter().getQFilters();
        filters.add(filter);

    }

    /**
     * 科目维表F7过滤
     */
    private void accountF7Filter(BeforeF7SelectEvent evt) {
        // Without a use organisation the picker is not opened, because the organisation-based
        // base-data filter in updateAccountFilter needs the organisation's id.
        Object useOrg = getModel().getValue("useorg");
        if (useOrg == null) {
            evt.setCancel(true);
            return;
        }
        updateAccountFilter(evt, useOrg);
    }

    /**
     * 对账单维-科目维表F7过滤
     */
    private void accountRangeFilter(BeforeF7SelectEvent evt) {
        // Same guard as accountF7Filter: no use organisation cancels the picker before any filter
        // or query runs.
        Object useOrg = getModel().getValue("useorg");
        if (useOrg == null) {
            evt.setCancel(true);
            return;
        }
        updateAccountFilter(evt, useOrg);

        // Runs the same filters the picker will use, so the candidate accounts and their check
        // items are known here. The query yields one row per account and check item, so an account
        // with three items appears three times; the loop below folds these rows into a map from
        // account id to its set of item ids.
        List<QFilter> filters =  ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview",
                "id, checkitementry.asstactitem.id as assistId",
                filters.toArray(new QFilter[0]));

        // With no candidate accounts the picker keeps only the filters from updateAccountFilter.
        if (accounts != null && accounts.size() > 0) {
            // 科目与其核算维度的映射
            Map<Long, Set<Long>> accountAssistIdMap = new HashMap<>(accounts.size());
            // The first row of an account starts a new set, and later rows of the same account add
            // to it.
            for (DynamicObject account : accounts) {
                Set<Long> assistIds = accountAssistIdMap.get(account.getLong("id"));
                if (assistIds == null) {
                    assistIds = new HashSet<>(1);
                }
                assistIds.add(account.getLong("assistId"));
                accountAssistIdMap.put(account.getLong("id"), assistIds);
            }

            // The chosen dimensions come from the mulassist2info_tag of the current basedataentry
            // row, a JSON array of objects. Only the values under assistId are read, and each is
            // parsed as a Long.
            String mulassist2infoTag = getModel().getEntryEntity("basedataentry")
                    .get(getModel().getEntryCurrentRowIndex("basedataentry")).getString("mulassist2info_tag");
            // 对账单维取维度
            if (StringUtils.isNotEmpty(mulassist2infoTag)) {
                List<Map<String, Object>> tagItems =
                        (List<Map<String, Object>>) SerializationUtils.fromJsonString(mulassist2infoTag, List.class);

                Set<Long> chosenAssistIds = new HashSet<>(tagItems.size());
                for (Map<String, Object> tagItem : tagItems) {
                    for (Map.Entry<String, Object> entry : tagItem.entrySet()) {
                        if ("assistId".equals(entry.getKey())) {
                            chosenAssistIds.add(Long.valueOf(String.valueOf(entry.getValue())));
                        }
                    }
                }

                // Keeps only accounts whose check items include every chosen assistId. With chosen
                // ids {5, 7}, an account with items {5, 7, 9} stays and an account with {5} is
                // dropped. An empty chosen set adds no filter.
                if (chosenAssistIds.size() > 0) {
                    Set<Long> availableAccountIds = new HashSet<>();
                    for (Map.Entry<Long, Set<Long>> entry : accountAssistIdMap.entrySet()) {
                        if (entry.getValue().containsAll(chosenAssistIds)) {
                            availableAccountIds.add(entry.getKey());
                        }
                    }
                    if (availableAccountIds.size() > 0) {
                        filters.add(new QFilter("id", "in", availableAccountIds));
                    } else {
                        // When no account qualifies, the list is narrowed to id 0 instead of being
                        // left unfiltered.
                        filters.add(new QFilter("id", "=", 0L));
                    }
                }
            }
        }
    }

    /**
     * Adds the account-table, organisation base-data and end-date filters to the F7 list. A
     * missing account table becomes id 0. useOrg must be a DynamicObject.
     */
    private void updateAccountFilter(BeforeF7SelectEvent evt, Object useOrg) {
        // Reads the form's account table and the organisation id that the filters below are built
        // from.
        DynamicObject accountTable = (DynamicObject) this.getModel().getValue("accounttable");
        long accTableId = 0L;
        if (accountTable != null) {
            accTableId = accountTable.getLong("id");
        }

        QFilter tableFilter = new QFilter("accounttable", "=", accTableId);

        // getBaseDataFilter builds the organisation's base-data visibility filter for
        // bd_accountview from the use organisation's id.
        QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",
                ((DynamicObject) useOrg).getLong("id"));

        ListShowParameter accTablePar = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = accTablePar.getListFilterParameter().getQFilters();

        filters.add(tableFilter);
        filters.add(acctFilter);
        // Accounts are further limited to the version whose enddate equals the fixed literal
        // parsed here. If parsing fails, the error is logged and the list is shown without this
        // version filter.
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date time = simpleDateFormat.parse("2999-12-31");
            QFilter endDateFilter = new QFilter("enddate", "=", time);
            filters.add(endDateFilter);
        } catch (ParseException e) {
            log.error("Parse date error !" + e.getMessage());
        }
    }

    /**
     * Dispatches clicks by control key. The data rule description opens the rule form, the two
     * dimension descriptions open the account-dimension dialog, and bizassist2 and bizassist3 open
     * the business-dimension dialog. Any assistanttext column opens the assistant-data picker, and
     * assistfilter opens the business-filter dialog. Each dialog registers a close callback whose
     * action id tells closedCallBack where to write the result, which goes into the entry's
     * current row.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Opens the data rule in a new main tab and passes the application, the use organisation
        // and the dimension map, as dataRuleF7Filter does.
        if ("dataruledesc".equalsIgnoreCase(key)) {
            DynamicObject dataRule = (DynamicObject) this.getModel().getValue("reconciliactionconfig");
            DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizApp");
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("frm_recdatarule");
            Object useOrgIDObj = this.getModel().getValue("useorg_id");
            String useOrg = useOrgIDObj == null ? "0" : useOrgIDObj.toString();
            // Without a chosen rule, a new rule is created.
            if (dataRule == null) {
                showParameter.setStatus(OperationStatus.ADDNEW);
            } else {
                QFilter idFilter = new QFilter("id", "=", dataRule.getPkValue());
                DynamicObject rule = QueryServiceHelper.queryOne("frm_recdatarule", "createorg.id,preset", new QFilter[] {idFilter});
                if (rule != null) {
                    String createOrgId = rule.getString("createorg.id");
                    Boolean preset = rule.getBoolean("preset");
                    // The rule is edited in place only when it was created by the form's use
                    // organisation, compared as strings: useorg_id 100 and createorg.id "100" give
                    // EDIT. A rule created by any other organisation opens as a copy with iscopy
                    // true and isCopyRelateEntity false. The preset flag is passed in both cases.
                    if (useOrg.equals(createOrgId)) {
                        showParameter.setPkId(dataRule.getString("id"));
                        showParameter.setStatus(OperationStatus.EDIT);
                        showParameter.setCustomParam("operate", "edit");
                    } else {
                        showParameter.getCustomParams().put("status", "COPY");
                        showParameter.getCustomParams().put("iscopy", Boolean.TRUE);
                        showParameter.getCustomParams().put("isCopyRelateEntity", Boolean.FALSE);
                        showParameter.setPkId(dataRule.getString("id"));
                    }
                    showParameter.setCustomParam("preset", preset);
                } else {
                    showParameter.setStatus(OperationStatus.ADDNEW);
                }
            }

            // The application id is read from bizApp here, so the form needs an application before
            // this click.
            showParameter.getCustomParams().put("bizApp", bizApp.getPkValue().toString());
            showParameter.getCustomParams().put("useorg", useOrg);
            showParameter.setCloseCallBack(new CloseCallBack(this, "datarule"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setHasRight(true);
            Map<String, Set<String>> amountTypeMap = getAmountTypeDims();
            Set<String> dimKeys = new HashSet<>();
            amountTypeMap.values().forEach(dimKeys::addAll);
            Map<String, String> assistNameMap = getAllDimsName(dimKeys);
            showParameter.setCustomParam("amountTypeIdNameCol", assistNameMap);
            showParameter.setCustomParam("amountTypeDims", amountTypeMap);
            this.getView().showForm(showParameter);

        } else if (MUL_ASSIST_INFO_DESC.equals(key) || MUL_ASSIST_2_INFO_DESC.equals(key)) {
            Long dataRuleId = (Long) this.getModel().getValue("reconciliactionconfig_id");
            Object mulassistinfo;
            int rowIndex = 0;
            Set<Object> mulassistIdSet = new HashSet<>();
            // Both description fields open the same dialog; the case chooses the entry, the tag
            // field and the amount-type field to use.
            switch (key) {
                case MUL_ASSIST_INFO_DESC:
                    rowIndex = this.getModel().getEntryCurrentRowIndex("assistentry");

                    Object mulassistinfodesc = this.getModel().getEntryRowEntity("assistentry", rowIndex).get(MUL_ASSIST_INFO_DESC);
                    // An empty description sends an empty entryData even if the tag still holds
                    // JSON, so a tag left behind by cleared settings is not shown in the dialog
                    // again.
                    if (ObjectUtils.isEmpty(mulassistinfodesc)) {
                        mulassistinfo = "";
                    } else {
                        mulassistinfo = this.getModel().getEntryRowEntity("assistentry", rowIndex).get("mulassistinfo_tag");
                    }
                    DynamicObjectCollection amountTypeColl = (DynamicObjectCollection) this.getModel().getValue("amounttype1");
                    List<Long> amountTypes = ReconciliationUtil.getBaseDataIdList(amountTypeColl);

                    // Only assistentry rows carry a single account. Its check items, read from
                    // bd_accountview under the organisation's base-data filter, are passed as the
                    // selectable assistId set.
                    DynamicObject acct = (DynamicObject) this.getModel().getValue("tab1_account", rowIndex);
                    if (acct != null) {
                        QFilter idFilter = new QFilter("id", "=", acct.getLong("id"));
                        Object useOrg = getModel().getValue("useorg");
                        QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",
                                ((DynamicObject) useOrg).getLong("id"));
                        DynamicObjectCollection accts = QueryServiceHelper.query("bd_accountview",
                                "checkitementry.asstactitem", new QFilter[]{idFilter, acctFilter});
                        // The query returns one row per check item, so the set gets one entry per
                        // distinct item.
                        for (DynamicObject col : accts) {
                            mulassistIdSet.add(col.get("checkitementry.asstactitem"));
                        }
                    }
                    showAccountDimensionForm(mulassistinfo, "mulassistinfo_tag", mulassistIdSet, amountTypes);
                    break;
                case MUL_ASSIST_2_INFO_DESC:
                    rowIndex = this.getModel().getEntryCurrentRowIndex("basedataentry");

                    mulassistinfodesc = this.getModel().getEntryRowEntity("basedataentry", rowIndex).get(MUL_ASSIST_2_INFO_DESC);
                    if (ObjectUtils.isEmpty(mulassistinfodesc)) {
                        mulassistinfo = "";
                    } else {
                        mulassistinfo = this.getModel().getEntryRowEntity("basedataentry", rowIndex).get("mulassist2info_tag");
                    }
                    amountTypeColl = (DynamicObjectCollection) this.getModel().getValue("amounttype2");
                    amountTypes = ReconciliationUtil.getBaseDataIdList(amountTypeColl);
                    // basedataentry rows have no single account, so the dialog receives an empty
                    // selectable set.
                    showAccountDimensionForm(mulassistinfo, "mulassist2info_tag", mulassistIdSet, amountTypes);
                    break;
                default:
                    break;
            }
        } else if ("bizassist2".equals(key) || "bizassist3".equals(key)) {
            // Each case passes the entry, description, tag and amount-type field keys to the
            // shared showBizAssist.
            switch (key) {
                case "bizassist2":
                    showBizAssist("assistentry", "bizassist2", "bizassistinfo_tag", "amounttype1");
                    break;
                case "bizassist3":
                    showBizAssist("basedataentry", "bizassist3", "bizassist2info_tag", "amounttype2");
                    break;
                default:
                    break;
            }
        } else if (key.startsWith(DYN_ASSISTANT_KEY_PREFIX)) {
            // Any key with the prefix, such as assistanttext3, opens the picker for the field
            // stored under that key in the assist.addListener cache.
            showAssistDataF7Form(key);
        } else if ("assistfilter".equals(key)) {
            // Without cached dynamic fields there are no dimensions to filter on, so the click
            // does nothing.
            String cacheAssistStr = this.getPageCache().get(CACHE_DS_FIELDS);
            if (StringUtils.isEmpty(cacheAssistStr)) {
                return;
            }
            // The dialog receives the cached field list, the current row's stored filter JSON and
            // the use organisation id. Its ReturnData comes back to closedCallBack under the
            // action id assistfilter.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("modularentryentity");
            String assistfilterinfo = this.getModel().getEntryRowEntity("modularentryentity",
                    rowIndex).getString("assistfilterinfo_tag");

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("frm_bizassist_filter");
            showParameter.getCustomParams().put("assists", cacheAssistStr);
            showParameter.getCustomParams().put("assistfilter", assistfilterinfo);
            showParameter.getCustomParams().put("useorg", getModel().getValue("useorg_id"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "assistfilter"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Serves both assistentry and basedataentry. In order the parameters are the entry key, the
     * description field, the JSON tag field and the amount-type field.
     */
    private void showBizAssist(String entryKey, String descFieldKey, String tagFieldKey, String amountTypeFieldKey) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryKey);
        String bizAssistDesc = this.getModel().getEntryRowEntity(entryKey, rowIndex).getString(descFieldKey);
        List<DSField> selectedAssist = new ArrayList<>(10);

        // Previous selections are rebuilt only when the description is non-empty. This also skips
        // the single-space tag that propertyChanged writes when the description is cleared.
        if (StringUtils.isNotEmpty(bizAssistDesc)) {
            String bizAssistTag = this.getModel().getEntryRowEntity(entryKey, rowIndex).getString(tagFieldKey);
            List<MulassistConfigModel> selectedAssistData = JSONObject.parseArray(bizAssistTag, MulassistConfigModel.class);
            for (MulassistConfigModel model : selectedAssistData) {
                DSField field = new DSField();
                String assistId = model.getAssistId();
                // An assistId without a dot is taken as a base-data entity id. Otherwise it is
                // split as dataType.entityId, so "2.123" gives data type "2" and entity "123". The
                // condition tag becomes the field key.
                if (!assistId.contains(".")) {
                    field.setDataType(AssistDataType.BASEDATA.getBdType());
                    field.setEntityId(assistId);
                } else {
                    String[] splitKey = assistId.split("\\.");
                    field.setDataType(splitKey[0]);
                    field.setEntityId(splitKey[1]);
                }
                field.setFieldKey(model.getConditionTag());
                selectedAssist.add(field);
            }
        }

        // The row's amount types are read as the fbasedataid.id of each multi-base-data row.
        // Together with the form's data rule they decide which business dimensions can be
        // selected.
        MulBasedataDynamicObjectCollection amountTypeCollection = (MulBasedataDynamicObjectCollection) this.getModel().getEntryRowEntity(entryKey, rowIndex).get(amountTypeFieldKey);
        Set<Long> amountTypes = new HashSet<>(amountTypeCollection.size());
        for (DynamicObject amountTypeRow : amountTypeCollection) {
            amountTypes.add(amountTypeRow.getLong("fbasedataid.id"));
        }

        Long dataRuleId = (Long) this.getModel().getValue("reconciliactionconfig_id");
        Set<String> bizAssistNumber = ReconciliationUtil.getAssistKeyFromDataRule(dataRuleId, amountTypes);

        // The tag field key doubles as the callback action id, which closedCallBack maps back to
        // this entry and its description.
        showBizAssistForm(selectedAssist, bizAssistNumber, tagFieldKey);
    }

    /**
     * Opens frm_biz_assist as a modal dialog. Both the selectable keys and the current selection
     * travel as Base64-serialised strings in custom params. callbackAction returns to
     * closedCallBack as the action id, so only bizassistinfo_tag or bizassist2info_tag lead to the
     * result being stored.
     */
    private void showBizAssistForm(List<DSField> selectedAssist, Set<String> selectableAssist, String callbackAction) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("frm_biz_assist");

        showParameter.getCustomParams().put("bizSelectableDim", SerializationUtils.serializeToBase64(selectableAssist));
        showParameter.getCustomParams().put("selectedAssist", SerializationUtils.serializeToBase64(selectedAssist));

        showParameter.setCloseCallBack(new CloseCallBack(this, callbackAction));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the account-dimension dialog modally. It passes the use organisation, the selectable
     * assistIds, the row's existing settings (or an empty string), the data rule id and the row's
     * amount-type ids. sourceCtrlKey is the tag field name; it returns as the action id, and
     * closedCallBack uses it to pick the entry and description field to write.
     */
    private void showAccountDimensionForm(Object mulassistinfo, String sourceCtrlKey, Set<Object> mulassistIdSet, List<Long> amountTypes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FRM_RECONPLAN_MULASSIST);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("useorg", getModel().getValue("useorg_id"));
        showParameter.getCustomParams().put("assistId", mulassistIdSet);
        showParameter.getCustomParams().put("entryData", mulassistinfo);
        showParameter.getCustomParams().put("dataRuleId", getModel().getValue("reconciliactionconfig_id"));
        showParameter.getCustomParams().put("amountTypes", amountTypes);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        this.getView().showForm(showParameter);
    }

    /**
     * Routes each dialog result by action id. Dimension and business-dimension results arrive as
     * JSON strings and go through receiveExpressionSet. A data rule pick is written to
     * reconciliactionconfig and then applied through dataRuleChangedAction with the rule reloaded.
     * Assistant-data picks rewrite acctassistentry, and business-filter results fill the three
     * filter fields. A null result leaves the form unchanged in every branch.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("mulassist2info_tag".equals(e.getActionId()) || "mulassistinfo_tag".equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            if (returnData != null) {
                String returnDataStr = (String) returnData;
                String actionId = e.getActionId();
                switch (actionId) {
                    case "mulassist2info_tag":
                        receiveExpressionSet(returnDataStr, "basedataentry", "mulassist2info_tag", MUL_ASSIST_2_INFO_DESC);
                        break;
                    case "mulassistinfo_tag":
                        receiveExpressionSet(returnDataStr, "assistentry", "mulassistinfo_tag", MUL_ASSIST_INFO_DESC);
                        break;
                    default:
                        break;
                }
            }
        } else if ("reconciliactionconfig".equals(e.getActionId()) && e.getReturnData() != null
                && StringUtils.isNotEmpty(e.getReturnData().toString())) {
            Long dataRuleId;
            // The list picker may return a list of ids, of which only the first is used, or a
            // single value. Both are parsed as a Long, so a non-numeric value throws
            // NumberFormatException.
            if (e.getReturnData() instanceof ArrayList){
                dataRuleId = Long.parseLong(String.valueOf(((ArrayList<?>) e.getReturnData()).get(0)));
            }else {
                dataRuleId = Long.parseLong(String.valueOf(e.getReturnData()));
            }
            this.getModel().setValue("reconciliactionconfig", dataRuleId);
            // getrecConfigRule returns null when ReconciliationUtil finds no rule, and
            // dataRuleChangedAction then clears all dimension data.
            DynamicObject recConfig = getrecConfigRule(dataRuleId);
            dataRuleChangedAction(recConfig,true);
        } else if ("bizassistinfo_tag".equals(e.getActionId()) || "bizassist2info_tag".equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            if (returnData != null) {
                String returnDataStr = (String) returnData;
                String actionId = e.getActionId();
                switch (actionId) {
                    case "bizassistinfo_tag":
                        receiveExpressionSet(returnDataStr, "assistentry", "bizassistinfo_tag", "bizassist2");
                        break;
                    case "bizassist2info_tag":
                        receiveExpressionSet(returnDataStr, "basedataentry", "bizassist2info_tag", "bizassist3");
                        break;
                    default:
                        break;
                }
            }
        } else if (e.getActionId().startsWith("assist.callback.")) {
            Object returnData = e.getReturnData();
            if (returnData == null) {
                return;
            }
            String actionId = e.getActionId();
            // The field key is the text after the last dot, so assist.callback.assistanttext2
            // gives assistanttext2.
            String fieldKey = actionId.substring(actionId.lastIndexOf(".") + 1);
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection) returnData;
            List<String> showName = new ArrayList<>();

            int acctEntryCurRowIndex = this.getModel().getEntryCurrentRowIndex("modularentryentity");
            DynamicObject acctEntryCurRow = this.getModel().getEntryRowEntity("modularentryentity", acctEntryCurRowIndex);
            DynamicObjectCollection assistDataEntry = acctEntryCurRow.getDynamicObjectCollection("acctassistentry");

            // The rows of this assistant field are removed from the current row's acctassistentry,
            // those of other assistant fields stay. It then gets one row per selected item.
            assistDataEntry.removeIf(assistRow -> fieldKey.equals(assistRow.getString("assistfield")));
            for (ListSelectedRow row : selectRows) {
                Object primaryKeyValue = row.getPrimaryKeyValue();
                String name = row.getName();
                showName.add(name);
                DynamicObject assistDataRow = assistDataEntry.addNew();
                assistDataRow.set("assistfield", fieldKey);
                assistDataRow.set("assistvalue", primaryKeyValue);
            }
            // The display cell gets the picked names joined by commas, such as "A,B" for two
            // picks; the ids are kept only in acctassistentry.
            this.getModel().setValue(fieldKey, String.join(",", showName), acctEntryCurRowIndex);
            this.getView().updateView(fieldKey, acctEntryCurRowIndex);
        } else if ("assistfilter".equals(e.getActionId())) {
            ReturnData retData = (ReturnData) e.getReturnData();
            if (retData == null) {
                return;
            }
            // A ReturnData with status false is ignored. The filter text goes into assistfilter,
            // which propertyChanged treats as a filled filter that replaces the row's dimension
            // columns. The same text then goes into assistfilterinfo, and the JSON goes into the
            // tag that getAmountTypeDims parses.
            if (retData.isStatus()) {
                int acctEntryCurRowIndex = this.getModel().getEntryCurrentRowIndex("modularentryentity");
                String message = retData.getMessage();
                this.getModel().setValue("assistfilter", message, acctEntryCurRowIndex);
                this.getModel().setValue("assistfilterinfo", message, acctEntryCurRowIndex);
                this.getModel().setValue("assistfilterinfo_tag", retData.getDataStr(), acctEntryCurRowIndex);
            }
        }
    }

    private void clearAllReconAssistEntry() {
        // Clears all dimension data: the field map, the business filter fields and the eight
        // dynamic columns of every modularentryentity row, and every row's acctassistentry.
        IDataModel model = this.getModel();
        // fieldmapentry is emptied so that beforeBindData and getEntityType, which read it when
        // the saved record is loaded, find no dynamic fields.
        model.deleteEntryData("fieldmapentry");
        for (int row = 0; row < model.getEntryRowCount("modularentryentity"); row++) {
            model.setValue("assistfilter", "", row);
            model.setValue("assistfilterinfo", "", row);
            model.setValue("assistfilterinfo_tag", "", row);
            for (int i = 0; i < 8; i++) {
                model.setValue("basedata" + i, null, row);
                model.setValue("assistantfield" + i, null, row);
                model.setValue(DYN_ASSISTANT_KEY_PREFIX + i, "", row);
            }
        }

        // The acctassistentry collection of each parent row is then also cleared directly, so no
        // row keeps picked assistant values.
        model.deleteEntryData("acctassistentry");
        DynamicObjectCollection acctEntry = model.getEntryEntity("modularentryentity");
        acctEntry.forEach(row -> {
            DynamicObjectCollection acctassistentry = row.getDynamicObjectCollection("acctassistentry");
            acctassistentry.clear();
        });
    }

    /**
     * Applies a newly chosen data rule to the form. With null it clears all dimension data, drops
     * the cached field list and draws only the fixed columns. Otherwise it reloads the rule, gets
     * its dimension fields from AssistFieldUtil, caches them and compares their type.entity keys
     * with the previously cached list. An unchanged key set returns early and leaves the rows
     * alone. On a change with resetDynCols true, the rows are cleared and fieldmapentry is
     * rewritten with one row per field before the grid is redrawn.
     */
    private void dataRuleChangedAction(DynamicObject dataRuleDyn, boolean resetDynCols) {
        if (dataRuleDyn == null) {
            clearAllReconAssistEntry();
            this.getPageCache().remove(CACHE_DS_FIELDS);
            // inited tells getEntityType to take the field list from the page cache instead of the
            // saved record; with CACHE_DS_FIELDS removed, no dynamic properties are registered.
            this.getPageCache().put("inited", "true");
            drawDynamicCols(Collections.emptyList());
            getView().updateView("modularentryentity");
            return;
        }
        //重新加载取数规则数据
        dataRuleDyn = BusinessDataServiceHelper.loadSingleFromCache(dataRuleDyn.getPkValue(), dataRuleDyn.getDataEntityType().getName(), "id,number, assistentry.bdtype, assistentry.sourcenumber");

        List<DSField> dynFields = AssistFieldUtil.getSchemeAssistFromDataRule(dataRuleDyn.getLong("id"));
        Map<String, DSField> cacheAssistDataField = new HashMap<>(dynFields.size(), 1.0f);
        for (DSField field : dynFields) {
            cacheAssistDataField.put(field.getFieldKey(), field);
        }
        // assist.addListener maps each field key to its DSField; showAssistDataF7Form reads it to
        // find the assistant group of a clicked column.
        this.getPageCache().put("assist.addListener", SerializationUtils.serializeToBase64(cacheAssistDataField));


        // The list cached before this call is the baseline. It must be read before the put below
        // overwrites it; if the order were swapped, the comparison would always find no change.
        String oldFieldsStr = this.getPageCache().get(CACHE_DS_FIELDS);
        List<DSField> oldDynFields = oldFieldsStr==null? Collections.emptyList() : SerializationUtils.deSerializeFromBase64(oldFieldsStr);
        // 比较新旧动态字段，判断核算维度是否变化
        AssistChangeTypeEnum reconAssistChangeType = compareAssist(oldDynFields, dynFields);
        //缓存动态字段数据，供getEntityType重建实体类型时使用
        this.getPageCache().put(CACHE_DS_FIELDS, SerializationUtils.serializeToBase64(dynFields));
        this.getPageCache().put("inited", "true");

        // The same keys in any order, such as old {a,b} and new {b,a}, count as NO_CHANGE: the
        // rows, their values and fieldmapentry stay, and the columns are not redrawn.
        if (AssistChangeTypeEnum.NO_CHANGE == reconAssistChangeType) {
            return;
        } else {
            if (resetDynCols) {
                clearAllReconAssistEntry();
                for (DSField field : dynFields) {
                    int rowIndex = this.getModel().createNewEntryRow("fieldmapentry");
                    getModel().setValue("datatype", field.getDataType(), rowIndex);
                    getModel().setValue("entityid", field.getEntityId(), rowIndex);
                    getModel().setValue("fieldkey", field.getFieldKey(), rowIndex);
                }
            }
        }

        // NO_ASSIST arises only when both the old and the new lists are empty, so the grid gets
        // just its fixed columns.
        if (AssistChangeTypeEnum.NO_ASSIST == reconAssistChangeType) {
            drawDynamicCols(Collections.emptyList());
        } else {
            drawDynamicCols(dynFields);
        }

        // Refreshes the grid so that the cleared values and the new column set reach the client.
        this.getView().updateView("modularentryentity");

    }

    /**
     * Classifies the change between two DSField lists by their sets of type.entity keys from
     * AssistDataType.makeAssistKey. An empty old list gives CHANGED when the new one has fields,
     * and NO_ASSIST when it is empty too. A non-empty old list gives NO_CHANGE only when both key
     * sets are equal, otherwise CHANGED. Field keys, order and duplicates are ignored: old [a, a,
     * b] and new [b, a] give NO_CHANGE, while old [a] and new [] give CHANGED.
     */
    private AssistChangeTypeEnum compareAssist(List<DSField> oldCacheAssist, List<DSField> newAssist) {
        if (CollectionUtils.isEmpty(oldCacheAssist) && !CollectionUtils.isEmpty(newAssist)) {
            return AssistChangeTypeEnum.CHANGED;
        }
        Set<String> oldAssistSet = new HashSet<>(oldCacheAssist.size());
        for (DSField field : oldCacheAssist) {
            oldAssistSet.add(AssistDataType.makeAssistKey(field.getDataType(), field.getEntityId()));
        }
        Set<String> newAssistSet = new HashSet<>(newAssist.size());
        for (DSField field : newAssist) {
            newAssistSet.add(AssistDataType.makeAssistKey(field.getDataType(), field.getEntityId()));
        }
        AssistChangeTypeEnum changeType = AssistChangeTypeEnum.CHANGED;
        if (oldAssistSet.isEmpty()) {
            changeType = AssistChangeTypeEnum.NO_ASSIST;
        } else {
            if (oldAssistSet.containsAll(newAssistSet) && newAssistSet.containsAll(oldAssistSet)) {
                changeType = AssistChangeTypeEnum.NO_CHANGE;
            }
        }
        return changeType;
    }

    /**
     * 将业务核算维度配置关系存入实体
     */
    private void receiveExpressionSet(String returnDataStr, String entityKey, String expressionFldKey, String descFldKey) {
        // Writes into the entry's current row at callback time. A blank result clears both the
        // JSON field and its description.
        int row = this.getModel().getEntryCurrentRowIndex(entityKey);

        if (StringUtils.isBlank(returnDataStr)) {
            this.getModel().setValue(expressionFldKey, "", row);
            this.getModel().setValue(descFldKey, "", row);
        } else {
            // The string is a serialised ReturnData whose dataStr is itself JSON for
            // MulassistArgs. Its list is stored as a JSON array in the tag field and its desc as
            // the visible text. The account-dimension and business-dimension dialogs both go
            // through here, because their results are handled the same way.
            ReturnData returnData = SerializationUtils.fromJsonString(returnDataStr, ReturnData.class);
            MulassistArgs mulassistArgs = JSONObject.parseObject(returnData.getDataStr(), MulassistArgs.class);
            this.getModel().setValue(expressionFldKey, JSON.toJSONString(mulassistArgs.getList()), row);
            this.getModel().setValue(descFldKey, mulassistArgs.getDesc(), row);
        }
    }


    /**
     * Looks the rule up through ReconciliationUtil.getDataRule. When it is found, it is reloaded
     * from frm_recdatarule with only id, name and the assistentry bdtype and sourcenumber fields;
     * otherwise null is returned.
     */
    private static DynamicObject getrecConfigRule(Long dataRuleId) {
        DynamicObject rule = ReconciliationUtil.getDataRule(dataRuleId, null);
        if (rule != null) {
            QFilter idf = new QFilter("id", "=", rule.getLong("id"));
            rule = BusinessDataServiceHelper.loadSingle("frm_recdatarule", "id,name,assistentry.bdtype,assistentry.sourcenumber", new QFilter[] {idf});

        }
        return rule;
    }

    /**
     * New assistentry and basedataentry rows start with their business-dimension field disabled.
     * controlBizAssist enables it once the row has at least one amount type, because showBizAssist
     * needs those amount types to find the dimensions that can be selected.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        int rowIndex = e.getRowDataEntities()[0].getRowIndex();
        if ("assistentry".equals(name)) {
            this.getView().setEnable(false, rowIndex, "bizassist2");
        } else if ("basedataentry".equals(name)) {
            this.getView().setEnable(false, rowIndex, "bizassist3");
        }
    }

    /**
     * For a new scheme, copies useOrg from the parent view's page cache into this page's cache. It
     * then presets the book type and account table from the use organisation's enabled account
     * books, but only when exactly one such book exists: with two or more the user must choose,
     * and with none nothing is set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IPageCache parentPageCache = getView().getParentView().getService(IPageCache.class);
        String useOrg = parentPageCache.get("useOrg");
        this.getPageCache().put("useOrg", useOrg);

        //增加默认值
        DynamicObject useOrgObj = (DynamicObject) this.getModel().getValue("useOrg");
        if (useOrgObj != null) {
            QFilter orgFilter = new QFilter("org", "=", useOrgObj.getLong("id"));
            QFilter statusFilter = new QFilter("enable", "=", "1");
            DynamicObjectCollection acctBooks = QueryServiceHelper.query("gl_accountbook", "bookstype.id, accounttable.id", new QFilter[] {orgFilter, statusFilter});
            if (acctBooks.size() == 1) {
                this.getModel().setValue("booktype", acctBooks.get(0).getLong("bookstype.id"));
                this.getModel().setValue("accounttable", acctBooks.get(0).get("accounttable.id"));
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The writes below run between beginInit and endInit, so they are not handled as user
        // edits. As edits, in propertyChanged a filled assistanttext column would clear the row's
        // business filter, and a filled assistfilter would clear the dimension columns.
        this.getModel().beginInit();


        //根据动态字段表绘制动态列
        DynamicObjectCollection mapdatas = this.getModel().getEntryEntity("fieldmapentry");
        // The field list comes from the saved fieldmapentry rows. It is drawn as columns and
        // cached under both keys, as dataRuleChangedAction does for a newly chosen rule.
        List<DSField> dynFields = AssistFieldUtil.getSchemeAssistFromDataRule(mapdatas);
        drawDynamicCols(dynFields);
        this.getPageCache().put(CACHE_DS_FIELDS, SerializationUtils.serializeToBase64(dynFields));
        Map<String, DSField> cacheAssistDataField = new HashMap<>(dynFields.size(), 1.0f);
        for (DSField field : dynFields) {
            cacheAssistDataField.put(field.getFieldKey(), field);
        }
        this.getPageCache().put("assist.addListener", SerializationUtils.serializeToBase64(cacheAssistDataField));

        DynamicObjectCollection acctEntry = this.getModel().getEntryEntity("modularentryentity");
        // acctEntryIndex tracks the row position for setValue, because the loop iterates the
        // collection itself.
        int acctEntryIndex = -1;
        for (DynamicObject acctRow : acctEntry) {
            acctEntryIndex++;
            DynamicObjectCollection acctAssistValueEntry = acctRow.getDynamicObjectCollection("acctassistentry");
            Map<String, List<Long>> assistFieldValue = new HashMap<>();
            for (DynamicObject assistValueRow : acctAssistValueEntry) {
                String assistfield = assistValueRow.getString("assistfield");
                // Rows without a field name are skipped. Values of the same field are grouped, so
                // two rows for assistanttext1 give one list of two ids and one load of
                // bos_assistantdata_detail.
                if (StringUtils.isEmpty(assistfield)) {
                    continue;
                }
                Long assistvalue = assistValueRow.getLong("assistvalue");
                List<Long> valueIds = assistFieldValue.computeIfAbsent(assistfield, k -> new ArrayList<>(4));
                valueIds.add(assistvalue);
            }
            for (Map.Entry<String, List<Long>> entry : assistFieldValue.entrySet()) {
                DynamicObject[] assistDetail = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id,number,name",
                        new QFilter[] {new QFilter("id", "in", entry.getValue())});
                List<String> showName = new ArrayList<>(assistDetail.length);
                for (DynamicObject assist : assistDetail) {
                    showName.add(assist.getString("name"));
                }
                // The joined names are set both on the row object and through the model at the
                // same index, so the text column shows them after binding.
                acctRow.set(entry.getKey(), String.join(",", showName));
                this.getModel().setValue(entry.getKey(), String.join(",", showName), acctEntryIndex);
            }
            // The filter description is kept in assistfilterinfo and shown again in the
            // assistfilter cell.
            String assistfilterinfo = acctRow.getString("assistfilterinfo");
            if (StringUtils.isNotEmpty(assistfilterinfo)) {
                this.getModel().setValue("assistfilter", assistfilterinfo, acctEntryIndex);
            }
        }
        this.getModel().endInit();
    }

    /**
     * Refreshes account display data against the current account version. It caches the use
     * organisation id and locks booktype, accounttable and bizapp once the scheme has an id. It
     * then collects the account numbers of all three entries and queries bd_accountview at
     * AccountVersionUtil.getEndDate under the table and organisation filters. Multi-select
     * accounts get the current names, and tab1_account is re-pointed to the current id for its
     * number. All writes run inside beginInit/endInit.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject useOrg = (DynamicObject) this.getModel().getValue("useorg");
        this.getModel().beginInit();
        String useOrgId = useOrg.getString("id");
        this.getPageCache().put("useOrg", useOrgId);
        Object acctTable = this.getModel().getValue("accounttable");
        if (useOrg != null && acctTable != null) {
            IFormView view = this.getView();
            if (this.getModel().getDataEntity().getLong("id") != 0) {
                view.setEnable(false, new String[] {"booktype", "accounttable", "bizapp"});
            }

            int accountNumberSize = this.getModel().getEntryRowCount("modularentryentity")
                    + this.getModel().getEntryRowCount("assistentry") + this.getModel().getEntryRowCount("basedataentry");
            // The set is sized by the total row count of the three entries; a number used in
            // several entries is kept once.
            Set<String> entryAccs = new HashSet<>(accountNumberSize);
            DynamicObjectCollection accounts = null;
            Object acct = null;
            DynamicObject accountDynObj = null;
            int count = this.getModel().getEntryRowCount("modularentryentity");
            for (int i = 0; i < count;i++) {
                accounts = (DynamicObjectCollection) this.getModel().getValue("accounts", i);
                for (DynamicObject account : accounts) {
                    accountDynObj = (DynamicObject)account.get("fbasedataid");
                    if (accountDynObj != null && StringUtils.isNotEmpty(accountDynObj.getString("number"))) {
                        entryAccs.add(accountDynObj.getString("number"));
                    }
                }
            }
            count = this.getModel().getEntryRowCount("assistentry");
            for (int i = 0; i< count; i++) {
                acct =  this.getModel().getValue("tab1_account",i);
                if (acct != null) {
                    entryAccs.add(((DynamicObject) acct).getString("number"));
                }
            }

            count = this.getModel().getEntryRowCount("basedataentry");
            for (int i = 0; i< count;i++) {
                accounts = (DynamicObjectCollection) this.getModel().getValue("assistacct",i);
                for (DynamicObject account : accounts) {
                    accountDynObj = (DynamicObject)account.get("fbasedataid");
                    if (accountDynObj != null && StringUtils.isNotEmpty(accountDynObj.getString("number"))) {
                        entryAccs.add(accountDynObj.getString("number"));
                    }
                }
            }

            long accountTableId = ((DynamicObject) this.getModel().getValue("accounttable")).getLong("id");

            QFilter tableFilter = new QFilter("accounttable", "=", accountTableId);
            QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",
                    useOrg.getLong("id"));

            QFilter numberFilter = new QFilter("number", "in", entryAccs);

            Date endDate = AccountVersionUtil.getEndDate();
            QFilter dateFilter = new QFilter("enddate", "=", endDate);
            DynamicObjectCollection cols = QueryServiceHelper
                    .query("bd_accountview", "id, number, name", new QFilter[] {tableFilter, acctFilter, numberFilter, dateFilter});

            // Both maps are keyed by account number, so a stored account is matched to the current
            // version through its number rather than its stored id.
            Map<String, Long> accountMap = new HashMap<>(cols.size());
            Map<String, String> accountNameMap = new HashMap<>(cols.size());
            for (DynamicObject col : cols) {
                accountMap.put(col.getString("number"), col.getLong("id"));
                accountNameMap.put(col.getString("number"), col.getString("name"));
            }

            count = this.getModel().getEntryRowCount("modularentryentity");
            for (int i = 0 ;i< count;i++) {
                accounts = (DynamicObjectCollection) this.getModel().getValue("accounts",i);
                for (DynamicObject account : accounts) {
                    accountDynObj = (DynamicObject)account.get("fbasedataid");
                    // Only the name on the referenced object is replaced; a number missing from
                    // the current version sets the name to null.
                    if (accountDynObj != null) {
                        ((DynamicObject) account.get("fbasedataid")).set("name",
                                accountNameMap.getOrDefault(((DynamicObject) account.get("fbasedataid")).getString("number"), null));
                    }
                }

            }
            count = this.getModel().getEntryRowCount("assistentry");
            for (int i = 0 ;i< count;i++) {
                acct =  this.getModel().getValue("tab1_account",i);
                if (acct != null) {
                    String accountNumber = ((DynamicObject) acct).getString("number");
                    // Unlike the multi-select fields, the single tab1_account value is replaced by
                    // id, so an account number missing from the current version clears the field.
                    this.getModel().setValue("tab1_account", accountMap.getOrDefault(accountNumber, null),i);

                }
            }
            count = this.getModel().getEntryRowCount("basedataentry");
            for (int i = 0 ;i< count;i++) {
                accounts = (DynamicObjectCollection) this.getModel().getValue("assistacct",i);
                for (DynamicObject account : accounts) {
                    accountDynObj = (DynamicObject)account.get("fbasedataid");
                    if (accountDynObj != null) {
                        ((DynamicObject) account.get("fbasedataid")).set("name",
                                accountNameMap.getOrDefault(((DynamicObject) account.get("fbasedataid")).getString("number"), null));
                    }
                }

            }

        }
        this.getModel().endInit();


        // Clears the dirty flag left by the writes above, so a scheme that was only opened does
        // not count as modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * Supplies a cloned entity type whose modularentryentity properties match the dynamic fields,
     * so the model can hold values for the columns that drawDynamicCols draws. Once
     * dataRuleChangedAction has set inited, the field list is read from CACHE_DS_FIELDS. Before
     * that, an existing record is loaded by its primary key and its saved fieldmapentry supplies
     * the list. A new record without a primary key keeps the plain clone. A clone failure is
     * rethrown as KDBizException.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType oldMainEntityType = e.getOriginalEntityType();
        // 复制原实体类型
        MainEntityType newEntityType = null;
        try {
            newEntityType = (MainEntityType) oldMainEntityType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new KDBizException(ex, new ErrorCode("getEntityType", ex.getMessage()));
        }
        // beforeBindData caches the field list but does not set inited, so until a data rule
        // change the saved record stays the source.
        String inited = this.getPageCache().get("inited");

        if (!StringUtils.isEmpty(inited)) {
            String dsFieldsStr = this.getPageCache().get(CACHE_DS_FIELDS);
            if (StringUtils.isNotEmpty(dsFieldsStr)) {
                List<DSField> list = SerializationUtils.deSerializeFromBase64(dsFieldsStr);
                registerDynamicCols(newEntityType, list);
            }
        } else {
            BaseShowParameter baseparam = (BaseShowParameter) this.getView().getFormShowParameter();
            Object pk = baseparam.getPkId();
            if (pk != null) {
                DynamicObject editdata =  BusinessDataServiceHelper.loadSingle(pk, newEntityType.getName());
                DynamicObjectCollection mapdatas = editdata.getDynamicObjectCollection("fieldmapentry");
                List<DSField> list = AssistFieldUtil.getSchemeAssistFromDataRule(mapdatas);
                registerDynamicCols(newEntityType, list);
            }
        }
        e.setNewEntityType(newEntityType);

    }


    /**
     * Reconfigures modularentryentity properties for the dynamic fields. For each base-data field,
     * the multi-base-data property named by the field key is pointed at the field's entity, made
     * persistent and displayed by id. Its inner fbasedataid property is bound to the same entity,
     * with the reference id property and the useorg organisation property. The property must
     * already exist under that key, because it is fetched and cast rather than created.
     */
    private void registerDynamicCols(MainEntityType newEntityType, List<DSField> dynFields) {

        //账面分录注入
        EntityType acctEntryType = newEntityType.getAllEntities().get("modularentryentity");
        DataEntityPropertyCollection properties = acctEntryType.getProperties();

        for (DSField field : dynFields) {
            if (AssistDataType.isBaseDataType(field.getDataType())) {
                MulBasedataProp prop = (MulBasedataProp) properties.get(field.getFieldKey());
                prop.setBaseEntityId(field.getEntityId());
                prop.setDbIgnore(false);
                BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(field.getEntityId());
                dataEntityType.getNameProperty();
                prop.setDisplayProp("id");
                //多选基础资料内层属性
                BasedataProp innerProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
                innerProp.setBaseEntityId(field.getEntityId());
                innerProp.setComplexType(EntityMetadataCache.getDataEntityType(field.getEntityId()));
                innerProp.setDisplayProp("id");
                //内层内层refid
                IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
                innerProp.setRefIdProp(refProp);
                innerProp.setRefIdPropName(refProp.getName());
                innerProp.setDbIgnore(true);
                innerProp.setOrgProp("useorg");
            } else {
                TextProp prop = new TextProp();
                prop.setName(field.getFieldKey());
                prop.setDefValue("");
                prop.setDbIgnore(true);
                prop.setAlias("");
            }
        }
    }

    /**
     * Builds the column metadata of the modularentryentity grid and sends it to the client through
     * createGridColumns. The order is the row number, accounts, balancedc1, amounttype and
     * assistfilter, then one column per dynamic field, then viewdetail if the grid has it, then
     * balancebasis1. With an empty list only the fixed columns are drawn, which is how clearing
     * the data rule removes the dimension columns.
     */
    private void drawDynamicCols(List<DSField> dynFields) {

        List<Map<String, Object>> cols = new ArrayList<>(8);
        Map<String, Object> seqCol = createSeqColumn();
        cols.add(seqCol);

        // The account column is mandatory and shows number and name; it is built like a dynamic
        // field from a DSField of bd_accountview with the key accounts.
        DSField accountsDS = new DSField("bd_accountview", "accounts", new LocaleString(ResManager.loadKDString("科目", "ReconciliationPlanEditPlugin_0", "fi-ai-formplugin")), "0");
        EntryFieldAp colAccounts = createMulBaseDataColumn(accountsDS, true, false, "number,name");
        Map<String, Object> acctCol = colAccounts.createColumns().get(0);
        cols.add(acctCol);

        EntryFieldAp balanceDc = createCombCol("balancedc1",true, true);
        // balancedc1 is mandatory and visible. Its tooltip says the direction affects the ledger
        // opening and closing balance: debit means debit minus credit, and credit means credit
        // minus debit. The two line separators are filled into its placeholders.
        balanceDc.setCtlTips(new Tips("text", null,
                new LocaleString(
                        String.format(ResManager.loadKDString("影响总账期初、期末余额的计算。%1$s借方：总账余额=借方余额-贷方余额；%2$s贷方：总账余额=贷方余额-借方余额。","ReconciliationPlanEditPlugin_20","fi-frm-formplugin"),
                                System.lineSeparator(),System.lineSeparator())),false,new ArrayList<>(1)));
        Map<String, Object> dcCol = balanceDc.createColumns().get(0);
        cols.add(dcCol);

        DSField amountDS = new DSField("frm_amouttype_layout", "amounttype", new LocaleString(ResManager.loadKDString("取数类型", "ReconciliationPlanEditPlugin_1", "fi-ai-formplugin")), "0");
        EntryFieldAp colamount = createMulBaseDataColumn(amountDS, true, false, "name");
        Map<String, Object> amountCol = colamount.createColumns().get(0);
        cols.add(amountCol);

        EntryFieldAp assistFilterAp = createAssistFilterAp();
        Map<String, Object> assistFilterCol = assistFilterAp.createColumns().get(0);
        cols.add(assistFilterCol);

        // Base-data dimension columns are optional and carry the business-filter title prefix;
        // other dimension types become text cells whose values are picked on click.
        for (DSField bizassist : dynFields) {
            String dataType = bizassist.getDataType();
            if (AssistDataType.isBaseDataType(dataType)) {
                EntryFieldAp col = createMulBaseDataColumn(bizassist, false, true, "name");
                cols.add(col.createColumns().get(0));
            } else {
                EntryFieldAp col = createMulAssistDataColumn(bizassist,false);
                cols.add(col.createColumns().get(0));
            }
        }

        // viewdetail keeps the visibility that the form metadata gives it and defaults to checked.
        String visible = MetadataUtil.getFormPropVisible(this.getModel().getDataEntityType().getName(), "viewdetail");
        List<Control> items = ((EntryGrid) this.getView().getControl("modularentryentity")).getItems();

        for (Control item : items) {
            String key = item.getKey();
            if ("viewdetail".equals(key)) {
                EntryFieldAp fieldAp = new EntryFieldAp();
                FieldEdit edit = (FieldEdit) item;
                fieldAp.setKey(key);
                fieldAp.setName(edit.getDisplayName());
                fieldAp.setLock("");
                fieldAp.setQuickAddNew(false);
                CheckBoxField checkBoxField = new CheckBoxField();
                checkBoxField.setDefValue(true);
                fieldAp.setField(checkBoxField);
                fieldAp.setVisible(visible);
                cols.add(fieldAp.createColumns().get(0));
            }
        }

        EntryFieldAp balanceBasisAp = createCombCol("balancebasis1",true, true);
        Map<String, Object> balanceBasisCol = balanceBasisAp.createColumns().get(0);
        cols.add(balanceBasisCol);

        Map<String, Object> meta = new HashMap<>(6);
        meta.put("rk", "rk");
        meta.put("seq", "seq");
        meta.put("columns", cols);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.preInvokeControlMethod("modularentryentity", "createGridColumns", new Object[] {meta});


    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    /**
     * Keeps dependent fields consistent after an edit. Changing the application or the account
     * table resets modularentryentity, assistentry and basedataentry to one blank row each.
     * Changing the book type looks up the account table, and changing the data rule rebuilds the
     * dimensions. Amount types decide whether the business-dimension field is enabled. Within a
     * modularentryentity row, the business filter and the dimension columns exclude each other, so
     * filling one clears the other.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // The account table is taken from the use organisation's enabled book of the chosen type;
        // if there is none, the old table stays.
        if (propName.equals("booktype")) {
            DynamicObject useOrg = (DynamicObject) this.getModel().getValue("useorg");
            DynamicObject bookType = (DynamicObject) this.getModel().getValue("booktype");
            if (bookType != null) {
                QFilter orgFilter = new QFilter("org", "=", useOrg.getLong("id"));
                QFilter statusFilter = new QFilter("enable", "=", "1");
                QFilter bookstypeFilter = new QFilter("bookstype", "=", bookType.getLong("id"));

                DynamicObject acctBook = QueryServiceHelper.queryOne("gl_accountbook", "accounttable.id", new QFilter[] {orgFilter, bookstypeFilter, statusFilter});
                if (acctBook != null) {
                    this.getModel().setValue("accounttable", acctBook.getLong("accounttable.id"));
                }
            }
        } else if (propName.equals("bizapp")) {
            // A new application makes every row invalid, so all three entries are emptied and each
            // gets one fresh row.
            this.getModel().deleteEntryData("modularentryentity");
            this.getModel().deleteEntryData("assistentry");
            this.getModel().deleteEntryData("basedataentry");
            this.getModel().createNewEntryRow("modularentryentity");
            this.getModel().createNewEntryRow("assistentry");
            this.getModel().createNewEntryRow("basedataentry");
            DynamicObject useOrg = (DynamicObject) this.getModel().getValue("useorg");
            DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
            if (bizApp == null) {
                this.getModel().setValue("reconciliactionconfig", null);
                this.getModel().setValue("dataruledesc", "");
            } else {
                // The first enabled rule of the use organisation for this application becomes the
                // default.
                QFilter orgFilter = new QFilter("useorg.id", "=", useOrg.getPkValue());
                QFilter appFilter = new QFilter("bizapp.id", "=", bizApp.getPkValue());
                QFilter enbleFilter = new QFilter("enable", "=", "1");
                DynamicObject rule = null;
                DynamicObject[] rules = BusinessDataServiceHelper.load("frm_recdatarule", "id,name,bizassist", new QFilter[] {orgFilter, appFilter, enbleFilter});
                if (rules != null && rules.length > 0) {
                    rule = rules[0];
                }
                if (rule != null) {
                    this.getModel().setValue("reconciliactionconfig", rule.getString("id"));
                    this.getModel().setValue("dataruledesc", rule.getString("name"));
                } else {
                    Object ruleId = this.getModel().getValue("reconciliactionconfig");
                    // If the organisation has none and no rule is set yet (null, empty or "0"),
                    // the root organisation's first enabled rule is used instead.
                    if (ruleId == null || !StringUtils.isNotEmpty(ruleId.toString()) || "0".equals(ruleId.toString())) {
                        orgFilter = new QFilter("useorg.id", "=", OrgUnitServiceHelper.getRootOrgId());
                        rules = BusinessDataServiceHelper.load("frm_recdatarule", "id,name,bizassist", new QFilter[] {orgFilter, appFilter, enbleFilter});
                        if (rules != null && rules.length > 0) {
                            rule = rules[0];
                        }
                        if (rule != null) {
                            this.getModel().setValue("reconciliactionconfig", rule.getString("id"));
                            this.getModel().setValue("dataruledesc", rule.getString("name"));
                        }
                    } else {
                        rules = BusinessDataServiceHelper.load("frm_recdatarule", "id,name,bizassist", new QFilter[] {orgFilter, appFilter, enbleFilter});
                        if (rules != null && rules.length > 0) {
                            rule = rules[0];
                        }
                        if (rule != null) {
                            this.getModel().setValue("reconciliactionconfig", rule.getString("id"));
                            this.getModel().setValue("dataruledesc", rule.getString("name"));
                        }
                    }

                }
            }
        } else if ("reconciliactionconfig".equals(propName)) {
            // Only the first change entry is read; a null value clears the dimension data through
            // dataRuleChangedAction.
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            if (newValue == null) {
                dataRuleChangedAction(null, true);
            } else {
                dataRuleChangedAction((DynamicObject) newValue, true);
            }
        } else if (propName.equals("tab1_account")) {
            //监听到科目改变清空科目对账不分录核算项目
            this.getModel().setValue(MUL_ASSIST_INFO_DESC, null, this.getModel().getEntryCurrentRowIndex("assistentry"));
            //若账面方向为"空"则不继续往下执行
            if (this.getModel().getValue("balancedc2").equals(BalanceDcEnum.EMPTY.getValue())) {
                return;
            }
            // The direction is derived from the new account's dc through
            // ReconciliationUtil.getBalanceDc.
            DynamicObject account = (DynamicObject)this.getModel().getValue("tab1_account");
            if (account != null) {
                BalanceDcEnum balanceDcEnum = ReconciliationUtil.getBalanceDc(account.getInt("dc"));
                this.getModel().setValue("balancedc2", balanceDcEnum.getValue());
            }
        } else if (propName.equals("accounttable")) {
            // The accounts are cleared row by row before the entries are deleted, and each entry
            // then gets one blank row, as after an application change.
            int count = this.getModel().getEntryRowCount("modularentryentity");
            for (int i = 0 ;i< count;i++) {
                this.getModel().setValue("accounts", null, i);
            }
            count = this.getModel().getEntryRowCount("assistentry");
            for (int i = 0 ;i< count;i++) {
                this.getModel().setValue("tab1_account", null, i);
            }
            this.getModel().deleteEntryData("modularentryentity");
            this.getModel().deleteEntryData("assistentry");
            this.getModel().deleteEntryData("basedataentry");
            this.getModel().createNewEntryRow("modularentryentity");
            this.getModel().createNewEntryRow("assistentry");
            this.getModel().createNewEntryRow("basedataentry");
        } else if (propName.equals("reconamounttype")) {
            // The new combo value is parsed as an int from its string form before it is compared
            // with the enum values.
            int reconAmountType = Integer.parseInt(String.valueOf(e.getChangeSet()[0].getNewValue()));
            // 取数类型为借方、贷方或借贷方时，余额依据固定为全部并隐藏
            if (reconAmountType == ReconAmountTypeEnum.DEBIT.getValue()
                    || reconAmountType == ReconAmountTypeEnum.CREDIT.getValue()
                    || reconAmountType == ReconAmountTypeEnum.DEBIT_CREDIT.getValue()) {
                this.getModel().setValue("balancebasis", BalanceBasisEnum.ALL.getValue());
                this.getView().setEnable(Boolean.FALSE, new String[] {"balancebasis"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"balancebasis1"});
            } else {
                // For other amount types the balance basis becomes editable and its grid column
                // visible again; its value is kept.
                this.getView().setEnable(Boolean.TRUE, new String[] { "balancebasis"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"balancebasis1"});
            }
        } else if (propName.equals("amounttype1") || propName.equals("amounttype2")) {
            // The current row's bizassist field is cleared whenever its amount types change,
            // because the dimensions that can be selected depend on them.
            MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            if(propName.equals("amounttype1")){
                controlBizAssist("bizassist2", "assistentry", newValue);
            }else {
                controlBizAssist("bizassist3", "basedataentry", newValue);
            }
        } else if ((propName.equals("bizassist2") || propName.equals("bizassist3")) && (StringUtils.isEmpty((String) e.getChangeSet()[0].getNewValue()))) {
            if (propName.equals("bizassist2")) {
                this.getModel().setValue("bizassistinfo_tag", " ", this.getModel().getEntryCurrentRowIndex("assistentry"));
            } else {
                this.getModel().setValue("bizassist2info_tag", " ", this.getModel().getEntryCurrentRowIndex("basedataentry"));
            }
        } else if (propName.startsWith(DYN_ASSISTANT_KEY_PREFIX)) {
            // Filling an assistant column clears the row's business filter inside beginInit, so
            // those clears are not handled by the assistfilter branch. Emptying the column removes
            // that field's picked values from acctassistentry instead.
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = (String) changeData.getNewValue();
            int curAcctEntryIndex = this.getModel().getEntryCurrentRowIndex("modularentryentity");
            if (newValue != null && !StringUtils.isEmpty(newValue)) {
                this.getModel().beginInit();
                this.getModel().setValue("assistfilter", null, curAcctEntryIndex);
                this.getModel().setValue("assistfilterinfo", null, curAcctEntryIndex);
                this.getModel().setValue("assistfilterinfo_tag", null, curAcctEntryIndex);
                this.getModel().endInit();
                this.getModel().setDataChanged(false);
                this.getView().updateView("modularentryentity", curAcctEntryIndex);
            } else {
                DynamicObject acctRow = this.getModel().getEntryRowEntity("modularentryentity", curAcctEntryIndex);
                DynamicObjectCollection acctassistentry = acctRow.getDynamicObjectCollection("acctassistentry");
                Iterator<DynamicObject> it = acctassistentry.iterator();
                while (it.hasNext()) {
                    DynamicObject assistRow = it.next();
                    String assistfield = assistRow.getString("assistfield");
                    if (propName.equals(assistfield)) {
                        it.remove();
                    }
                }
                this.getView().updateView("acctassistentry");
            }
        } else if (propName.equals("accounts")) {
            // Both multi-account fields set their own entry's balance direction from the first
            // selected account.
            dealMulAccountPropertyChange(e,"balancedc1");
        }else if (propName.equals("assistacct")) {
            dealMulAccountPropertyChange(e,"balancedc3");
        } else if ("assistfilter".equals(propName)) {
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = (String) changeData.getNewValue();
            int curAcctEntryIndex = this.getModel().getEntryCurrentRowIndex("modularentryentity");
            // A filled filter replaces the row's dimension values: all eight basedata,
            // assistantfield and assistanttext columns and acctassistentry are cleared. An emptied
            // filter clears its stored description and JSON instead. The writes run during init,
            // and the form is then marked unchanged.
            this.getModel().beginInit();
            if (StringUtils.isEmpty(newValue)) {
                this.getModel().setValue("assistfilterinfo", null, curAcctEntryIndex);
                this.getModel().setValue("assistfilterinfo_tag", null, curAcctEntryIndex);
                
            } else {
                for (int i = 0; i < 8; i++) {
                    this.getModel().setValue("basedata" + i, null, curAcctEntryIndex);
                    this.getModel().setValue("assistantfield" + i, null, curAcctEntryIndex);
                    this.getModel().setValue(DYN_ASSISTANT_KEY_PREFIX + i, "", curAcctEntryIndex);
                }
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("modularentryentity", curAcctEntryIndex);
                DynamicObjectCollection acctassistentry = rowEntity.getDynamicObjectCollection("acctassistentry");
                acctassistentry.clear();
            }
            this.getModel().endInit();
            this.getModel().setDataChanged(false);
            this.getView().updateView("modularentryentity", curAcctEntryIndex);
        } else if (propName.startsWith("basedata")) {
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue =  changeData.getNewValue();
            int curAcctEntryIndex = this.getModel().getEntryCurrentRowIndex("modularentryentity");
            if (newValue != null) {
                //清空配置字段
                this.getModel().beginInit();
                this.getModel().setValue("assistfilter", null, curAcctEntryIndex);
                this.getModel().setValue("assistfilterinfo", null, curAcctEntryIndex);
                this.getModel().setValue("assistfilterinfo_tag", null, curAcctEntryIndex);
                this.getModel().endInit();
                this.getModel().setDataChanged(false);
                this.getView().updateView("modularentryentity", curAcctEntryIndex);
            }
        }
    }

    /**
     * Sets the given balance-direction field from the dc of the first account in the new
     * selection, so with two picked accounts the first one decides. An empty selection leaves the
     * direction as it was.
     */
    private void dealMulAccountPropertyChange(PropertyChangedArgs args,String balanceDcFieldName) {
        // 如果账面方向为 空 则不继续向下执行
        if (this.getModel().getValue(balanceDcFieldName).equals(BalanceDcEnum.EMPTY.getValue())) {
            return;
        }
        MulBasedataDynamicObjectCollection accountCollection = (MulBasedataDynamicObjectCollection) args.getChangeSet()[0].getNewValue();
        if (accountCollection != null && accountCollection.size() > 0) {
            // 第一个选中的科目
            DynamicObject account = (DynamicObject)accountCollection.get(0).get("fbasedataid");
            BalanceDcEnum balanceDcEnum = ReconciliationUtil.getBalanceDc(account.getInt("dc"));
            this.getModel().setValue(balanceDcFieldName, balanceDcEnum.getValue());
        }
    }

    /**
     * Clears the business-dimension field of the entry's current row and enables it only when at
     * least one amount type is selected, matching afterAddRow, which disables the field for new
     * rows.
     */
    private void controlBizAssist(String fieldName, String entryName, MulBasedataDynamicObjectCollection newValue) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
        this.getModel().setValue(fieldName, null, rowIndex);
        if (newValue != null && newValue.size() != 0) {
            this.getView().setEnable(true, rowIndex, fieldName);
        } else {
            this.getView().setEnable(false, rowIndex, fieldName);
        }
    }

    /**
     * Builds a grid column for a combo property of modularentryentity and copies its display name
     * and items from the entity's metadata. Item sequence numbers start at 1 in list order. When
     * visible is true the column's visible value is set to null, otherwise to an empty string. The
     * width is 150 and the text is aligned left.
     */
    private EntryFieldAp createCombCol(String fieldKey, boolean mustInput,boolean visible) {
        ComboProp property = (ComboProp) this.getModel().getDataEntityType().getAllEntities()
                .get("modularentryentity").getProperty(fieldKey);

        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setKey(fieldKey);
        fieldAp.setName(property.getDisplayName());
        fieldAp.setFieldTextAlign("left");
        fieldAp.setTextAlign("left");
        fieldAp.setAlignSelf("left");
        fieldAp.setWidth(new LocaleString("150"));
        fieldAp.setLock("");
        fieldAp.setQuickAddNew(false);
        if(visible){
            fieldAp.setVisible(null);
        }else {
            fieldAp.setVisible("");
        }

        ComboField comboField = new ComboField();
        comboField.setName(property.getDisplayName());
        comboField.setKey(fieldKey);

        List<ValueMapItem> comboItems = property.getComboItems();
        List<ComboItem> items = new ArrayList<>(comboItems.size());
        for (int i = 0; i < comboItems.size(); i++) {
            ValueMapItem valueMapItem = comboItems.get(i);
            ComboItem comboItem = new ComboItem();
            comboItem.setSeq(i + 1);
            comboItem.setValue(valueMapItem.getValue());
            comboItem.setItemVisible(valueMapItem.isItemVisible());
            comboItem.setImageKey(valueMapItem.getImageKey());
            comboItem.setCaption(new LocaleString(valueMapItem.getName().getLocaleValue()));
            items.add(comboItem);
        }
        comboField.setItems(items);
        comboField.setMustInput(mustInput);
        fieldAp.setField(comboField);
        return fieldAp;
    }

    /**
     * Defines the assistfilter text column with the localised business-filter title. Its key
     * matches the click listener from registerListener, which opens the frm_bizassist_filter
     * dialog.
     */
    private EntryFieldAp createAssistFilterAp() {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setKey("assistfilter");
        LocaleString name = new LocaleString(ResManager.loadKDString("业务过滤", "ReconciliationPlanEditPlugin_22", "fi-frm-formplugin"));
        fieldAp.setName(name);
        fieldAp.setFieldTextAlign("left");
        fieldAp.setTextAlign("left");
        fieldAp.setAlignSelf("left");
        fieldAp.setWidth(new LocaleString("150"));
        fieldAp.setLock("");
        fieldAp.setQuickAddNew(false);
        fieldAp.setFireUpdEvt(true);
        TextField textField = new TextField();
        textField.setId("assistfilter");
        textField.setKey("assistfilter");
        textField.setEditStyle(2);
        fieldAp.setField(textField);
        return fieldAp;
    }

    /**
     * Raw column map for the row number, which drawDynamicCols puts first in the grid.
     */
    private Map<String, Object> createSeqColumn() {
        Map<String, Object> col = new HashMap<>(5, 1.0f);
        col.put("dataIndex", "seq");
        col.put("width", "20px");
        col.put("header", "#");
        col.put("type", "numberfield");
        return col;
    }

    /**
     * Creates a multi-base-data column bound to the DSField's entity and key. With
     * appendFilterPrefix, the title is the localised business-filter label around the field name,
     * as used for dynamic dimension columns. The fixed accounts and amounttype columns pass false
     * and keep their own names.
     */
    private EntryFieldAp createMulBaseDataColumn(DSField ds, boolean mustInput, boolean appendFilterPrefix, String displayProp) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setKey(ds.getFieldKey());
        if (appendFilterPrefix) {
            LocaleString name = new LocaleString(String.format(ResManager.loadKDString("业务过滤:%s",  "ReconciliationPlanEditPlugin_21", "fi-frm-formplugin"),ds.getFieldName().getLocaleValue()));
            fieldAp.setName(name);
        } else {
            fieldAp.setName(ds.getFieldName());
        }
        fieldAp.setFieldTextAlign("left");
        fieldAp.setTextAlign("left");
        fieldAp.setAlignSelf("left");
        fieldAp.setWidth(new LocaleString("150"));
        fieldAp.setLock("");
        fieldAp.setQuickAddNew(false);
        MulBasedataField mulBasedata = new MulBasedataField();
        mulBasedata.setBaseEntityId(ds.getEntityId());
        mulBasedata.setKey(ds.getFieldKey());
        mulBasedata.setMustInput(mustInput);
        mulBasedata.setDisplayProp(displayProp);
        fieldAp.setField(mulBasedata);
        return fieldAp;
    }

    /**
     * Creates a text column for an assistant-data dimension, with the business-filter title and an
     * empty default. Its values are picked through showAssistDataF7Form on click; the cell shows
     * the joined names, and the ids are kept in acctassistentry.
     */
    private EntryFieldAp createMulAssistDataColumn(DSField ds, boolean mustInput) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setKey(ds.getFieldKey());
        LocaleString name = new LocaleString(String.format(ResManager.loadKDString("业务过滤:%s",  "ReconciliationPlanEditPlugin_21", "fi-frm-formplugin"),ds.getFieldName().getLocaleValue()));
        fieldAp.setName(name);
        fieldAp.setFieldTextAlign("left");
        fieldAp.setTextAlign("left");
        fieldAp.setAlignSelf("left");
        fieldAp.setWidth(new LocaleString("150"));
        fieldAp.setLock("");
        fieldAp.setQuickAddNew(false);
        TextField textField = new TextField();
        textField.setId(ds.getFieldKey());
        textField.setKey(ds.getFieldKey());
        textField.setEditStyle(2);
        textField.setDefValue("");
        fieldAp.setField(textField);
        return fieldAp;
    }

    /**
     * Validates a save and prepares assistmapentry; other operations pass through. The checks run
     * in order, and the first failure cancels the save and shows its message: scheme uniqueness,
     * then the account plus amount-type pair within modularentryentity, then accounts shared with
     * assistentry, then dimension coverage by the data rule's common filters. The status is set to
     * C before the checks, so it is set even when a check cancels the save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 如果触发了保存
        if (!(args.getSource() instanceof Save)) {
            return;
        }
        //保存前将状态置为C
        this.getModel().setValue("status", "C");
        ImportCheckResult uniqeResult = getSaveCheckUniqueResult();
        if (!uniqeResult.getStatus()) {
            args.setCancel(true);
            args.setCancelMessage(uniqeResult.getMessage());
            this.getView().showErrorNotification(uniqeResult.getMessage());
            return;
        }

        DynamicObjectCollection firstEntry = this.getModel().getEntryEntity("modularentryentity");
        Set<Long> acctIds = new HashSet<>();
        DynamicObject acct = null;
        Set<String> acctEtyKey = new HashSet<>(10);
        String acctNumber = null;
        Long accountId = null;
        Long amtId = null;
        String amtName = null;
        // 科目对账分录中科目+取数类型需唯一
        for (DynamicObject entryData : firstEntry) {
            DynamicObjectCollection dyAmts = entryData.getDynamicObjectCollection("amounttype");
            DynamicObjectCollection accounts = entryData.getDynamicObjectCollection("accounts");
            // acctIds collects every account of modularentryentity for the overlap check that
            // follows.
            for (DynamicObject account : accounts) {
                accountId = account.getLong("fbasedataid_id");
                acctNumber = account.getDynamicObject(1).getString("number");
                acctIds.add(accountId);
                for (DynamicObject dyAmt : dyAmts) {
                    amtId = dyAmt.getLong("fbasedataid_id");
                    amtName = dyAmt.getDynamicObject(1).getString("name");
                    // The key joins the account id and the amount-type id, such as 1001,7. Pairs
                    // are collected across all rows, so the same pair in two rows fails, while one
                    // account with two amount types does not.
                    StringBuilder accountAmt = new StringBuilder();
                    accountAmt.append(accountId).append(',').append(amtId);
                    Iterator<String> iter = acctEtyKey.iterator();
                    while (iter.hasNext()) {
                        String curKey = iter.next();
                        if (curKey.equals(accountAmt.toString())) {
                            args.setCancel(true);
                            String msg = String.format(ResManager.loadKDString("科目对账分录行中科目[%1$s]+取数类型[%2$s]需唯一，请检查","ReconciliationPlanEditPlugin_11","fi-ai-formplugin"),
                                    acctNumber, amtName);
                            args.setCancelMessage(msg);
                            this.getView().showErrorNotification(msg);
                            return;
                        }
                    }
                    acctEtyKey.add(accountAmt.toString());
                }
            }
        }
        // 科目对账与核算维度对账避免重复科目
        DynamicObjectCollection secEntry = this.getModel().getEntryEntity("assistentry");
        StringBuilder dulpAcct = new StringBuilder();
        for (DynamicObject entryData : secEntry) {
            acct = entryData.getDynamicObject("tab1_account");
            // An account found in assistentry is removed from acctIds after it is listed, so an
            // account used by several assistentry rows appears once in the message, as "number
            // name" joined by commas.
            if (acct != null && acctIds.contains(acct.getLong("id"))) {
                acctIds.remove(acct.getLong("id"));
                if (dulpAcct.length() > 0) {
                    dulpAcct.append(',');
                }
                dulpAcct.append(acct.getString("number")).append(' ').append(acct.getString("name"));
            }
        }
        if (dulpAcct.length() > 0) {
            args.setCancel(true);
            String errMsg = String.format(ResManager.loadKDString("科目对账与核算维度对账中包含相同的科目：%s。", "ReconciliationPlanEditPlugin_12", "fi-ai-formplugin"), dulpAcct);
            args.setCancelMessage(errMsg);
            this.getView().showErrorNotification(errMsg);
            return;
        }
        ImportCheckResult checkResult = this.getSaveCheckResult();
        if (!checkResult.getStatus()) {
            args.setCancel(true);
            args.setCancelMessage(checkResult.getMessage());
            this.getView().showErrorNotification(checkResult.getMessage());
            return;
        }
        
        //将核算维度配置中的映射关系写入assistmapentry

        DynamicObjectCollection assistMappingEntry = this.getModel().getEntryEntity("assistmapentry");
        // assistmapentry is rebuilt on each save. Every non-null, non-zero assistMapId in the
        // dimension tags of assistentry and basedataentry adds one refassistmap row, so the same
        // id used in two rows gives two rows.
        assistMappingEntry.clear();
        DynamicObjectCollection assistEntryRows = this.getModel().getEntryEntity("assistentry");
        for (DynamicObject entryRow : assistEntryRows) {
            String assistCfgData = entryRow.getString("mulassistinfo_tag");
            if (StringUtils.isEmpty(assistCfgData)) {
                continue;
            }
            List<MulassistConfigModel> assistCfgList = SerializationUtils.fromJsonStringToList(assistCfgData, MulassistConfigModel.class);
            for(MulassistConfigModel cfgModel: assistCfgList) {
                Long assistMapId = cfgModel.getAssistMapId();
                if (assistMapId == null || assistMapId == 0) {
                    continue;
                }
                DynamicObject row = assistMappingEntry.addNew();
                row.set("refassistmap", assistMapId);
 
            }
        }
        DynamicObjectCollection baseDataEntryRows = this.getModel().getEntryEntity("basedataentry");
        for (DynamicObject entryRow : baseDataEntryRows) {
            String assistCfgData = entryRow.getString("mulassist2info_tag");
            if (StringUtils.isEmpty(assistCfgData)) {
                continue;
            }
            List<MulassistConfigModel> assistCfgList = SerializationUtils.fromJsonStringToList(assistCfgData, MulassistConfigModel.class);
            for(MulassistConfigModel cfgModel: assistCfgList) {
                Long assistMapId = cfgModel.getAssistMapId();
                if (assistMapId == null || assistMapId == 0) {
                    continue;
                }
                DynamicObject row = assistMappingEntry.addNew();
                row.set("refassistmap", assistMapId);
            }
        }
    }

    /**
     * Splits a row's dimension tag JSON into two sets. Entries without an assistMapId add their
     * assistId parsed as a Long, and entries with one add the mapping id. An empty tag adds
     * nothing. For example, [{assistId:"5"},{assistMapId:9}] adds 5 to asstIds and 9 to
     * asstMappingIds.
     */
    private void collectTabEntryAssistKey(Set<Long> asstIds, Set<Long> asstMappingIds, String tagFieldKey, DynamicObject entryRow) {
        String tagJson = entryRow.getString(tagFieldKey);
        if (StringUtils.isEmpty(tagJson)) {
            return;
        }
        List<MulassistConfigModel> assTypeCfgList = JSONArray.parseArray(tagJson, MulassistConfigModel.class);
        for (MulassistConfigModel cfg : assTypeCfgList) {
            Long assistMapId = cfg.getAssistMapId();
            if (assistMapId == null) {
                asstIds.add(Long.valueOf(cfg.getAssistId()));
            } else {
                asstMappingIds.add(cfg.getAssistMapId());
            }
        }
    }



    /**
     * Resolves check-item type ids from bd_asstacttype to dimension keys in one query. A base-data
     * type uses its valuesource entity and an assistant type uses its assistanttype group id, each
     * joined to the valuetype by makeAssistKey. try-with-resources closes the DataSet.
     */
    private Map<Long, String> getAsstTypeDimsFromId(Set<Long> asstIds) {
        Map<Long, String> ret = new HashMap<>(asstIds.size(), 1.0f);
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", asstIds)};
        try (
                DataSet ds = QueryServiceHelper.queryDataSet("getAsstTypeDimsFromId", "bd_asstacttype",
                        "id, valuetype,valuesource,assistanttype", filters, null)) {
            Iterator<Row> iter = ds.iterator();
            String valuesource = "";
            while (iter.hasNext()) {
                Row row = iter.next();
                String valuetype = row.getString("valuetype");
                if (AssistDataType.isBaseDataType(valuetype)) {
                    valuesource = row.getString("valuesource");
                } else if (AssistDataType.isAssistantDataType(valuetype)) {
                    valuesource = row.getLong("assistanttype").toString();
                }
                ret.put(row.getLong("id"), AssistDataType.makeAssistKey(valuetype, valuesource));
            }
        }
        return ret;
    }

    /**
     * Resolves mapping ids from ai_asstdimmaptype to the keys of all fields in their
     * fieldmapentry, collecting one set per mapping id over its rows. The stored datatype is
     * increased by one before makeAssistKey, so a stored 0 gives the key prefix 1. Empty input
     * returns an empty map without a query.
     */
    private Map<Long, Set<String>> getAsstTypeDimsFromMappingId(Set<Long> mappingIds) {
        if (CollectionUtils.isEmpty(mappingIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Set<String>> retMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getAsstTypeDimsFromMappingId", "ai_asstdimmaptype",
                "id,fieldmapentry.datatype,fieldmapentry.entityid", new QFilter[] {new QFilter("id", "in", mappingIds)},
                null)) {
            for (Row row : dataSet) {
                Set<String> dimKeys = retMap.computeIfAbsent(row.getLong("id"), key -> new HashSet<>());
                String bdType = row.getString("fieldmapentry.datatype");
                String entityId = row.getString("fieldmapentry.entityid");
                dimKeys.add(AssistDataType.makeAssistKey(Integer.parseInt(bdType) + 1 + "", entityId));

            }
        }
        return retMap;
    }

    /**
     * Maps each amount-type id used in the three entries to the dimension keys that rows with that
     * amount type filter on. For modularentryentity rows, a filter tag that parses to a list
     * supplies its keys; otherwise each dynamic field counts when the row holds a value for it, in
     * its base-data column or in acctassistentry. assistentry and basedataentry rows add their tag
     * keys to each of their amount types; the queries for these keys are batched first.
     */
    private Map<String, Set<String>> getAmountTypeDims() {
        IDataModel model = this.getModel();
        DynamicObjectCollection mapdatas = model.getEntryEntity("fieldmapentry");
        // Without dynamic fields no dimensions are collected, even for assistentry and
        // basedataentry rows whose tags name dimensions.
        if (mapdatas == null || mapdatas.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Set<String>> ret = new HashMap<>(8);
        DynamicObjectCollection accountTabEntry = model.getEntryEntity("modularentryentity");

        for (DynamicObject acctEntry : accountTabEntry) {
            DynamicObjectCollection amountTypeCols = acctEntry.getDynamicObjectCollection("amounttype");
            String assistfilter = acctEntry.getString("assistfilterinfo_tag");
            List<Map> assistFilters = JSONArray.parseArray(assistfilter, Map.class);
            for (DynamicObject dyAmountType : amountTypeCols) {

                DynamicObject dyAmountLayout = dyAmountType.getDynamicObject("fbasedataid");
                String amountTypePk = dyAmountLayout.getPkValue().toString();
                Set<String> dimSet = ret.computeIfAbsent(amountTypePk, p -> new HashSet<>());
                // A null parse result, as for an empty tag, falls back to the columns. For
                // example, a row with amount types A and B and a value in the column of a field of
                // type t and entity e adds t.e to the sets of both A and B.
                if (assistFilters == null) {
                    for (DynamicObject fieldMapRow : mapdatas) {
                        String dataType = fieldMapRow.getString("datatype");
                        String fieldKey = fieldMapRow.getString("fieldkey");
                        String entityId = fieldMapRow.getString("entityid");
                        if (AssistDataType.isBaseDataType(dataType)) {

                            DynamicObjectCollection dimCols = acctEntry.getDynamicObjectCollection(fieldKey);
                            if (dimCols == null || dimCols.isEmpty()) {
                                continue;
                            }

                            dimSet.add(AssistDataType.makeAssistKey(dataType, entityId));
                        } else if (AssistDataType.isAssistantDataType(dataType)) {
                            DynamicObjectCollection acctassistentry = acctEntry.getDynamicObjectCollection("acctassistentry");
                            List<DynamicObject> dimCols = acctassistentry . stream().filter(row -> fieldKey.equals(row.getString("assistfield"))).collect(Collectors.toList());
                            if (dimCols.isEmpty()) {
                                continue;
                            }
                            dimSet.add(AssistDataType.makeAssistKey(dataType, entityId));
                        }
                    }
                } else {
                    // Each filter row maps keys to value lists, and keys with null or empty lists
                    // are ignored, so {k1:[3], k2:[]} adds only k1.
                    for (Map<String, List> rowData : assistFilters) {
                        for (Map.Entry<String, List> entry : rowData.entrySet()) {
                            String assistKey = entry.getKey();
                            List<Object> assistVals = entry.getValue();
                            if (assistVals != null && assistVals.size() > 0) {
                                dimSet.add(assistKey);
                            }
                        }
                    }
                }
            }
        }

        Set<Long> asstTypes = new HashSet<>(10);
        Set<Long> asstMappings = new HashSet<>(10);
        DynamicObjectCollection dyAssistEntries = model.getEntryEntity("assistentry");
        for (DynamicObject dyAssistEty : dyAssistEntries) {
            collectTabEntryAssistKey(asstTypes, asstMappings, "mulassistinfo_tag", dyAssistEty);
        }
        DynamicObjectCollection dyBaseDataEntries = model.getEntryEntity("basedataentry");
        for (DynamicObject dyAssistEty : dyBaseDataEntries) {
            collectTabEntryAssistKey(asstTypes, asstMappings, "mulassist2info_tag", dyAssistEty);
        }
        // 批量解析
        Map<Long, String> asstTypesMap = getAsstTypeDimsFromId(asstTypes);

        Map<Long, Set<String>> asstMappingsMap = getAsstTypeDimsFromMappingId(asstMappings);

        // Each row's keys are assembled again from its own tag and added to every amount type of
        // the row. These rows use the amount-type id from fbasedataid.id, while modularentryentity
        // rows use the primary key of the layout.
        for (DynamicObject dyAssistEty : dyAssistEntries) {
            Set<Long> curAsstTypes = new HashSet<>();
            Set<Long> curAsstMappings = new HashSet<>();
            collectTabEntryAssistKey(curAsstTypes, curAsstMappings, "mulassistinfo_tag", dyAssistEty);
            Set<String> curDimSet = new HashSet<>(curAsstTypes.size() + curAsstMappings.size());
            curAsstTypes.forEach(id -> curDimSet.add(asstTypesMap.get(id)));
            curAsstMappings.forEach(id -> curDimSet.addAll(asstMappingsMap.get(id)));
            DynamicObjectCollection dyAmountTypeCols = dyAssistEty.getDynamicObjectCollection("amounttype1");
            for (DynamicObject dyAmountType : dyAmountTypeCols) {
                String amountTypePk = dyAmountType.getString("fbasedataid.id");
                Set<String> dimSet = ret.computeIfAbsent(amountTypePk, p -> new HashSet<>());
                dimSet.addAll(curDimSet);
            }
        }
        for (DynamicObject dyAssistEty : dyBaseDataEntries) {
            Set<Long> curAsstTypes = new HashSet<>();
            Set<Long> curAsstMappings = new HashSet<>();
            collectTabEntryAssistKey(curAsstTypes, curAsstMappings, "mulassist2info_tag", dyAssistEty);
            Set<String> curDimSet = new HashSet<>(curAsstTypes.size() + curAsstMappings.size());
            curAsstTypes.forEach(id -> curDimSet.add(asstTypesMap.get(id)));
            curAsstMappings.forEach(id -> curDimSet.addAll(asstMappingsMap.get(id)));

            DynamicObjectCollection dyAmountTypeCols = dyAssistEty.getDynamicObjectCollection("amounttype2");
            for (DynamicObject dyAmountType : dyAmountTypeCols) {
                String amountTypePk = dyAmountType.getString("fbasedataid.id");
                Set<String> dimSet = ret.computeIfAbsent(amountTypePk, p -> new HashSet<>());
                dimSet.addAll(curDimSet);
            }
        }
        return ret;
    }

    /**
     * Maps dimension keys of the form type.entity to display names. Keys of base-data type are
     * looked up in bos_entityobject by entity number; all others are looked up in
     * bos_assistantdatagroup by id, which must parse as a Long. The result key is rebuilt from the
     * matched record, so a key without a record gets no entry and later lookups return null.
     */
    private Map<String, String> getAllDimsName(Set<String> assistKeys) {
        List<String> bdEntityKeys = assistKeys.stream().filter(key -> AssistDataType.isBaseDataType(key.split("\\.")[0])).map(key -> key.split("\\.")[1]).collect(Collectors.toList());
        List<Long> adEntityKeys = assistKeys.stream().filter(key -> !AssistDataType.isBaseDataType(key.split("\\.")[0])).map(key -> Long.parseLong(key.split("\\.")[1])).collect(Collectors.toList());
        Map<String, String> entityNameMap = new HashMap<>(assistKeys.size(), 1.0f);
        if (CollectionUtils.isNotEmpty(bdEntityKeys)) {
            QFilter qFilter = new QFilter("number", "in", bdEntityKeys);
            DynamicObject[] entities = BusinessDataServiceHelper.load("bos_entityobject", "number,name", new QFilter[]{qFilter});
            for (DynamicObject entity : entities) {
                entityNameMap.put(AssistDataType.makeAssistKey(AssistDataType.BASEDATA.getBdType(), entity.getString("number")), entity.getString("name"));
            }
        }

        if (CollectionUtils.isNotEmpty(adEntityKeys)) {
            QFilter qFilter = new QFilter("id", "in", adEntityKeys);
            DynamicObject[] entities = BusinessDataServiceHelper.load("bos_assistantdatagroup", "id,name", new QFilter[]{qFilter});
            for (DynamicObject entity : entities) {
                entityNameMap.put(AssistDataType.makeAssistKey(AssistDataType.ASSISTASNT.getBdType(), entity.getString("id")), entity.getString("name"));
            }
        }

        return entityNameMap;
    }

    /**
     * Checks that, for every entry of the data rule, the dimensions the scheme uses for that
     * entry's amount type are covered by the entry's common filter. With no bizapp or no data rule
     * id the check passes. bd_materialcategory must also appear in the rule header's bizassist,
     * and it is then left out of the comparison. The filter's keys must be non-empty, at least as
     * many as needed, and include each needed key. The first failure returns FALSE with a message.
     */
    private ImportCheckResult getSaveCheckResult() {

        ImportCheckResult ret = new ImportCheckResult();
        //检查科目对账和核算维度的取数类型

        Map<String, Set<String>> amountTypeMap = getAmountTypeDims();
        if (amountTypeMap.isEmpty()) {
            ret.setStatus(Boolean.TRUE);
        }
        DynamicObject appObj = (DynamicObject) this.getModel().getValue("bizapp");
        Long dataRuleId = (Long) this.getModel().getValue("reconciliactionconfig_id");
        if (appObj == null || dataRuleId == null) {
            ret.setStatus(Boolean.TRUE);
            return ret;
        }
        DynamicObject dataRule = ReconciliationUtil.getDataRule(dataRuleId, null);

        DynamicObjectCollection ruleEnties = dataRule.getDynamicObjectCollection("entryentity");
        String ruleName = dataRule.getString("name");
        Map<String, Set<String>> amountTypeDims = getAmountTypeDims();
        Set<String> dimKeys = new HashSet<>();
        amountTypeDims.values().forEach(dimKeys::addAll);

        Map<String, String> assistNameMap = getAllDimsName(dimKeys);
        for (DynamicObject dyRuleEntry : ruleEnties) {
            String bizObjName = dyRuleEntry.getString("bizobj.name");
            String amtTypePk = dyRuleEntry.getString("amttype.id");
            String amtTypeName = dyRuleEntry.getString("amttype.name");
            Set<String> dimSet = amountTypeMap.get(amtTypePk);
            if (dimSet == null || dimSet.isEmpty()) {
                continue;
            }

            // 物料分类维度需在取数规则表头核算维度中
            boolean materialCategoryValid = dataRuleHeaderAssistCheck(dimSet, dataRule.getDynamicObjectCollection("bizassist"), "bd_materialcategory");
            if (materialCategoryValid) {
                // Removing the key changes the set stored in amountTypeMap, so a later rule entry
                // with the same amount type sees the set without bd_materialcategory.
                dimSet.remove("1.bd_materialcategory");
                if (dimSet.isEmpty()) {
                    continue;
                }
            } else {
                ret.setStatus(Boolean.FALSE);
                ret.setMessage(String.format(ResManager.loadKDString("您选择的对账维度[%s]必须在对账通用设置对账维度的范围内，请检查", "ReconciliationPlanEditPlugin_7", "fi-ai-formplugin"),
                        assistNameMap.get("1.bd_materialcategory")));
                return ret;
            }

            // The common filter is loaded from cache as a frm_rec_common_filter record, and its
            // fieldmapentry rows give the keys it covers.
            DynamicObject dyCommonFilter = dyRuleEntry.getDynamicObject("commonfilter");
            DynamicObject dyComFilter = BusinessDataServiceHelper.loadSingleFromCache(dyCommonFilter.getPkValue(), ENTITY_AI_COMMONFILTER);
            DynamicObjectCollection dyAssistCols = dyComFilter.getDynamicObjectCollection("fieldmapentry");
            if (dyAssistCols == null || dyAssistCols.isEmpty()) {
                ret.setStatus(Boolean.FALSE);
                ret.setMessage(String.format(ResManager.loadKDString("该方案的取数规则[%1$s]中的业务对象为[%2$s]取数类型为[%3$s]的对账维度不允许为空，请检查", "ReconciliationPlanEditPlugin_13", "fi-ai-formplugin"), ruleName, bizObjName, amtTypeName));
                return ret;
            }
            Set<String> currentDimSet = new HashSet<>(dyAssistCols.size());
            for (DynamicObject dyAssist : dyAssistCols) {
                String bdtype = dyAssist.getString("datatype");
                String sourcenumber = dyAssist.getString("entityid");
                currentDimSet.add(AssistDataType.makeAssistKey(bdtype, sourcenumber));
            }
            // bos_org and bos_adminorg count once when both are needed, and either one in the
            // filter covers both. Needed {1.bos_org, 1.bos_adminorg, k} counts as 2, so a filter
            // with {1.bos_adminorg, k} passes the size check and the loop below.
            int dimSetSize = dimSet.size();
            //同时存在两种组织维度时按一个组织维度计数
            if (dimSet.contains("1.bos_org") && dimSet.contains("1.bos_adminorg")) {
                dimSetSize -= 1;
            }

            if (currentDimSet.size() < dimSetSize) {
                ret.setStatus(Boolean.FALSE);
                ret.setMessage(ResManager.loadKDString("对账通用设置对账维度的范围不能小于对应取数类型对账维度的范围，请检查", "ReconciliationPlanEditPlugin_6", "fi-ai-formplugin"));
                return ret;
            }
            //通用设置中是否存在组织维度
            boolean hasOrg = currentDimSet.contains("1.bos_org") || currentDimSet.contains("1.bos_adminorg");
            for (String curDim : dimSet) {
                boolean isOrg = curDim.equals("1.bos_org") || curDim.equals("1.bos_adminorg");
                if ((isOrg && hasOrg) || currentDimSet.contains(curDim)) {
                    continue;
                }
                ret.setStatus(Boolean.FALSE);
                ret.setMessage(String.format(ResManager.loadKDString("您选择的对账维度[%s]必须在对账通用设置对账维度的范围内，请检查", "ReconciliationPlanEditPlugin_7", "fi-ai-formplugin"),
                        assistNameMap.get(curDim)));
                return ret;
            }
        }
        ret.setStatus(Boolean.TRUE);
        return ret;
    }

    private boolean dataRuleHeaderAssistCheck(Set<String> dimSet, DynamicObjectCollection bizAssistCollection, String assist) {
        // Returns true when the base-data key of assist ("1." + assist) is not in dimSet, or when
        // one of the rule header's bizassist ids equals assist.
        boolean assistValid = Boolean.FALSE;
        if (dimSet.contains(AssistDataType.makeAssistKey(AssistDataType.BASEDATA.getBdType(), assist))) {
            for (DynamicObject dyAssist : bizAssistCollection) {
                if (assist.equals(dyAssist.get("fbasedataid.id"))) {
                    assistValid = Boolean.TRUE;
                    break;
                }
            }
        } else {
            assistValid = Boolean.TRUE;
        }
        return assistValid;
    }

    /**
     * Ensures that only one enabled, non-backup scheme exists for each combination of use
     * organisation, book type, application and account table. A disabled scheme (enable "0") skips
     * the check. A missing book type or account table fails first with its own message. When the
     * record already has an id, that id is excluded, so saving the same scheme again does not
     * collide with itself.
     */
    private ImportCheckResult getSaveCheckUniqueResult() {
        ImportCheckResult ret = new ImportCheckResult();
        IDataModel model = this.getModel();
        // 未启用的不做判断
        if ("0".equals(model.getValue("enable"))) {
            ret.setStatus(Boolean.TRUE);
            return ret;
        }
        List<QFilter> filters = new ArrayList<>();
        DynamicObject dyOrg = (DynamicObject) model.getValue("useorg");
        DynamicObject dyBookType = (DynamicObject) model.getValue("booktype");
        if (dyBookType == null) {
            ret.setStatus(Boolean.FALSE);
            ret.setMessage(ResManager.loadKDString("账簿类型不能为空，请检查", "ReconciliationPlanEditPlugin_8", "fi-ai-formplugin"));
            return ret;
        }
        DynamicObject dyBizApp = (DynamicObject) model.getValue("bizapp");
        QFilter orgIdFilter = new QFilter("useorg", "=", dyOrg.getPkValue());
        QFilter bookTypeIdFilter = new QFilter("booktype", "=", dyBookType.getPkValue());
        QFilter appIdFilter = new QFilter("bizapp", "=", dyBizApp.getPkValue());
        QFilter billStatusFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter bakFilter = new QFilter("bak", "=", Boolean.FALSE);
        // 科目表
        DynamicObject accountTable = (DynamicObject) model.getValue("accounttable");
        if (accountTable == null) {
            ret.setStatus(Boolean.FALSE);
            ret.setMessage(ResManager.loadKDString("科目表不能为空，请检查", "ReconciliationPlanEditPlugin_15", "fi-frm-formplugin"));
            return ret;
        }
        QFilter accountTableFilter = new QFilter("accounttable", "=", accountTable.getPkValue());

        filters.add(orgIdFilter);
        filters.add(bookTypeIdFilter);
        filters.add(appIdFilter);
        filters.add(billStatusFilter);
        filters.add(bakFilter);
        //科目表
        filters.add(accountTableFilter);
        Long id = (Long) model.getValue("id");
        if (id != null && id != 0) {
            filters.add(new QFilter("id", "!=", id));
        }

        // Any match fails, with a message that names the organisation, the book type, the
        // application and the existing scheme.
        DynamicObject dyScheme = QueryServiceHelper.queryOne("frm_reconciliation_scheme", "id,name", filters.toArray(new QFilter[0]));
        if (dyScheme != null) {
            ret.setStatus(Boolean.FALSE);
            ret.setMessage(String.format(ResManager.loadKDString("[%1$s]的[%2$s]的[%3$s]已存在对账方案[%4$s]，仅允许建立一套启用的对账方案，请检查。", "ReconciliationPlanEditPlugin_14", "fi-ai-formplugin"),
                    dyOrg.getString("name"), dyBookType.getString("name"), dyBizApp.getString("name"), dyScheme.getString("name")));
            return ret;
        }

        ret.setStatus(Boolean.TRUE);
        return ret;
    }

    /**
     * Opens a multi-select list of bos_assistantdata_detail for the clicked assistant column. The
     * column's DSField comes from the assist.addListener cache, and its entity id is used as the
     * assistant-data group id, so it must parse as a Long. The caption is the field's name, and
     * the picks come back under assist.callback.<key>, where closedCallBack rewrites that column's
     * values for the row.
     */
    private void showAssistDataF7Form(String key) {
        String cacheAssistData = this.getPageCache().get("assist.addListener");
        Map<String, DSField> dsFields = SerializationUtils.deSerializeFromBase64(cacheAssistData);
        DSField dsField = dsFields.get(key);

        ListShowParameter para = ShowFormHelper.createShowListForm("bos_assistantdata_detail", true);
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = new QFilter("group", "=", Long.valueOf(dsField.getEntityId()));
        filters.add(filter);
        ListFilterParameter listFilterParameter = new ListFilterParameter(filters, null);
        para.setListFilterParameter(listFilterParameter);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCaption(dsField.getFieldName().getLocaleValue());
        para.setCloseCallBack(new CloseCallBack(this, "assist.callback." + key));
        this.getView().showForm(para);
    }

}
