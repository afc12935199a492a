/*
 * Lets a user pick business dimensions for reconciliation, one per entry row, attach an optional
 * filter condition to each row, and return the result to the form that opened this one.
 * afterCreateNewData turns the caller's base64 set of "type.entityId" keys into combo items,
 * caches a key-to-DSField map in the page cache, and replays any rows chosen earlier. Clicking a
 * row's condition description calls fillFields, which writes that row's entity field tree into the
 * page cache, and then opens a modal condition form; closedCallBack writes that form's result back
 * into the row. The OK button reads the cached map, checks every row and returns a MulassistArgs
 * as JSON, so it depends on the map being written when the form is created.
 */
package kd.fi.frm.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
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

public class FrmBizAssistFormPlugin extends AbstractFormPlugin {
    private static final String BIZ_ASSIST_ENTRY = "entryentity";
    private static final String BIZ_RECON_ASSIST = "bizreconassist";
    private static final String BIZ_ASSIST_CONDITION_DESC = "conditiondesc";
    private static final String BIZ_ASSIST_CONDITION = "condition";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";

    /**
     * Caps both the summary built in passBizAssistConfig and the condition text written by
     * receiveExpressionSet.
     */
    public static final int MAX_DESC_LENGTH = 1000;
    /**
     * JSON property read from a stored condition when its description is rebuilt for a restored
     * row.
     */
    public static final String EXPRESSION = "exprTran";
    /**
     * Page cache key for a JSON set of tree node keys; fillFields adds to it on each call and
     * showConditionForm passes it to the condition form.
     */
    private static final String NON_FIELDS = "nonFields";

    /**
     * Custom parameter the caller must set; it is also reused as the page cache key for the
     * key-to-DSField map.
     */
    public static final String BIZ_ASSIST_DATA = "bizSelectableDim";
    public static final String BIZ_ASSIST_ENTRY_DATA = "selectedAssist";

    @Override
    public void initialize() {
        super.initialize();
        // Without these listeners, click() never receives events from the description field or
        // either button.
        addClickListeners(BIZ_ASSIST_CONDITION_DESC, BTN_OK, BTN_CANCEL);
        this.getView().addCustomControls(BIZ_ASSIST_ENTRY);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller passes a base64-serialized Set of keys, each in the form "dataType.entityId".
        String selectableAssistStr = (String) this.getView().getFormShowParameter().getCustomParams().get(BIZ_ASSIST_DATA);
        Set<String> selectableAssist = new HashSet<>(0);
        if(StringUtils.isNotEmpty(selectableAssistStr)){
            selectableAssist = SerializationUtils.deSerializeFromBase64(selectableAssistStr);
        }
        // With no selectable keys this returns before the combo is filled, rows are restored or
        // the map is cached, so OK later finds an empty map and returns no dimensions.
        if(CollectionUtils.isEmpty(selectableAssist)){
            return;
        }
        String selectedAssistStr = (String) this.getView().getFormShowParameter().getCustomParams().get(BIZ_ASSIST_ENTRY_DATA);
        List<DSField> selectedAssist = SerializationUtils.deSerializeFromBase64(selectedAssistStr);

        // The capacity is the key count with load factor 1.0, so the map holds every key without
        // resizing.
        Map<String, DSField> cacheAllAssist = new HashMap<>(selectableAssist.size(), 1.0F);

        List<ComboItem> items = new ArrayList<>(selectableAssist.size());
        for (String assistKey : selectableAssist) {
            // Each selectable key must have the form "dataType.entityId", with at least one dot.
            // The restore loop below rebuilds the same form to match the combo ids.
            String[] splitKey = assistKey.split("\\.");
            String bdtype = splitKey[0];
            String entityId = splitKey[1];
            ComboItem item = new ComboItem();
            item.setId(assistKey);
            item.setValue(assistKey);

            DSField field = new DSField();
            field.setEntityId(entityId);
            field.setDataType(bdtype);
            // For base data, the caption is the entity's display name and the stored value is the
            // entity id itself; a key whose metadata is not found gets no combo item and no cache
            // entry.
            if (AssistDataType.isBaseDataType(bdtype)) {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
                if(dataEntityType == null){
                    continue;
                }
                item.setCaption(dataEntityType.getDisplayName());
                field.setFieldName(dataEntityType.getDisplayName());
                field.setFieldValue(entityId);
            } else if (AssistDataType.isAssistantDataType(bdtype)) {
                //辅助资料分组
                DynamicObject assistGroup = BusinessDataServiceHelper.loadSingle("bos_assistantdatagroup",
                        "id,number,name", new QFilter[]{
                                new QFilter("id", "=", Long.valueOf(entityId))
                        });
                // For assistant data, the id part must parse as a Long (Long.valueOf throws
                // otherwise); the group's name becomes the caption and its number the stored
                // value, and a group that is not found skips the key.
                if(assistGroup == null){
                    continue;
                }
                LocaleString name = new LocaleString(assistGroup.getString("name"));
                item.setCaption(name);

                field.setFieldName(name);
                field.setFieldValue(assistGroup.getString("number"));
            }

            // A key whose data type matches neither check is still cached and offered, with only
            // its data type and entity id set and no caption.
            cacheAllAssist.put(assistKey, field);
            items.add(item);
        }
        // passBizAssistConfig reads this map to turn each row's combo value back into a DSField.
        this.getPageCache().put(BIZ_ASSIST_DATA,
                SerializationUtils.serializeToBase64(cacheAllAssist));

        //给业务维度combo赋值
        ComboEdit assistCombo = this.getControl(BIZ_RECON_ASSIST);
        assistCombo.setComboItems(items);

        //设置已选辅助维度
        if(!CollectionUtils.isEmpty(selectedAssist)){
            // Restored rows are written inside the model's init bracket, and updateView then
            // refreshes the entry so the new rows show on screen.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();

            TableValueSetter tableValueSetter = new TableValueSetter();
            int rowIndex = 0;
            for (DSField assist : selectedAssist) {
                // Builds the same "dataType.entityId" string used as the combo id, so the restored
                // row selects the matching item.
                String comboId = assist.getDataType() + "." + assist.getEntityId();
                String conditionTag = assist.getFieldKey();

                tableValueSetter.set(BIZ_RECON_ASSIST, comboId, rowIndex);
                tableValueSetter.set(BIZ_ASSIST_CONDITION,
                        conditionTag, rowIndex);

                // The description comes from the "exprTran" property of the stored condition JSON;
                // if that property is absent, String.valueOf yields the text "null".
                if(StringUtils.isNotEmpty(conditionTag)){
                    tableValueSetter.set(BIZ_ASSIST_CONDITION_DESC,
                            String.valueOf(JSONObject.parseObject(conditionTag).get(EXPRESSION)),
                            rowIndex);
                }

                rowIndex++;
            }
            // Creates one row per selected DSField, in list order, from the values collected for
            // row indexes 0, 1, 2 and so on.
            model.batchCreateNewEntryRow(BIZ_ASSIST_ENTRY, tableValueSetter);
            model.endInit();
            this.getView().updateView(BIZ_ASSIST_ENTRY);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BIZ_ASSIST_CONDITION_DESC.equals(key)) {
            int index = this.getModel().getEntryCurrentRowIndex(BIZ_ASSIST_ENTRY);
            //按当前选中行的维度构建字段树
            this.fillFields(BIZ_ASSIST_CONDITION, ExpressionType.Condition, false, null);
            // The tree and NON_FIELDS set that fillFields has just written for the current row
            // must already be in the page cache, because showConditionForm reads both.
            this.showConditionForm(index, BIZ_ASSIST_CONDITION, this.getPageCache().get(BIZ_ASSIST_CONDITION));
        }

        if(BTN_OK.equals(key)){
            this.passBizAssistConfig();
        }

        if(BTN_CANCEL.equals(key)){
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Nothing returned from the child form leaves the row unchanged.
        Object data = event.getReturnData();
        if (data == null) {
            return;
        }
        // The action id is the control key that showConditionForm put into the CloseCallBack.
        if (BIZ_ASSIST_CONDITION.equals(event.getActionId())) {
            this.receiveExpressionSet(event, BIZ_ASSIST_ENTRY, BIZ_ASSIST_CONDITION, BIZ_ASSIST_CONDITION_DESC);
        }
    }

    /**
     * Checks each entry row, maps it to a MulassistConfigModel through the cached map, builds a
     * text summary, and returns both to the parent as JSON before closing.
     */
    private void passBizAssistConfig(){
        int rowCount = this.getModel().getEntryRowCount(BIZ_ASSIST_ENTRY);
        List<MulassistConfigModel> configModels = new ArrayList<>(6);
        StringBuilder descBuilder = new StringBuilder();

        Map<String, DSField> assistKeyMap = new HashMap<>(0);
        String cacheAssistData = this.getPageCache().get(BIZ_ASSIST_DATA);
        if(StringUtils.isNotEmpty(cacheAssistData)){
            assistKeyMap = SerializationUtils.deSerializeFromBase64(cacheAssistData);
        }

        // Two rows with the same combo key stop the save, so each dimension appears at most once.
        Set<String> seenAssistKeys = new HashSet<>(rowCount);
        for(int i = 0; i < rowCount; i++){
            MulassistConfigModel mulassistConfigModel = new MulassistConfigModel();

            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(BIZ_ASSIST_ENTRY, i);

            String rowAssistEntity = entryRowEntity.getString(BIZ_RECON_ASSIST);
            // An empty row aborts the whole save; the message shows a 1-based row number, so the
            // third row reports 3.
            if(StringUtils.isEmpty(rowAssistEntity)){
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "第%s行未填写业务维度，请重新填写或删除该行。",
                        "FrmBizAssistFormPlugin_1",
                        "fi-frm-formplugin")
                        ,i+1));
            }

            if (seenAssistKeys.contains(rowAssistEntity)) {
                throw new KDBizException(ResManager.loadKDString("对账维度不能重复配置，请删除重复配置。",
                        "FrmMulassistPlugin_1", "fi-frm-formplugin"));
            }
            seenAssistKeys.add(rowAssistEntity);

            // A row whose key is not in the cached map is skipped without error and adds nothing
            // to the result or the summary.
            DSField dsField = assistKeyMap.get(rowAssistEntity);

            if(dsField != null){
                mulassistConfigModel.setAssistId(rowAssistEntity);
                String number = String.valueOf(dsField.getFieldValue());
                String name = String.valueOf(dsField.getFieldName().getLocaleValue());

                // Each row adds "value,name" and then either "(condition);" or ";" to the summary;
                // for example, a row with value C01, name Cust and no condition adds "C01,Cust;".
                descBuilder.append(number)
                        .append(',')
                        .append(name);

                String conditionDesc = String.valueOf(entryRowEntity.get(BIZ_ASSIST_CONDITION_DESC));
                if(StringUtils.isNotEmpty(conditionDesc)){
                    descBuilder.append('(').append(conditionDesc).append(')').append(';');
                    String conditionStr = String.valueOf(entryRowEntity.get(BIZ_ASSIST_CONDITION));
                    mulassistConfigModel.setConditionTag(conditionStr);
                }else {
                    mulassistConfigModel.setConditionTag("");
                    descBuilder.append(';');
                }
                configModels.add(mulassistConfigModel);
            }
        }

        MulassistArgs mulassistArgs = new MulassistArgs();
        mulassistArgs.setList(configModels);
        String desc = descBuilder.toString();
        // An over-long summary keeps its first MAX_DESC_LENGTH - 1 characters, so a 1200-character
        // summary becomes 999 characters.
        if (desc.length() > MAX_DESC_LENGTH) {
            desc = desc.substring(0, MAX_DESC_LENGTH - 1);
        }
        mulassistArgs.setDesc(desc);
        ReturnData returnData = new ReturnData();
        // The result is nested: the MulassistArgs JSON is stored as a string inside the ReturnData
        // JSON.
        returnData.setDataStr(SerializationUtils.toJsonString(mulassistArgs));
        this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
        this.getView().close();
    }

    /**
     * Builds the field tree of the current row's entity under a root node that is always opened,
     * caches it as JSON under key, and merges the result's non-field keys into the NON_FIELDS set.
     */
    private void fillFields(String key, ExpressionType type, boolean readChildEntity, Class<?> fieldType) {
        MainEntityType mainEntityType = this.readSrcMainEntityType();

        if (mainEntityType == null) {
            // With no dimension on the current row, an empty tree string is cached, and
            // showConditionForm passes it on.
            this.getPageCache().put(key, "");
        } else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(mainEntityType);
            option.setReadEntryEntity(readChildEntity);
            option.setExprType(type);
            option.setFieldType(fieldType);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            TreeNode rootNode = new TreeNode("", "root", "");
            rootNode.setIsOpened(true);
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            rootNode.addChild(tree);
            this.getPageCache().put(key, SerializationUtils.toJsonString(rootNode));
            String nonFieldsJson = this.getPageCache().get(NON_FIELDS);
            // The synthetic root key is added to the non-field set so that the root is grouped
            // with the entries the result reports as non-fields.
            result.getNonFields().add("root");
            // Merging with the earlier set means NON_FIELDS grows across clicks and is never
            // cleared.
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
     * Opens the modal condition form for one row, passing its current condition, the entity to
     * filter, the cached field tree and the function types; the CloseCallBack action id is
     * sourceCtrlKey.
     */
    private void showConditionForm(int rowIndex, String sourceCtrlKey, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("frm_condition");

        //公式
        String conditionJson = (String) this.getModel().getValue(sourceCtrlKey, rowIndex);
        showParameter.getCustomParams().put("formula", conditionJson);

        String entityKey = (String) this.getModel().getValue(BIZ_RECON_ASSIST, rowIndex);
        // A row with no dimension chosen returns here and no form opens.
        if (StringUtils.isEmpty(entityKey)) {
            return;
        }
        String[] splitKey = entityKey.split("\\.");
        // Base data filters its own entity; any other type filters the shared assistant data
        // detail entity.
        if (AssistDataType.isBaseDataType(splitKey[0])) {
            showParameter.getCustomParams().put("entitynumber", splitKey[1]);
        } else {
            showParameter.getCustomParams().put("entitynumber", "bos_assistantdata_detail");
        }

        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.getCustomParams().put("treeViewRootVisible", Boolean.FALSE);
        showParameter.setCustomParam(NON_FIELDS, this.getPageCache().get(NON_FIELDS));
        showParameter.getCustomParams().put("functiontypes", conditionJson);

        // The function types XML is built only once per page and then reused from the page cache.
        String funcsXML = this.getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }

        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Resolves the current row's combo key to entity metadata: assistant data maps to the shared
     * assistant data detail entity, and every other type maps to the id part of the key.
     */
    private MainEntityType readSrcMainEntityType() {
        MainEntityType mainEntityType = null;
        int index = this.getModel().getEntryCurrentRowIndex(BIZ_ASSIST_ENTRY);
        String comboVal = (String) this.getModel().getValue(BIZ_RECON_ASSIST, index);

        if(StringUtils.isEmpty(comboVal)){
            return null;
        }

        String[] splitKey = comboVal.split("\\.");
        String srcFormNumber = "";
        if(AssistDataType.isAssistantDataType(splitKey[0])){
            srcFormNumber = "bos_assistantdata_detail";
        }else {
            srcFormNumber = splitKey[1];
        }

        if (srcFormNumber != null) {
            mainEntityType = EntityMetadataCache.getDataEntityType(srcFormNumber);
        }

        return mainEntityType;
    }

    /**
     * receive expression set
     *
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entryKey,
                                      String expressionFldKey, String descFldKey) {
        // Writes the condition form's result into the current row; a blank result clears both the
        // condition and its description.
        if (closedCallBackEvent.getReturnData() != null) {
            String returnDataJson = (String) closedCallBackEvent.getReturnData();
            // The row is read when the callback runs; the condition form is modal, so the row the
            // user clicked should still be the current row.
            int row = this.getModel().getEntryCurrentRowIndex(entryKey);
            if (StringUtils.isBlank(returnDataJson)) {
                this.getModel().setValue(expressionFldKey, "", row);
                this.getModel().setValue(descFldKey, "", row);
            } else {
                ReturnData returnData = SerializationUtils.fromJsonString(returnDataJson, ReturnData.class);
                Expression expression = SerializationUtils.fromJsonString(returnData.getDataStr(),
                        Expression.class);

                // The condition field stores the raw Expression JSON, which afterCreateNewData
                // later parses for its "exprTran" property.
                this.getModel().setValue(expressionFldKey, returnData.getDataStr(), row);
                String desc;
                // The trimmed text is used only to test for blank content; a non-blank description
                // is stored untrimmed.
                if (StringUtils.isNotEmpty(expression.getExprTran().trim())) {
                    desc = expression.getExprTran();
                } else {
                    desc = "";
                }

                // Uses the same cut as the summary: the first 999 characters are kept.
                if (desc.length() > MAX_DESC_LENGTH) {
                    desc = desc.substring(0, MAX_DESC_LENGTH - 1);
                }
                this.getModel().setValue(descFldKey, desc, row);
            }
        }
    }
}
