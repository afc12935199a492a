/*
 * Backs a modal dialog where users build rows of filter values for a set of dimension columns that
 * the opener passes as the Base64 custom parameter "assists". getEntityType and beforeBindData
 * each deserialize that list again. The first adds matching properties to a cloned entity type;
 * the second draws the grid columns on the client and reloads any earlier filter from
 * "assistfilter". Base-data columns are edited as multi-select base-data cells. Other columns open
 * an assistant-data list through click, and closedCallBack stores the picks in the hidden
 * sub-entry of the current row. On OK, checkAndReturnData validates the rows, rejects overlapping
 * ones and returns them as JSON to the parent before closing.
 */
package kd.fi.frm.formplugin.assist;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.model.ReturnData;
import kd.fi.frm.formplugin.DSField;

/**
 * 辅助项值组过滤插件
 */
public class AssistGroupFilterFormPlugin extends AbstractFormPlugin {
    /**
     * Key of the main grid; each of its rows is one filter combination, and the dynamic columns
     * are drawn into it.
     */
    private static final String KEY_ENTRY = "entryentity";

    /**
     * Hidden child entry of each grid row that holds assistant-data picks as assistkey (the
     * column's entity id), assistval (ids) and assistname; the visible text cell shows only names,
     * so validation reads this entry instead.
     */
    private static final String KEY_SUB_ENTRY = "entryvalentity";
    /**
     * 参照控件key前缀
     */
    private static final String KEY_BASEDATA_PREFIX = "basedata";
    /**
     * 输入框控件key前缀
     */
    private static final String KEY_ASSISTANT_PREFIX = "assistanttext";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //确定按钮
        this.addClickListeners("btnok");
        //注册输入框控件的点击事件
        for (int i = 0; i < 5; i++) {
            // Only assistanttext0 to assistanttext4 get a click listener, so an assistant column
            // whose key falls outside these five never opens the picker.
            this.addClickListeners(KEY_ASSISTANT_PREFIX + i);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Routing is by key prefix, so every assistant column key must begin with assistanttext;
        // apart from btnok, other clicks do nothing here.
        if (key.startsWith(KEY_ASSISTANT_PREFIX)) {
            showAssistDataF7Form(key);
        } else if ("btnok".equals(key)) {
            checkAndReturnData();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String assistStr = getView().getFormShowParameter().getCustomParam("assists");
        // Without a column list nothing is drawn or loaded, and the form keeps its static layout.
        if (StringUtils.isEmpty(assistStr)) return;
        List<DSField> columnFields = SerializationUtils.deSerializeFromBase64(assistStr);
        String assistfilter = getView().getFormShowParameter().getCustomParam("assistfilter");

        Object useorgObj = getView().getFormShowParameter().getCustomParam("useorg");
        if (useorgObj != null) {
            // The optional use organisation is stored as a Long, so its string form must parse as
            // a number or parseLong throws.
            Long useorg = Long.parseLong(useorgObj.toString());
            this.getModel().setValue("useorg", useorg);
        }

        // Columns are sent to the client before any row data is built, so the cells written below
        // have grid columns to show in.
        redrawColumns(columnFields, true);
        if (!StringUtils.isEmpty(assistfilter)) {

            // The saved filter is a JSON array with one map per row; each key is split on the dot
            // into the type in split[0] and the entity id in split[1], and maps to a list of ids.
            List<Map> entryData = JSONArray.parseArray(assistfilter, Map.class);
            Map<String, Set<Long>> bdEntityQuery = new HashMap<>(4);
            Map<String, Set<Long>> adEntityQuery = new HashMap<>(4);
            //基础资料和助理分别去重，然后加载基础资料主键和名称
            for (Map<String, List> rowData : entryData) {
                for (Map.Entry<String, List> entry : rowData.entrySet()) {
                    String assistKey = entry.getKey();
                    String[] split = assistKey.split("\\.");
                    // Ids are gathered per entity across all rows into sets, so each entity is
                    // loaded once below with a single id-in filter, however many rows repeat the
                    // same value.
                    if (AssistDataType.isBaseDataType(split[0])) {
                        Set<Long> valSet = bdEntityQuery.computeIfAbsent(split[1], v -> new HashSet<>());
                        valSet.addAll(entry.getValue().stream().mapToLong(d -> Long.parseLong(d.toString())).boxed().collect(Collectors.toSet()));
                    } else {
                        Set<Long> valSet = adEntityQuery.computeIfAbsent(split[1], v -> new HashSet<>());
                        valSet.addAll(entry.getValue().stream().mapToLong(d -> Long.parseLong(d.toString())).boxed().collect(Collectors.toSet()));
                    }
                }
            }
            //查询维度：基础资料维度，辅助资料维度（如果有这个维度范围就查询），用于赋值名称
            Map<String, Map<Object, DynamicObject>> assistDynMap = new HashMap<>();
            if (bdEntityQuery.size() > 0) {
                for (Map.Entry<String, Set<Long>> entry : bdEntityQuery.entrySet()) {
                    // Base-data ids are loaded from the entity named by the key, while assistant
                    // ids always come from bos_assistantdata_detail; both result maps are stored
                    // under the key rebuilt with makeAssistKey so each column can find its map
                    // below.
                    Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache(entry.getKey(),
                            "id,number,name", new QFilter[]{new QFilter("id", "in", entry.getValue())});
                    assistDynMap.put(AssistDataType.makeAssistKey(AssistDataType.BASEDATA.getBdType(), entry.getKey()), dynMap);
                }
            }
            if (adEntityQuery.size() > 0) {
                for (Map.Entry<String, Set<Long>> entry : adEntityQuery.entrySet()) {
                    Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail",
                            "id,number,name", new QFilter[]{new QFilter("id", "in", entry.getValue())});
                    assistDynMap.put(AssistDataType.makeAssistKey(AssistDataType.ASSISTASNT.getBdType(), entry.getKey()), dynMap);
                }
            }

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY);
            //清空原有数据
            entryEntity.clear();
            //构建单据体数据
            for (Map rowData : entryData) {
                DynamicObject entryRow = entryEntity.addNew();
                for (DSField columnField : columnFields) {
                    // This key must match the key used in assistfilter for the column, since it is
                    // read straight from the row map; a column whose id list is empty is left
                    // blank in that row.
                    String assistKey = AssistDataType.makeAssistKey(columnField.getDataType(), columnField.getEntityId());
                    List<Long> valIds = ((List<Object>) rowData.get(assistKey)).stream()
                            .mapToLong(d -> Long.parseLong(d.toString())).boxed().collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(valIds)) continue;
                    List<String> assistDataShowName = new ArrayList<>();
                    if (AssistDataType.isBaseDataType(columnField.getDataType())) {//基础资料类型，填入基础资料主键，基础资料名称
                        // Each id becomes one item of the multi-base-data collection, holding both
                        // the raw id and the loaded object.
                        DynamicObjectCollection mulBaseData = entryRow.getDynamicObjectCollection(columnField.getFieldKey());
                        for (Long id : valIds) {
                            DynamicObject baseData = mulBaseData.addNew();
                            baseData.set("fbasedataid_id", id);
                            baseData.set("fbasedataid", assistDynMap.get(assistKey).get(id));
                        }
                    } else {
                        //助理类型，在隐藏子表中填入维度标识，助理值，助理值名称，在目标字段填入助理值名称拼接字符串
                        DynamicObjectCollection assistantEntry = entryRow.getDynamicObjectCollection(KEY_SUB_ENTRY);
                        for (Long id : valIds) {
                            DynamicObject subRow = assistantEntry.addNew();
                            // One sub-entry row per id is written here, whereas closedCallBack
                            // writes one row with comma-joined ids; checkAndReturnData splits
                            // assistval on commas, so it reads both forms.
                            subRow.set("assistkey", columnField.getEntityId());
                            subRow.set("assistval", id);
                            String name = assistDynMap.get(assistKey).get(id).getString("name");
                            assistDataShowName.add(name);
                            subRow.set("assistname", name);
                        }
                    }

                    if (AssistDataType.isAssistantDataType(columnField.getDataType())) {
                        // The visible text cell gets the names joined with commas, so names A and
                        // B show as "A,B".
                        entryRow.set(columnField.getFieldKey(), String.join(",", assistDataShowName));
                    }
                }
            }

        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In view status the add and delete entry buttons are hidden and the whole grid is
        // disabled, which makes the dialog read-only.
        if (OperationStatus.VIEW == status) {
            this.getView().setVisible(false, "bar_addentry", "bar_delentry");
            this.getView().setEnable(false, KEY_ENTRY);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Dynamic columns get server-side controls bound to the grid here: keys starting with
        // basedata get a multi-base-data editor, keys starting with assistanttext a text editor,
        // and other keys keep the default control.
        if (key.startsWith(KEY_BASEDATA_PREFIX)) { //基础类型
            MulBasedataEdit basedataEdit = new MulBasedataEdit();
            basedataEdit.setKey(key);
            basedataEdit.setFieldKey(key);
            basedataEdit.setEntryControlKey(KEY_ENTRY);
            basedataEdit.setView(this.getView());
            e.setControl(basedataEdit);
        } else if (key.startsWith(KEY_ASSISTANT_PREFIX)) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(key);
            textEdit.setId(key);
            textEdit.setEntryControlKey(KEY_ENTRY);
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType oldMainEntityType = e.getOriginalEntityType();
        MainEntityType newEntityType = null;
        String assistStr = getView().getFormShowParameter().getCustomParam("assists");
        // Without a column list the original entity type stays in use.
        if (StringUtils.isEmpty(assistStr)) return;
        try {
            // The original type is cloned and only the clone is changed, then handed back through
            // setNewEntityType; a clone failure is rethrown as KDBizException.
            newEntityType = (MainEntityType) oldMainEntityType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new KDBizException(ex, new ErrorCode("getEntityType", ex.getMessage()));
        }
        List<DSField> columnFields = SerializationUtils.deSerializeFromBase64(assistStr);
        if (!CollectionUtils.isEmpty(columnFields)) {
            registerDynamicCol(newEntityType, columnFields);
        }
        e.setNewEntityType(newEntityType);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only closings of pickers opened by showAssistDataF7Form are handled; the field key is
        // the text after the last dot, so a field key must not contain a dot.
        if (actionId.startsWith("assistant.callback.")) {
            Object returnData = evt.getReturnData();
            // A null return means the list closed without a confirmed selection, and nothing
            // changes.
            if (returnData == null) return;
            String fieldKey = actionId.substring(actionId.lastIndexOf(".") + 1);
            String assistStr = getView().getFormShowParameter().getCustomParam("assists");
            List<DSField> dsFields = SerializationUtils.deSerializeFromBase64(assistStr);
            // The key is expected to match one deserialized column; otherwise get() throws
            // NoSuchElementException.
            DSField dsField = dsFields.stream().filter(f -> f.getFieldKey().equals(fieldKey)).findFirst().get();
            //当前行
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY);
            DynamicObject entryRow = this.getModel().getEntryRowEntity(KEY_ENTRY, currentRowIndex);
            DynamicObjectCollection assistDataEntry = entryRow.getDynamicObjectCollection(KEY_SUB_ENTRY);
            // Earlier sub-entry rows for this column's entity are removed through the iterator
            // before the new selection is added, so a repeated pick replaces the old one instead
            // of piling up.
            if (AssistDataType.isAssistantDataType(dsField.getDataType())) {
                Iterator<DynamicObject> dataEntryIt = assistDataEntry.iterator();
                while (dataEntryIt.hasNext()) {
                    DynamicObject dataRow = dataEntryIt.next();
                    String assistkey = dataRow.getString("assistkey");
                    if (assistkey.equals(dsField.getEntityId())) {
                        dataEntryIt.remove();
                    }
                }
            }

            ListSelectedRowCollection selectRows = (ListSelectedRowCollection) returnData;
            if(selectRows.size()==0)return;//无选中
            // Ids and names go into hash sets, so duplicates collapse and their joined order is
            // not guaranteed, while showName keeps selection order; picking ids 11 and 12 named A
            // and B gives assistval "11,12" or "12,11" and cell text "A；B".
            Set<String> assistVals = new HashSet<>(selectRows.size());
            Set<String> assistNames = new HashSet<>(selectRows.size());
            List<String> showName = new ArrayList<>(selectRows.size());
            for (ListSelectedRow row : selectRows) {
                Object primaryKeyValue = row.getPrimaryKeyValue();
                assistVals.add(primaryKeyValue.toString());
                assistNames.add(row.getName());
                showName.add(row.getName());
            }
            DynamicObject rowData = assistDataEntry.addNew();
            rowData.set("assistkey", dsField.getEntityId());
            rowData.set("assistval", String.join(",", assistVals));
            rowData.set("assistname", String.join(",", assistNames));
            this.getModel().setValue(fieldKey, String.join("；", showName), currentRowIndex);
            // The cell value is set and then refreshed on the client for that row only.
            this.getView().updateView(fieldKey, currentRowIndex);
        }
    }


    /**
     * Opens the assistant-data list in multi-select modal mode, limited to entries whose group
     * equals the column's entity id, which must therefore parse as a Long.
     */
    private void showAssistDataF7Form(String key) {
        String assistStr = getView().getFormShowParameter().getCustomParam("assists");
        List<DSField> dsFields = SerializationUtils.deSerializeFromBase64(assistStr);
        DSField dsField = dsFields.stream().filter(f -> f.getFieldKey().equals(key)).findAny().get();
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_assistantdata_detail", true);
        List<QFilter> filters = new ArrayList<>(2);
        Long groupId = Long.valueOf(dsField.getEntityId());
        QFilter filter = new QFilter("group", "=", groupId);
        filters.add(filter);
        ListFilterParameter listFilterParameter = new ListFilterParameter(filters, null);
        listShowParameter.setListFilterParameter(listFilterParameter);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setCaption(dsField.getFieldName().getLocaleValue());
        // The action id carries the column key so closedCallBack can find the column again when
        // the list closes.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "assistant.callback." + key));
        this.getView().showForm(listShowParameter);

    }


    /*
     * 主界面点击确定触发，检查单据体数据是否为空或重复，并返回给父页面
     */
    private void checkAndReturnData() {
        // Each grid row becomes a map from makeAssistKey(type, entity id) to the ids chosen in
        // that row, and hasValAssists collects every key filled in at least one row.
        String assistStr = getView().getFormShowParameter().getCustomParam("assists");
        List<DSField> columnFields = SerializationUtils.deSerializeFromBase64(assistStr);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY);
        // Collectors.toMap throws on duplicate keys, so two columns with the same type and entity
        // id make this step fail.
        Map<String,String> assistNameMap= columnFields.stream().collect(Collectors.toMap(f->AssistDataType.makeAssistKey(f.getDataType(),f.getEntityId()),
                 f->f.getFieldName().getLocaleValue()));
        // The caption returned to the parent joins the column names with +, so columns A and B
        // give "A+B".
        String resultShowName = columnFields.stream().map(f -> f.getFieldName().getLocaleValue()).collect(Collectors.joining("+"));
        Set<String> hasValAssists = new HashSet<>(columnFields.size());
        List<String> errorList = new ArrayList<>(10);
        List<Map<String, Set<Long>>> resultList = new ArrayList<>(entryEntity.size());

        int rowIndex = 0;
        for (DynamicObject entryRow : entryEntity) {
            rowIndex++;
            Map<String, Set<Long>> rowData = new HashMap<>(4);
            // A row counts as filled once any column has a value; rows with no value in any column
            // are skipped without an error.
            boolean rowHasData = false;
            List<String> currentRowErrors = new ArrayList<>(columnFields.size());
            for (DSField columnField : columnFields) {
                // The key is put into the row map before its value is checked, so every column
                // appears in rowData even when its set stays empty.
                Set<Long> valIds = rowData.computeIfAbsent(AssistDataType.makeAssistKey(columnField.getDataType(), columnField.getEntityId()), list -> new HashSet<>());
                if (AssistDataType.isBaseDataType(columnField.getDataType())) {
                    DynamicObjectCollection bdColl = entryRow.getDynamicObjectCollection(columnField.getFieldKey());
                    if (CollectionUtils.isEmpty(bdColl)) {
                        currentRowErrors.add(String.format(ResManager.loadKDString("请填写“业务过滤”第%1$s行：“%2$s”。", "AssistGroupFilterFormPlugin_3", "fi-frm-formplugin"),
                                rowIndex, columnField.getFieldName().getLocaleValue()));
                        continue;
                    }
                    rowHasData = true;
                    hasValAssists.add(AssistDataType.makeAssistKey(columnField.getDataType(), columnField.getEntityId()));
                    for (DynamicObject baseData : bdColl) {
                        valIds.add(baseData.getLong("fbasedataid_id"));
                    }

                } else {//字段类型
                    DynamicObjectCollection subEntryRows = entryRow.getDynamicObjectCollection(KEY_SUB_ENTRY);
                    // Assistant values come from the hidden sub-entry, matched to the column by
                    // entity id ignoring case.
                    List<DynamicObject> matchList = subEntryRows.stream().filter(k -> k.getString("assistkey").equalsIgnoreCase(columnField.getEntityId()))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(matchList)) {
                        currentRowErrors.add(String.format(ResManager.loadKDString("请填写“业务过滤”第%1$s行：“%2$s”。", "AssistGroupFilterFormPlugin_3", "fi-frm-formplugin"),
                                rowIndex, columnField.getFieldName().getLocaleValue()));
                        continue;
                    }
                    for (DynamicObject subRow : matchList) {
                        String assistval = subRow.getString("assistval");
                        // assistval holds one id or a comma-joined list; String.split returns at
                        // least one element, so any matching sub-row marks the row as filled, and
                        // each piece must parse as a Long or valueOf throws.
                        String[] split = assistval.split(",");
                        if(split.length>0) {
                            rowHasData = true;
                            hasValAssists.add(AssistDataType.makeAssistKey(columnField.getDataType(), columnField.getEntityId()));
                        }
                        for(String id:split) {
                            valIds.add(Long.valueOf(id));
                        }
                    }
                }
            }
            // A filled row with any missing column adds its messages and is left out of the
            // result, so every gap in every row is reported together.
            if (rowHasData) {
                if (currentRowErrors.size() > 0) {
                    errorList.addAll(currentRowErrors);
                    continue;
                }
                resultList.add(rowData);
            }
        }

        // All missing-value messages are shown at once in a modal result form, and the dialog
        // stays open for correction.
        if(errorList.size()>0) {
            FormShowParameter showParameter = buildFormShowParameter(errorList);
            this.getView().showForm(showParameter);
            return;
        }

        //校验是否有空数据，或者重复的数据
        for (int i = 0; i < resultList.size(); i++) {
            Map<String, Set<Long>> curRow = resultList.get(i);
            for (Map.Entry<String, Set<Long>> rowItem : curRow.entrySet()) {
                Set<Long> valSet = rowItem.getValue();
                //此维度值集合存在内容,且 有的行此维度有值，有的行没有
                if (hasValAssists.contains(rowItem.getKey()) && CollectionUtils.isEmpty(valSet)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行配置“%2$s”不能为空。", "AssistGroupFilterFormPlugin_2", "fi-frm-formplugin"),
                            i + 1, assistNameMap.get(rowItem.getKey())));
                }
            }
            // Each ordered pair of rows is compared column by column in curRow's key order,
            // counting columns whose sets share at least one id and stopping at the first column
            // without overlap. Rows {A:[1,2],B:[5]} and {A:[2],B:[5,6]} overlap in both, so the
            // count 2 reaches compareRow.size() 2 and saving fails naming rows 1 and 2; a row
            // {A:[3],B:[5]} stops at A with count 0.
            for (int j = 0; j < resultList.size(); j++) {
                if (i == j) continue;
                Map<String, Set<Long>> compareRow = resultList.get(j);
                int duplicateCount = 0;
                for (Map.Entry<String, Set<Long>> rowItem : curRow.entrySet()) {
                    String key = rowItem.getKey();
                    Set<Long> value = rowItem.getValue();
                    Set<Long> compVal = compareRow.get(key);
                    if (!CollectionUtils.containsAny(value, compVal)) {
                        break;
                    }
                    duplicateCount++;
                }
                if (duplicateCount >= compareRow.size()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("序号%1$s和%2$s存在部分或全部重复，请修改。", "AssistGroupFilterFormPlugin_1", "fi-frm-formplugin"), i + 1, j + 1));
                }
            }

        }

        // The payload and caption are set only when at least one row passed; with no rows the
        // parent still receives a status of true before the dialog closes.
        ReturnData returnData = new ReturnData();
        returnData.setStatus(true);
        if (resultList.size() > 0) {
            returnData.setDataStr(SerializationUtils.toJsonString(resultList));
            returnData.setMessage(resultShowName);
        }
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }


    /**
     * Adjusts the cloned entry type per column; a base-data column must already be declared on the
     * entry as a MulBasedataProp under its field key, or the cast fails.
     */
    private void registerDynamicCol(MainEntityType mainEntityType, List<DSField> bizFields) {
        EntityType entryType = mainEntityType.getAllEntities().get(KEY_ENTRY);
        DataEntityPropertyCollection properties = entryType.getProperties();
        for (DSField field : bizFields) {
            //基础资料字段
            if (AssistDataType.isBaseDataType(field.getDataType())) {
                MulBasedataProp prop = (MulBasedataProp) properties.get(field.getFieldKey());
                prop.setBaseEntityId(field.getEntityId());
                prop.setDbIgnore(false);
                BasedataProp basedataProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
                basedataProp.setBaseEntityId(field.getEntityId());
                // The item property gets the target entity's type and uses fbasedataid_id as its
                // reference id, matching how beforeBindData writes the id and the loaded object
                // into each item.
                basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(field.getEntityId()));
                IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
                basedataProp.setRefIdProp(refProp);
                basedataProp.setRefIdPropName(refProp.getName());
                basedataProp.setDbIgnore(true);
            } else {//字段类型
                createAssistantProp(field);
            }

        }
    }

    /**
     * 客户端动态绘制列
     *
     * @param needCreateProp 是否向客户端发送列定义
     */
    private void redrawColumns(List<DSField> bizFields, boolean needCreateProp) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(KEY_ENTRY);
        List<Map<String, Object>> cols = new ArrayList<>(6);

        // The sequence column comes first, then one column per field in list order; each field
        // contributes only the first column its EntryFieldAp generates.
        cols.add(createSeqColumn());
        if (bizFields != null) {
            for (DSField field : bizFields) {
                //一般基础资料字段
                if (AssistDataType.isBaseDataType(field.getDataType())) {
                    EntryFieldAp col = createBaseDataColumn(field);
                    cols.add(col.createColumns().get(0));
                } else { //非基础资料字段(助理类型等)
                    EntryFieldAp col = createAssistantDataColumn(field);
                    cols.add(col.createColumns().get(0));
                }
            }

        }
        // Column definitions reach the client only when needCreateProp is true, through a
        // createGridColumns call on the grid queued with preInvokeControlMethod.
        if (needCreateProp) {
            Map<String, Object> meta = new HashMap<>(6);
            meta.put("rk", "rk");
            meta.put("seq", "seq");
            meta.put("columns", cols);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.preInvokeControlMethod(KEY_ENTRY, "createGridColumns", meta);
        }
    }


    /*
     * 创建字段类型的非基础资料列（实际为辅助资料列）
     * 参数： 列字段定义
     *
     */
    private EntryFieldAp createAssistantDataColumn(DSField field) {
        // The column is a text field, left-aligned and 150 wide; it shows joined names, while the
        // ids live in the sub-entry and a click on it opens the picker.
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey(field.getFieldKey());
        f7Field.setName(field.getFieldName());
        f7Field.setFieldTextAlign("left");
        f7Field.setTextAlign("left");
        f7Field.setAlignSelf("left");
        f7Field.setWidth(new LocaleString("150"));
        f7Field.setLock("");

        TextField adField = new TextField();
        adField.setId(field.getFieldKey());
        adField.setKey(field.getFieldKey());
        adField.setEditStyle(2);
        adField.setDefValue(" ");
        adField.setMustInput(true);
        f7Field.setField(adField);

        return f7Field;
    }

    /*
     * 创建基础资料列
     * 参数： 字段定义
     *
     */
    private EntryFieldAp createBaseDataColumn(DSField field) {
        // The base-data field needs the metadata id of the target entity, so the column's entity
        // number is resolved through MetadataDao.getIdByNumber; quick add-new is turned off for
        // the column.
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey(field.getFieldKey());
        f7Field.setName(field.getFieldName());
        f7Field.setFieldTextAlign("left");
        f7Field.setTextAlign("left");
        f7Field.setAlignSelf("left");
        f7Field.setWidth(new LocaleString("150"));
        f7Field.setLock("");
        f7Field.setQuickAddNew(false);
        MulBasedataField bdField = new MulBasedataField();
        bdField.setId(field.getFieldKey());
        bdField.setKey(field.getFieldKey());
        bdField.setBaseEntityId(MetadataDao.getIdByNumber(field.getEntityId(), MetaCategory.Entity));
        bdField.setCacheLookUpList(true);
        bdField.setAllowAutoList(true);
        bdField.setMustInput(true);
        f7Field.setField(bdField);
        bdField.getRefProps();
        return f7Field;
    }

    /*
     * 创建字段类型的非基础资料（实际为辅助资料）实体属性
     * 参数： 列字段定义
     *
     */
    private TextProp createAssistantProp(DSField field) {
        TextProp prop = new TextProp();
        prop.setName(field.getFieldKey());
        prop.setDefValue("");
        prop.setDbIgnore(true);
        prop.setAlias("");
        prop.setMustInput(true);
        return prop;
    }

    // 创建序号列
    private Map<String, Object> createSeqColumn() {
        // A capacity of 5 with load factor 1 holds the four entries without rehashing.
        Map<String, Object> col = new HashMap<>(5, 1f);
        col.put("dataIndex", "seq");
        col.put("width", "20px");
        col.put("header", "#");
        col.put("type", "numberfield");
        return col;
    }


    /**
     * 构建提示信息表单展示参数
     *
     * @param messages 提示信息
     * @return 表单展示参数
     */
    private static FormShowParameter buildFormShowParameter(List<String> messages) {
        // The error list and title travel as custom parameters to the bos_operationresult form,
        // which opens modal without its own title bar.
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("errorMsg", messages);
        customParams.put("title", ResManager.loadKDString("业务过滤校验失败", "AssistGroupFilterFormPlugin_4", "fi-frm-formplugin"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setShowTitle(false);
        return parameter;
    }
}
