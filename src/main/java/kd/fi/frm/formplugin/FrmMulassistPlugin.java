/*
 * Lets the user edit a list of accounting-dimension rows and returns them to the opening form as
 * JSON. Each row holds a dimension type, an optional dimension mapping and an optional condition.
 * afterCreateNewData restores rows from the "entryData" custom parameter. The F7 listeners narrow
 * the lookup lists, and propertyChanged keeps the mapping tied to the row's type. Clicking the
 * condition description builds a field tree into the page cache and opens a modal "frm_condition"
 * form, whose close callback writes the condition back. On OK, checkConfig validates the rows
 * before passMulassistConfig serializes them, returns them to the parent and closes the form.
 */
package kd.fi.frm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.model.Expression;
import kd.fi.frm.common.model.ReturnData;
import kd.fi.frm.common.model.mulassist.MulassistArgs;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;
import kd.fi.frm.common.util.EntityFieldTreeOption;
import kd.fi.frm.common.util.EntityFieldTreeResult;
import kd.fi.frm.common.util.EntityTreeUtil;
import kd.fi.frm.common.util.ExpressionType;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 多核算维度平面
 */
public class FrmMulassistPlugin extends AbstractFormPlugin {
    /**
     * 核算类型
     */
    private static final String MUL_ASSIST_TYPE = "mulassisttype";
    /**
     * 核算维度映射
     */
    private static final String MUL_ASSIST_MAP = "assistmap";
    /**
     * 核算类型分录
     */
    private static final String MUL_ASSIST_ENTRY = "entryentity";
    /**
     * 条件描述
     */
    private static final String MUL_ASSIST_CONDITION_DESC = "conditiondesc";
    /**
     * 条件公式
     */
    private static final String MUL_ASSIST_CONDITION = "condition";
    /**
     * 数据源字段标识
     */
    private static final String VALUE_SOURCE_NUMBER = "valuesource.number";
    /**
     * 确定按钮
     */
    private static final String BTN_OK = "btnok";
    /**
     * 取消按钮
     */
    private static final String BTN_CANCEL = "btncancel";


    /**
     * Custom-parameter key for a list of dimension ids; when the list is non-empty, the
     * dimension-type F7 only offers those ids.
     */
    public static final String ASSIST_ID = "assistId";
    /**
     * 核算维度分录数据
     */
    public static final String MUL_ASSIST_ENTRY_DATA = "entryData";

    /**
     * Page-cache key for the merged set of tree-node keys that the condition form must treat as
     * non-fields, including the synthetic "root"; it is passed to that form.
     */
    private static final String NON_FIELDS = "nonFields";
    /**
     * 条件描述最大长度
     */
    public static final int MAX_DESC_LENGTH = 1000;

    /**
     * JSON key inside a stored condition whose value fillEntry shows as the condition description
     * when rows are restored.
     */
    public static final String EXPRESSION = "exprTran";



    @Override
    public void initialize() {
        super.initialize();
        // Registering the condition-description control lets click() open the condition form when
        // that cell is clicked.
        addClickListeners(MUL_ASSIST_CONDITION_DESC, BTN_OK, BTN_CANCEL);
        this.getView().addCustomControls(MUL_ASSIST_ENTRY);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //核算类型F7过滤
        BasedataEdit mulassist = this.getControl(MUL_ASSIST_TYPE);
        // Before the dimension-type lookup opens, filters it by the "useorg" custom parameter,
        // which must be present and numeric, since parsing its string form otherwise throws
        // NumberFormatException.
        mulassist.addBeforeF7SelectListener(evt -> {

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Object useOrg = formShowParameter.getCustomParams().get("useorg");
            //根据使用组织过滤
            listShowParameter.setUseOrgId(Long.parseLong(String.valueOf(useOrg)));
            //排除值类型为3的核算维度
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            QFilter filterValuetype = new QFilter("valuetype", "!=", "3");
            filters.add(filterValuetype);
            //取数规则入口数据UI的核算维度限制
            Object mulassistIdObj =  this.getView().getFormShowParameter().getCustomParams().get(ASSIST_ID);
            // The custom parameter is cast to List, so it must be a list if present; an empty list
            // adds no id restriction.
            if (CollectionUtils.isNotEmpty((List) mulassistIdObj)){
                QFilter idFilter = new QFilter("id","in",formShowParameter.getCustomParams().get(ASSIST_ID));
                filters.add(idFilter);
            }
            // 核算维度去重
            int entryRowCount = this.getModel().getEntryRowCount(MUL_ASSIST_ENTRY);
            // Collects the types already chosen on every row, including the current one, so a type
            // cannot be picked twice; with rows holding ids 10 and 20, the lookup gets "id not in
            // {10, 20}".
            Set<Object> selectedMulassistIdSet = new HashSet<>(entryRowCount);
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject rowAssistType = this.getModel().getEntryRowEntity(MUL_ASSIST_ENTRY, i).getDynamicObject(MUL_ASSIST_TYPE);
                if (rowAssistType != null) {
                    Object mulassistId = rowAssistType.getPkValue();
                    if (mulassistId != null) {
                        selectedMulassistIdSet.add(mulassistId);
                    }
                }
            }
            // Skipping the filter when nothing is chosen avoids a "not in" over an empty set.
            if (selectedMulassistIdSet.size() > 0) {
                QFilter idFilter = new QFilter("id", "not in", selectedMulassistIdSet);
                filters.add(idFilter);
            }
        });

        //业务核算维度过滤
        BasedataEdit assistMapEdit = this.getControl(MUL_ASSIST_MAP);
        // Unlike the type lookup, the mapping lookup only applies the organization when "useorg"
        // is present.
        assistMapEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            Object useorg = getView().getFormShowParameter().getCustomParam("useorg");
            if (useorg != null) {
                listShowParameter.setUseOrgId(Long.parseLong(useorg.toString()));
            }
            int rowIndex = this.getModel().getEntryCurrentRowIndex(MUL_ASSIST_ENTRY);
            DynamicObject asstType = (DynamicObject) this.getModel().getValue(MUL_ASSIST_TYPE, rowIndex);
            // Without a type on the current row no mapping can be offered, so the lookup is
            // cancelled.
            if (null == asstType) {
                evt.setCancel(true);
                return;
            }
            // Only mappings whose asstacttype shares the row type's masterid are listed, which is
            // why a type change must clear the mapping.
            long masterid = asstType.getLong("masterid");
            QFilter filter = new QFilter("asstacttype.masterid", "=", masterid);
            filters.add(filter);
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (MUL_ASSIST_CONDITION_DESC.equals(key)) {
            int index = this.getModel().getEntryCurrentRowIndex(MUL_ASSIST_ENTRY);
            // fillFields must run first because showConditionForm reads the field tree from the
            // page cache under the same "condition" key.
            this.fillFields(MUL_ASSIST_CONDITION, ExpressionType.Condition, false, null);
            this.showConditionForm(index, MUL_ASSIST_CONDITION, getPageCache().get(MUL_ASSIST_CONDITION));
        }
        //确定
        if (BTN_OK.equals(key)) {
            // checkConfig throws KDBizException on the first bad row, so passMulassistConfig is
            // skipped and the form stays open with the message.
            checkConfig();
            passMulassistConfig();
        }
        if (BTN_CANCEL.equals(key)) {
            this.getView().close();
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MUL_ASSIST_ENTRY);
        int rowIndex = -1;
        // rowIndex starts at -1 and is incremented before use, so it equals the zero-based row
        // position; the mapping cell is editable only on rows that have a type.
        for (DynamicObject row : entryEntity) {
            ++rowIndex;
            Object asstType =  row.get(MUL_ASSIST_TYPE);
            if (asstType != null){
                this.getView().setEnable(true, rowIndex, MUL_ASSIST_MAP);
                continue;
            }
            this.getView().setEnable(false, rowIndex, MUL_ASSIST_MAP);
        }
        this.getView().updateView(MUL_ASSIST_ENTRY);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        //切换核算类型，清空业务核算维度
        if (MUL_ASSIST_TYPE.equals(key)) {
            // Only the first change in the set is read, and the current row index is taken as the
            // row that changed.
            ChangeData changeData = e.getChangeSet()[0];
            int index = this.getModel().getEntryCurrentRowIndex(MUL_ASSIST_ENTRY);
            if (changeData != null) {
                // The old mapping belongs to the previous type's master, so it is cleared; the
                // cell is then enabled only if a new type was set.
                this.getModel().setValue(MUL_ASSIST_MAP, null, index);
                this.getView().setEnable(changeData.getNewValue() != null,index,MUL_ASSIST_MAP);
            }else{
                this.getView().setEnable(false,index,MUL_ASSIST_MAP);
            }
        }
    }

    /**
     * 多核算维度的业务核算维度配置的配置核对
     */
    private void checkConfig() {
        // Both custom parameters are cast directly, so the caller must pass a Long and a
        // List<Long>; the resulting key set is the allowed range of reconciliation dimensions.
        Long dataRuleId = (Long)this.getView().getFormShowParameter().getCustomParams().get("dataRuleId");
        List<Long> amountTypes = (List<Long>) this.getView().getFormShowParameter().getCustomParams().get("amountTypes");
        Set<String> assistKeySet = ReconciliationUtil.getAssistKeyFromDataRule( dataRuleId, amountTypes );
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MUL_ASSIST_ENTRY);
        int asstTypeSize = entryEntity.size();
        // The counter is incremented before any check, so error messages use one-based row
        // numbers.
        int rowIndex = 0;
        for (DynamicObject row : entryEntity) {
            ++rowIndex;
            DynamicObject asstType = row.getDynamicObject(MUL_ASSIST_TYPE);
            if (asstType == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行未填写核算维度，请重新填写或删除该行。", "FrmMulassistPlugin_0", "fi-frm-formplugin"), rowIndex));
            }
            DynamicObject assistMapping = row.getDynamicObject(MUL_ASSIST_MAP);
            if (assistMapping == null){
                // 没有维度映射时，核算维度应在取数规则通用设置的对账维度范围内。
                String datatype = asstType.getString("valuetype");
                // Base-data dimensions are keyed by their value source number, other types by
                // "assistanttype.id"; makeAssistKey combines this with valuetype to match the
                // data-rule keys.
                String entityId = AssistDataType.isBaseDataType(datatype) ? asstType.getString(VALUE_SOURCE_NUMBER) : asstType.getString("assistanttype.id");
                String asstKey = AssistDataType.makeAssistKey(datatype, entityId);
                if (!assistKeySet.contains(asstKey)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%s行核算维度，不在取数规则通用设置配置的对账维度范围内。", "FrmMulassistPlugin_2", "fi-frm-formplugin"), rowIndex));
                }
                continue;
            }
            // 有业务核算维度映射时，不支持多核算维度
            if (asstTypeSize > 1 ){
                throw new KDBizException(ResManager.loadKDString("存在多行核算维度时，暂不支持核算维度映射。", "FrmMulassistPlugin_4", "fi-frm-formplugin"));
            }
            DynamicObjectCollection bizAssistEntry = assistMapping.getDynamicObjectCollection("fieldmapentry");
            Set<String> mappingSet = new HashSet<>(bizAssistEntry.size());
            for (DynamicObject assistRow : bizAssistEntry) {
                // The mapping row's numeric datatype is shifted by one before building the key, so
                // datatype "0" is compared as "1"; a non-numeric datatype throws
                // NumberFormatException.
                mappingSet.add(AssistDataType.makeAssistKey((Integer.parseInt(assistRow.getString("datatype")) + 1) + "", assistRow.getString("entityid")));
            }
            // Every dimension the mapping produces must be in the data rule's key set; one missing
            // key rejects the row.
            if (!assistKeySet.containsAll(mappingSet)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行核算维度映射的对账维度不在取数规则通用设置的对账维度范围内。", "FrmMulassistPlugin_3", "fi-frm-formplugin"), rowIndex));
            }
        }
    }

    /**
     * 将多核算配置传递至入口
     */
    private void passMulassistConfig() {
        int rowCount = this.getModel().getEntryRowCount(MUL_ASSIST_ENTRY);
        // Rows without a type are skipped, though checkConfig has already rejected such rows on
        // the OK path.
        List<MulassistConfigModel> configModels = new ArrayList<>(6);
        StringBuilder descBuilder = new StringBuilder();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MUL_ASSIST_ENTRY, i);
            DynamicObject assistType = entryRowEntity.getDynamicObject(MUL_ASSIST_TYPE);
            if (assistType != null) {
                MulassistConfigModel mulassistConfigModel = new MulassistConfigModel();
                Object pkValue = assistType.getPkValue();
                String assistId = (pkValue == null) ? "" : String.valueOf(pkValue);
                mulassistConfigModel.setAssistId(assistId);

                // 核算维度映射行
                DynamicObject assistMapping = entryRowEntity.getDynamicObject(MUL_ASSIST_MAP);
                if (assistMapping != null){
                    mulassistConfigModel.setAssistMapId(assistMapping.getLong("id"));
                    mulassistConfigModel.setAssistMapMasterId(assistMapping.getLong("masterid"));
                }

                // Each row adds "number,name" followed by "(condition);" or just ";". For example,
                // "A01", "Dept" and "x>1" give "A01,Dept(x>1);", while a row with no condition
                // gives "A01,Dept;".
                String number = String.valueOf(assistType.get("number"));
                String name = String.valueOf(assistType.get("name"));
                descBuilder.append(number).append(',').append(name);
                String conditionDesc = String.valueOf(entryRowEntity.get(MUL_ASSIST_CONDITION_DESC));
                if (StringUtils.isNotEmpty(conditionDesc)) {
                    descBuilder.append('(').append(conditionDesc).append(')').append(';');

                    String conditionStr = String.valueOf(entryRowEntity.get(MUL_ASSIST_CONDITION));
                    mulassistConfigModel.setConditionTag(conditionStr);

                } else {
                    mulassistConfigModel.setConditionTag("");
                    descBuilder.append(';');
                }
                configModels.add(mulassistConfigModel);
            }

        }
        MulassistArgs mulassistArgs = new MulassistArgs();
        mulassistArgs.setList(configModels);
        // 截取拼接型显示描述长度
        String desc = descBuilder.toString();
        // A longer description is cut to MAX_DESC_LENGTH - 1 characters, so a 1200-character text
        // keeps its first 999.
        if (desc.length() > MAX_DESC_LENGTH) {
            desc = desc.substring(0, MAX_DESC_LENGTH - 1);
        }
        mulassistArgs.setDesc(desc);


        // The args JSON is wrapped as the data string of a ReturnData, which is serialized again,
        // so the parent must decode twice.
        ReturnData returnData = new ReturnData();
        returnData.setDataStr(SerializationUtils.toJsonString(mulassistArgs));

        this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
        this.getView().close();
    }

    /**
     * 获取数据源字段
     *
     * @param key 存储字段
     * @param type 表达式类别
     * @param readChildEntity 是否读取分录字段
     * @param fieldType 字段类型
     */
    private void fillFields(String key, ExpressionType type, boolean readChildEntity, Class<?> fieldType) {
        // 获取数据源主实体
        MainEntityType mainEntityType = this.readSrcMainEntityType();
        // With no source entity, an empty tree string is cached, and the condition form receives
        // no fields.
        if (mainEntityType == null) {
            this.getPageCache().put(key, "");
        } else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(mainEntityType);
            option.setReadEntryEntity(readChildEntity);
            option.setExprType(type);
            option.setFieldType(fieldType);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            // A synthetic root wraps the built tree, and "root" is added to the non-field set so
            // it cannot be picked as a field.
            TreeNode rootNode = new TreeNode("", "root", "");

            rootNode.setIsOpened(true);
            // 构造树节点
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            rootNode.addChild(tree);
            this.getPageCache().put(key, SerializationUtils.toJsonString(rootNode));

            String nonFieldsJson = this.getPageCache().get(NON_FIELDS);
            result.getNonFields().add("root");
            // The new non-fields are merged into any set cached by earlier opens, so the cached
            // set grows across rows rather than being replaced.
            if (nonFieldsJson != null) {
                Set<String> nonFields = SerializationUtils.fromJsonString(nonFieldsJson, Set.class);
                nonFields.addAll(result.getNonFields());
                this.getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(nonFields));
            } else {
                this.getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));
            }
        }

    }

    /**
     * 条件设置
     *
     * @param rowIndex      分录index
     * @param sourceCtrlKey 控件存储字段
     * @param fieldNodes    字段树节点json
     */
    private void showConditionForm(int rowIndex, String sourceCtrlKey, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("frm_condition");
        // The row's current condition JSON is passed as "formula" so the form reopens with the
        // existing expression.
        String conditionJson = (String) this.getModel().getValue(sourceCtrlKey, rowIndex);
        showParameter.getCustomParams().put("formula", conditionJson);
        DynamicObject assistType = (DynamicObject) this.getModel().getValue(MUL_ASSIST_TYPE, rowIndex);
        // No form opens when the row has no dimension type.
        if (assistType != null) {
            String srcFormNumber = (String) assistType.get(VALUE_SOURCE_NUMBER);
            showParameter.getCustomParams().put("entitynumber", srcFormNumber);
            showParameter.getCustomParams().put("treenodes", fieldNodes);
            // 不显示树的根节点
            showParameter.getCustomParams().put("treeViewRootVisible", Boolean.FALSE);
            showParameter.setCustomParam(NON_FIELDS, this.getPageCache().get(NON_FIELDS));
            showParameter.getCustomParams().put("functiontypes", conditionJson);
            // The function-type XML is built from DapFunctionTypes once per page and then reused
            // from the page cache.
            String funcsXML = this.getPageCache().get("functiontypes");
            if (StringUtils.isBlank(funcsXML)) {
                FunctionTypes functionTypes = DapFunctionTypes.get();
                funcsXML = FunctionTypes.serializeToXML(functionTypes);
                this.getPageCache().put("functiontypes", funcsXML);
            }
            showParameter.getCustomParams().put("functiontypes", funcsXML);
            // The action id equals sourceCtrlKey ("condition"), which closedCallBack matches to
            // route the result.
            showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 获取当前行核算维度的数据源主实体
     */
    private MainEntityType readSrcMainEntityType() {
        MainEntityType mainEntityType = null;
        // Reads the current row, the same row click() passes to showConditionForm, so the tree and
        // the form refer to one dimension.
        int index = this.getModel().getEntryCurrentRowIndex(MUL_ASSIST_ENTRY);
        DynamicObject assistType = (DynamicObject) this.getModel().getValue(MUL_ASSIST_TYPE, index);
        if (assistType != null) {
            String srcFormNumber = (String) assistType.get(VALUE_SOURCE_NUMBER);
            mainEntityType = EntityMetadataCache.getDataEntityType(srcFormNumber);
        }
        return mainEntityType;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        // Null return data means the condition form was closed without a result, and the row stays
        // unchanged.
        if (data == null) {
            return;
        }
        if (MUL_ASSIST_CONDITION.equals(e.getActionId())) {
            this.receiveExpressionSet(e, MUL_ASSIST_ENTRY, MUL_ASSIST_CONDITION, MUL_ASSIST_CONDITION_DESC);
        }
    }

    /**
     * 接收表达式设置
     *
     * @param closedCallBackEvent 获取返回值
     * @param entryKey            存储区
     * @param expressionFldKey    表达式字段标识
     * @param descFldKey          显示值字段标识
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entryKey, String expressionFldKey, String descFldKey) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnDataJson = (String) closedCallBackEvent.getReturnData();
            // The result is written to the row that is current when the form closes, which must
            // still be the row that opened it.
            int row = this.getModel().getEntryCurrentRowIndex(entryKey);
            // 删除表达式处理
            if (StringUtils.isBlank(returnDataJson)){
                this.getModel().setValue(expressionFldKey,"",row);
                this.getModel().setValue(descFldKey,"",row);
            }else{
                ReturnData returnData = SerializationUtils.fromJsonString(returnDataJson, ReturnData.class);
                // The raw data string is stored as the condition, while the parsed Expression
                // supplies only the display text.
                Expression expression = SerializationUtils.fromJsonString(returnData.getDataStr(), Expression.class);
                this.getModel().setValue(expressionFldKey, returnData.getDataStr(), row);
                String desc;
                if (StringUtils.isNotEmpty(expression.getExprTran().trim())) {
                    desc = expression.getExprTran();
                } else {
                    desc = "";
                }

                // Truncation matches passMulassistConfig: at most 999 characters are kept.
                if (desc.length() > MAX_DESC_LENGTH) {
                    desc = desc.substring(0, MAX_DESC_LENGTH - 1);
                }
                this.getModel().setValue(descFldKey, desc, row);
            }
        }
    }

    /**
     * 打开页面初始化
     * */
    @Override
    public void afterCreateNewData(EventObject e) {
        // "entryData" is expected to be a JSON array of serialized MulassistConfigModel objects;
        // null or an empty string leaves the entry empty.
        Object entryData = this.getView().getFormShowParameter().getCustomParams().get(MUL_ASSIST_ENTRY_DATA);
        if( entryData != null && !"".equals( entryData ) ){
            List entryRows = JSONArray.parseObject(entryData.toString(),List.class);
            fillEntry(entryRows);
            this.getView().updateView(MUL_ASSIST_ENTRY);
        }
    }

    private void fillEntry(List entryRows) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter tableValueSetter = new TableValueSetter();
        for (int i = 0; i < entryRows.size(); i++) {
            // Each list element is turned back into text and parsed on its own, so elements may be
            // either JSON objects or JSON strings.
            MulassistConfigModel mulassistConfigModel = JSONObject.toJavaObject(JSONObject.parseObject(String.valueOf(entryRows.get(i))), MulassistConfigModel.class);

            // Values are queued by row index i, and all rows are created together by
            // batchCreateNewEntryRow between beginInit and endInit.
            tableValueSetter.set(MUL_ASSIST_TYPE,mulassistConfigModel.getAssistId(),i);

            String conditionTag =mulassistConfigModel.getConditionTag();
            tableValueSetter.set(MUL_ASSIST_CONDITION,conditionTag,i);
            if (StringUtils.isNotEmpty(conditionTag)){
                // The description is restored from the "exprTran" key of the stored condition
                // JSON, the same text receiveExpressionSet displays.
                tableValueSetter.set(MUL_ASSIST_CONDITION_DESC, String.valueOf(JSONObject.parseObject(conditionTag).get(EXPRESSION)),i);
            }
            //核算维度映射
            tableValueSetter.set(MUL_ASSIST_MAP,mulassistConfigModel.getAssistMapMasterId(),i);
        }
        model.batchCreateNewEntryRow(MUL_ASSIST_ENTRY,tableValueSetter);
        model.endInit();
    }


}
