/*
 * Drives a form for a reconciliation "common filter" setting. The user picks a business object,
 * and the form fills the organization, period and date combo lists from that object's metadata.
 * The user also chooses up to eight reconciliation dimensions in a modal selector. The chosen
 * dimensions are mirrored in three places that must stay in step: a serialized FactorInfo map in
 * the page cache under "assist.factorInfo", the fieldmapentry rows (datatype, entityid, fieldname,
 * fieldkey), and the combo columns basedata0 to basedata7 of the single-row entryentity.
 * afterBindData rebuilds all three from saved fieldmapentry rows, closedCallBack and
 * assistChangedAction rebuild them from the selector's result, and resetEntryEntity clears them.
 * beforeDoOperation then validates a save against period/date rules, code uniqueness, column
 * completeness and the caller's required dimensions.
 */
package kd.fi.frm.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.util.FrmStringUtil;
import kd.fi.frm.common.util.MetadataUtil;
import kd.fi.frm.formplugin.assist.AssistChangeTypeEnum;
import kd.fi.frm.formplugin.assist.FactorInfo;

/**
 * Declares only static constants and no instance fields, so all state carried between events lives
 * in the data model and in the page cache.
 */
public class ReconciliactionCommonFilterFormPlugin extends AbstractFormPlugin implements ReconciliationFormConstant {

    /**
     * Combo field listing the business object's fields that reference bos_org; its items are
     * filled by initBaseDataItems.
     */
    private static final String BIZ_ORG = "bizorg";

    /**
     * Combo field listing the business object's fields that reference bd_period; propertyChanged
     * keeps it exclusive with BIZDATE.
     */
    private static final String PERIOD = "period";

    /**
     * Combo field listing the business object's date-time fields with an alias; its items are
     * filled by fillVchDateItems.
     */
    private static final String BIZDATE = "bizdate";

    /**
     * Field holding the chosen business object; its "number" (or primary key in bizObjChanged)
     * selects the entity metadata used for every combo list.
     */
    public static final String BIZ_OBJ = "bizobj";

    /**
     * Prefix of the dynamic dimension columns; appending an index from 0 to ASSIST_SIZE - 1 gives
     * basedata0 to basedata7.
     */
    public static final String ENTRY_ASSIST = "basedata";

    public static final String ITEMCLASS = "itemclass";

    /**
     * Number of dimension columns the form provides, and also the largest dimension count
     * closedCallBack accepts.
     */
    public static final int ASSIST_SIZE = 8;

    /**
     * Clickable field that opens the dimension selector and shows the chosen names joined by
     * commas; the same key serves as the close-callback action id.
     */
    private static final String KEY_ASSIST = "reconassist";

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加点击事件监听
        this.addClickListeners(KEY_ASSIST);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if (KEY_ASSIST.equals(key)) {
            // Opens frm_recon_assistf7 modally; the CloseCallBack tagged with KEY_ASSIST routes
            // its return data to closedCallBack.
            FormShowParameter assistF7Form = new FormShowParameter();
            assistF7Form.setFormId("frm_recon_assistf7");
            assistF7Form.setCloseCallBack(new CloseCallBack(this, KEY_ASSIST));
            assistF7Form.getOpenStyle().setShowType(ShowType.Modal);
            // The cached Base64 string, which may be null before any dimensions exist, is passed
            // as "info" so the dialog receives the current selection.
            String factorString = this.getPageCache().get("assist.factorInfo");
            assistF7Form.setCustomParam("info",factorString);
            this.getView().showForm(assistF7Form);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 从父页面当前行带入业务对象
        if (this.getView().getParentView() != null) {
            // Looks two levels up, at the grandparent view, and copies the business object only
            // when that view is frm_recdatarule, taking it from its current entryentity row.
            IFormView parentView = this.getView().getParentView().getParentView();
            if(parentView != null && "frm_recdatarule".equalsIgnoreCase(parentView.getEntityId())){
                IDataModel dataRuleModel = parentView.getModel();
                int rowIndex = dataRuleModel.getEntryCurrentRowIndex("entryentity");
                DynamicObject selectedObj = (DynamicObject) dataRuleModel.getValue(BIZ_OBJ,rowIndex);
                // Set by id; when the rule row has no business object the field is cleared.
                this.getModel().setValue(BIZ_OBJ,selectedObj == null ? null : selectedObj.getString("id"));
            }
        }

        // 禁用新建按钮
        this.getView().setEnable(Boolean.FALSE, "bar_new");
        // 根据取值显示对账维度
        for (int i = 0; i < ASSIST_SIZE; i++) {
            String field = ENTRY_ASSIST + i;
            // A column is shown only when row 0 holds a non-null, non-empty value for it.
            this.getView().setVisible(!"".equals(this.getModel().getValue(field,0)) && this.getModel().getValue(field,0) != null, field);
        }

        DynamicObject sourceBill = (DynamicObject) this.getModel().getValue(BIZ_OBJ);
        if (sourceBill != null) {
            // 触发公司、期间
            String period = (String) this.getModel().getValue(PERIOD);
            // The three current values are captured before the combo item lists are replaced and
            // written back afterwards, so saved selections are reapplied against the rebuilt
            // lists.
            String bizdate = (String) this.getModel().getValue(BIZDATE);
            String bizOrg = (String) this.getModel().getValue(BIZ_ORG);
            // Metadata is looked up by the business object's number; the same number is passed to
            // initDynamicAssistCol below.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBill.getString("number"));

            initBaseDataItems("bos_org", BIZ_ORG,mainEntityType);
            initBaseDataItems("bd_period",PERIOD,mainEntityType);
            fillVchDateItems(mainEntityType);
            this.getModel().setValue(PERIOD, period);
            this.getModel().setValue(BIZDATE, bizdate);
            this.getModel().setValue(BIZ_ORG, bizOrg);
        }

        DynamicObjectCollection assistEntry = this.getModel().getEntryEntity("fieldmapentry");
        // 根据现有设置的对账维度初始化单据体对账维度列
        Map<Object, FactorInfo> factorInfoMap = new HashMap<>();
        List<String> showAssistName = new ArrayList<>();
        List<DSField> dynamicCols = new ArrayList<>();
        int fieldMapKeyIndex = 0;
        // Rows with an empty entityid, unresolvable entity metadata or a missing assistant data
        // group are skipped, and fieldMapKeyIndex counts only kept rows, so column keys are
        // renumbered without gaps: saved rows A, (empty), B become basedata0 and basedata1.
        for(DynamicObject assist : assistEntry){
            FactorInfo info = new FactorInfo();
            String entityId = assist.getString("entityid");

            if(StringUtils.isEmpty(entityId)){
                continue;
            }
            String bdtype = assist.getString("datatype");
            String localeValue = "";

            // 辅助核算无法获取对应的名称，需取辅助资料类别名称
            if(AssistDataType.isBaseDataType(bdtype)){
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
                if(dataEntityType == null){
                    continue;
                }
                localeValue = dataEntityType.getDisplayName().getLocaleValue();
            }else if(AssistDataType.isAssistantDataType(bdtype)){
                DynamicObject assistGroup = BusinessDataServiceHelper.loadSingle("bos_assistantdatagroup", "id,number,name", new QFilter[] { new QFilter("id", "=", Long.valueOf(entityId)) });
                if(assistGroup == null){
                    continue;
                }
                localeValue = assistGroup.getString("name");
            }

            // 保存基础数据对账维度信息
            info.setFactorName(localeValue);
            info.setSrcEntityName(localeValue);
            showAssistName.add(localeValue);
            info.setSrcPropKey(entityId);
            // BDType is stored as datatype minus one and DSField adds one back, so datatype "2"
            // becomes BDType 1 and then "2" again; a non-numeric datatype throws
            // NumberFormatException.
            info.setBDType(Integer.parseInt(bdtype) - 1);
            info.setSrcEntityNumber(entityId);
            // Keyed by entityId, so two rows with the same entityid leave a single map entry while
            // still producing two columns.
            factorInfoMap.put(entityId,info);
            DSField dsfield = new DSField();
            dsfield.setDataType("" + (1 + info.getBDType()));
            dsfield.setEntityId(entityId);
            dsfield.setFieldKey(ENTRY_ASSIST + fieldMapKeyIndex++);
            dsfield.setFieldName(new LocaleString(info.getSrcEntityName()));
            dynamicCols.add(dsfield);
        }
        // Columns are configured only when a business object exists; false leaves fieldmapentry as
        // loaded instead of rewriting it.
        if(sourceBill != null){
            this.initDynamicAssistCol(sourceBill.getString("number"), dynamicCols, false);
        }
        // 页面缓存对账维度设置
        this.getPageCache().put("assist.factorInfo", SerializationUtils.serializeToBase64(factorInfoMap));
        this.getModel().setValue(KEY_ASSIST, FrmStringUtil.substring(String.join(",", showAssistName),100));
        // 单据体删除多余行
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if(entryEntity.size() > 1){
            int size = entryEntity.size();
            // Deleting index 1 repeatedly, size - 1 times, leaves only row 0: with 3 rows, two
            // deletions at index 1 remove the second and third rows.
            for(int i = 0; i < size -1; i++){
                this.getModel().deleteEntryRow("entryentity",1);
            }
        }
        // Marks the model unchanged so the programmatic setValue and row deletions above do not
        // count as user edits.
        this.getModel().setDataChanged(false);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (BIZ_OBJ.equals(key)) {
            // After the combo lists are refreshed, all eight columns are hidden and their row-0
            // values cleared; fieldmapentry and the cached map are left as they are.
            this.bizObjChanged();

            for (int i = 0; i < ASSIST_SIZE; i++) {
                String field = ENTRY_ASSIST + i;
                this.getView().setVisible(Boolean.FALSE, field);
                this.getModel().setValue(field,null,0);
            }

        } else if(BIZDATE.equals(key)){
            if(this.getModel().getValue(BIZDATE) != null) {
                this.getModel().setValue(PERIOD, null);
            }
        } else if(PERIOD.equals(key)){
            if(this.getModel().getValue(PERIOD) != null) {
                this.getModel().setValue(BIZDATE, null);
            }
        }else if(KEY_ASSIST.equals(key)){
            // Only the first change is examined; a blank new value, for example when the user
            // erases the dimension text, wipes all dimension state.
            ChangeData changeData = e.getChangeSet()[0];
            if(StringUtils.isBlank(changeData.getNewValue())){
                this.resetEntryEntity();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object data = event.getReturnData();
        // Null return data means the dialog closed without returning anything, and nothing
        // changes.
        if(data == null){
            return;
        }
        if (KEY_ASSIST.equals(event.getActionId())) {
            Map<String,Object> returnData = (Map<String, Object>) data;
            // 取消或者叉号关闭
            Object closeType = returnData.get("closeType");
            // Any close type other than "ok" (cancel or the close button) leaves the current
            // dimensions untouched.
            if (!"ok".equalsIgnoreCase(closeType.toString())){
                return;
            }
            Map<Object, FactorInfo> factorInfoMap = (Map<Object, FactorInfo>)returnData.get("factorInfoMap");
            // More than ASSIST_SIZE dimensions cannot be placed in the eight columns, so the
            // selection is rejected and the existing state is kept.
            if(factorInfoMap.size() > ASSIST_SIZE){
                String errMsg = ResManager.loadKDString("对账维度不能超过8个，请重新选择！","ReconciliactionCommonFilterFormPlugin_9",
                        "fi-frm-formplugin", new Object[]{});
                this.getView().showErrorNotification(errMsg);
                return;
            }
            if(factorInfoMap.size() == 0){
                // 清空对账维度
                this.resetEntryEntity();
                return;
            }
            // 缓存中对账维度信息
            String cacheAssist = this.getPageCache().get("assist.factorInfo");

            // Without a cached map there is nothing to compare against, so the selection is
            // applied as changed.
            if(StringUtils.isEmpty(cacheAssist)){
                this.assistChangedAction(AssistChangeTypeEnum.CHANGED, factorInfoMap);
                return;
            }
            Map<Object, FactorInfo> oldCacheAssist = SerializationUtils.deSerializeFromBase64(cacheAssist);

            // The comparison uses the sets of assist keys, so order is ignored: old {a, b} and new
            // {b, a} give NO_CHANGE, while {a} against {a, b} gives CHANGED.
            Set<String> oldAssist = new HashSet<>(oldCacheAssist.size());
            for(Map.Entry<Object,FactorInfo> factorEntry : oldCacheAssist.entrySet()){
                oldAssist.add(factorEntry.getValue().getAssistKey());
            }

            Set<String> newAssist = new HashSet<>(factorInfoMap.size());
            for(Map.Entry<Object,FactorInfo> factorEntry : factorInfoMap.entrySet()){
                newAssist.add(factorEntry.getValue().getAssistKey());
            }

            AssistChangeTypeEnum changeType = AssistChangeTypeEnum.CHANGED;
            if(newAssist.isEmpty()){
                changeType = AssistChangeTypeEnum.NO_ASSIST;
            } else if(newAssist.containsAll(oldAssist) && oldAssist.containsAll(newAssist)){
                changeType = AssistChangeTypeEnum.NO_CHANGE;
            }

            this.assistChangedAction(changeType, factorInfoMap);
        }
    }
    /**
     * 对账维度修改触发的行为
     * @param changeType
     * @param factorInfoMap
     */
    private void assistChangedAction(AssistChangeTypeEnum changeType, Map<Object, FactorInfo> factorInfoMap){
        // With NO_CHANGE the columns, their values and the cache are kept exactly as they are.
        if(AssistChangeTypeEnum.NO_CHANGE == changeType){
            return;
        }else if(AssistChangeTypeEnum.NO_ASSIST == changeType){
            this.getModel().deleteEntryData("fieldmapentry");
            this.getModel().setValue(KEY_ASSIST, null);
            this.getModel().deleteEntryData("entryentity");
            this.getPageCache().remove("assist.factorInfo");
            this.getView().updateView();
            return;
        }
        // Row-0 values are captured before the rebuild, keyed by FrmStringUtil.dot(datatype,
        // entityid). A value carries over to a kept dimension only when that dimension's
        // getAssistKey() equals this key.
        DynamicObjectCollection fieldMapEntry = this.getModel().getEntryEntity("fieldmapentry");
        Map<String,Object> oldAssistValueMap = new HashMap<>(fieldMapEntry.size());
        for (DynamicObject fieldMap : fieldMapEntry) {
            String bdtype = fieldMap.getString("datatype");
            String entityId = fieldMap.getString("entityid");
            String fieldKey = fieldMap.getString("fieldkey");
            IDataEntityProperty property = this.getModel().getProperty(fieldKey);
            // Rows whose fieldkey is not a property of the model have no value to carry and are
            // skipped.
            if(property == null){
                continue;
            }
            Object fieldValue = this.getModel().getValue(fieldKey,0);
            oldAssistValueMap.put(FrmStringUtil.dot(bdtype,entityId),fieldValue);
        }

        this.getPageCache().put("assist.factorInfo", SerializationUtils.serializeToBase64(factorInfoMap));
        // Column order follows the map's iteration order, and keys restart at basedata0, so a kept
        // dimension may move to another column; its value follows it through the assist key.
        List<FactorInfo> selectAssists = new ArrayList<>(factorInfoMap.values());

        List<String> showAssistName = new ArrayList<>(selectAssists.size());
        List<DSField> dynamicCols = new ArrayList<>(selectAssists.size());
        int seqIndex = 0;
        for(FactorInfo factorInfo : selectAssists){
            showAssistName.add(factorInfo.getSrcEntityName());
            DSField dsfield = new DSField();
            dsfield.setDataType("" + (1 + factorInfo.getBDType()));
            dsfield.setEntityId(factorInfo.getSrcPropKey());
            dsfield.setFieldKey(ENTRY_ASSIST + seqIndex++);
            dsfield.setFieldName(new LocaleString(factorInfo.getSrcEntityName()));
            dsfield.setFieldValue(oldAssistValueMap.get(factorInfo.getAssistKey()));
            dynamicCols.add(dsfield);
        }


        String showAssist = String.join(",", showAssistName);
        // The display text is cut to its first 100 characters.
        showAssist = showAssist.length() > 100 ? showAssist.substring(0, 100) : showAssist;
        this.getModel().setValue(KEY_ASSIST, showAssist);
        // Rows are deleted before the columns are rebuilt; reFillAssistMap = true makes
        // initDynamicAssistCol rewrite fieldmapentry from dynamicCols.
        this.getModel().deleteEntryData("entryentity");
        DynamicObject sourceBill = (DynamicObject) this.getModel().getValue(BIZ_OBJ);
        this.initDynamicAssistCol(sourceBill == null ? null : sourceBill.getString("number"), dynamicCols, true);
        // Creates the single entry row and fills every column with its carried-over value, which
        // is null for newly added dimensions.
        if(this.getModel().getEntryRowCount("entryentity") == 0){
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            for (DSField field : dynamicCols) {
                this.getModel().setValue(field.getFieldKey(), field.getFieldValue(),rowIndex);
            }
        }
    }

    /**
     * 对账维度列
     * @param entityNum
     * @param dsFields
     */
    private void initDynamicAssistCol(String entityNum, List<DSField> dsFields, boolean reFillAssistMap) {
        // fieldmapentry is rewritten first and every column hidden, so that only the columns in
        // dsFields are shown again below.
        if(reFillAssistMap){
            this.saveFactorDataToModel(dsFields);
            // 隐藏对账维度
            for (int i = 0; i < ASSIST_SIZE; i++) {
                String field = ENTRY_ASSIST + i;
                this.getView().setVisible(Boolean.FALSE, field);
            }
        }


        // Without a business object the columns are shown with no fields to choose from.
        MainEntityType mainEntityType = entityNum == null ? null : EntityMetadataCache.getDataEntityType(entityNum);

        // The columns share 95% evenly with integer division: 3 columns get 31% each, 93% in
        // total. An empty list yields 95, but the loop below then does nothing.
        int width = dsFields.size() > 0 ? 95 / dsFields.size() : 95;

        for(DSField field : dsFields){
            String fieldKey = field.getFieldKey();
            Set<String> entityIds = new HashSet<>();
            // 仅选择组织根据行政组织过滤单据字段,但是需要同时获取业务组织和行政组织的对应引用
            if("bos_adminorg".equals(field.getEntityId()) || "bos_org".equals(field.getEntityId())){
                entityIds.add("bos_org");
                entityIds.add("bos_adminorg");
            } else {
                entityIds.add(field.getEntityId());
            }
            List<ComboItem> items = new ArrayList<>(10);
            // Items are built by data type; a type that is neither base data nor assistant data
            // leaves the combo with no items.
            if(AssistDataType.isBaseDataType(field.getDataType())){
                MetadataUtil.buildPropComboItemsV2(items, entityIds, mainEntityType, mainEntityType, 3, 1, "", "");
            }else if(AssistDataType.isAssistantDataType(field.getDataType())){
                MetadataUtil.buildAssistPropComboItems(items, entityIds, mainEntityType, 3, 1, "", "");
            }

            ComboEdit comboEditor = this.getView().getControl(fieldKey);
            comboEditor.setComboItems(items);
            // Each configured column is made visible and mandatory, and gets its header from the
            // dimension name and its share of the width.
            this.getView().setVisible(Boolean.TRUE,fieldKey);
            // 字段是否必输
            ((ComboEdit)this.getControl(fieldKey)).setMustInput(true);
            // 重置列名
            AbstractGrid grid = this.getView().getControl("entryentity");
            grid.setColumnProperty(fieldKey,"header",field.getFieldName());
            grid.setColumnProperty(fieldKey,"w",new LocaleString(width + "%"));
        }
    }

    /**
     * Clears row data, empties and hides all eight columns, drops their mandatory flag and header,
     * then removes the cached map and fieldmapentry; the KEY_ASSIST text is not touched here.
     */
    private void resetEntryEntity(){
        // 删除所有行
        this.getModel().deleteEntryData("entryentity");
        for (int i = 0; i < ASSIST_SIZE; i++) {
            String field = ENTRY_ASSIST + i;
            ComboEdit comboEditor = this.getView().getControl(field);
            comboEditor.setComboItems(Collections.emptyList());
            this.getView().setVisible(Boolean.FALSE,field);
            ((ComboEdit)this.getControl(field)).setMustInput(false);
            // 重置列名
            AbstractGrid grid = this.getView().getControl("entryentity");
            grid.setColumnProperty(field,"header",null);
        }
        this.getPageCache().remove("assist.factorInfo");
        this.getModel().deleteEntryData("fieldmapentry");
    }

    /**
     * 记录对账维度信息
     * @param dsFields
     */
    private void saveFactorDataToModel(List<DSField> dsFields) {
        IDataModel model = this.getModel();
        // 单据体删除所有行
        model.deleteEntryData("fieldmapentry");

        // 单据体创建新行
        for (DSField field : dsFields) {
            int rowIndex = model.createNewEntryRow("fieldmapentry");
            model.setValue("datatype",field.getDataType(),rowIndex);
            model.setValue("entityid",field.getEntityId(),rowIndex);
            model.setValue("fieldname",field.getFieldName(),rowIndex);
            model.setValue("fieldkey",field.getFieldKey(),rowIndex);
        }
    }

    /**
     *  初始化下拉选项
     */
    private void initCombox(MainEntityType mainEntityType){
        // Called by bizObjChanged for a non-null business object; it performs the same three fills
        // that afterBindData does directly.
        this.initBaseDataItems("bos_org", BIZ_ORG,mainEntityType);

        this.initBaseDataItems("bd_period",PERIOD,mainEntityType);

        this.fillVchDateItems(mainEntityType);

    }


    private void bizObjChanged(){
        // 根据单据实体ID，筛选出记账组织、记账日期、发生日期
        DynamicObject sourceBill = (DynamicObject) this.getModel().getValue(BIZ_OBJ);
        if (sourceBill != null) {
            // The business object's primary key is cast to String and used as the entity number
            // for the metadata lookup.
            String srcFormNumber = (String) sourceBill.getPkValue();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(srcFormNumber);
            this.initCombox(mainEntityType);
        } else {
            // Without a business object, the one empty list empties all three combos.
            List<ComboItem> items = new ArrayList<>();
            ComboEdit orgEditor = this.getView().getControl(BIZ_ORG);
            orgEditor.setComboItems(items);
            ComboEdit periodEditor = this.getView().getControl(PERIOD);
            periodEditor.setComboItems(items);
            ComboEdit bizdateEditor = this.getView().getControl(BIZDATE);
            bizdateEditor.setComboItems(items);
        }
    }


    /**
     * 初始化下拉选项
     * @param prop 下拉的基础资料
     * @param field 字段key
     */
    private void initBaseDataItems(String prop,String field,MainEntityType mainEntityType){
        Set<String> entityIds = new HashSet<>();
        entityIds.add(prop);

        // The items come from the fields of mainEntityType that reference the single entity in
        // entityIds.
        List<ComboItem> items = MetadataUtil.buildPropComboItems(entityIds, mainEntityType, true, true, true);

        ComboEdit comboEditor = this.getView().getControl(field);
        comboEditor.setComboItems(items);

    }

    /**
     * 找出日期
     * @param srcMainET
     */
    private void fillVchDateItems(MainEntityType srcMainET){
        // Only DateTimeProp fields with a non-empty alias are offered. Captions are tagged with
        // the current language id, and null metadata yields an empty list.
        List<ComboItem> items = new ArrayList<>();
        String currLCId = Lang.get().toString();

        // 根据单据字段类型判断是否是日期
        if (srcMainET != null) {
            for (IDataEntityProperty prop : srcMainET.getProperties()) {
                if (!(prop instanceof DateTimeProp) || StringUtils.isEmpty(prop.getAlias())) {
                    continue;
                }
                DateTimeProp dateProp = (DateTimeProp)prop;
                ComboItem item = new ComboItem();
                item.setValue(dateProp.getName());
                item.setCaption(new LocaleString(currLCId, this.buildPropCaption(dateProp)));
                items.add(item);
            }
        }
        ComboEdit fieldEditor = this.getView().getControl(BIZDATE);
        fieldEditor.setComboItems(items);
    }

    /**
     * 构建显示名称
     * <br>
     * 格式：上级实体名称.单据字段名称
     *
     * @param prop
     * @return
     */
    private String buildPropCaption(DynamicProperty prop) {
        // Builds "parent.field", for example "Bill.Date". The parent falls back to a localized
        // entry label when it has no display name, and the field falls back to getFieldSelector
        // when it has none.
        EntityType parentType = (EntityType)prop.getParent();
        String parentName = ResManager.loadKDString("单据体", "ReconciliactionCommonFilterFormPlugin_0",
            "fi-ai-formplugin", new Object[0]);
        if (parentType.getDisplayName() != null) {
            parentName = parentType.getDisplayName().toString();
        }
        String propName;
        if (prop.getDisplayName() != null) {
            propName = prop.getDisplayName().toString();
        } else {
            propName = this.getFieldSelector(prop);
        }
        return String.format("%s.%s", parentName, propName);
    }

    /**
     * 单据字段选择器
     * <br>
     * 默认使用字段名称；字段位于第三层时，在字段名称前加上两级上级实体名称。
     *
     * @param prop
     * @return
     */
    private String getFieldSelector(DynamicProperty prop) {
        // Adds a prefix only when the property has exactly three ancestors: qty under sub, under
        // entry, under the root gives "entry.sub.qty". Any other depth returns the bare name.
        String selector = prop.getName();
        if (prop.getParent() != null && prop.getParent().getParent() != null
            && prop.getParent().getParent().getParent() != null
            && prop.getParent().getParent().getParent().getParent() == null) {
            selector = prop.getParent().getParent().getName() + "." + prop.getParent().getName() + "." + selector;
        }
        return selector;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only Save is validated. The checks run in order, and the first failure cancels with a
        // message and stops: period/date exclusivity, data-type rules, code uniqueness, column
        // completeness, duplicate fields and the required amount-type dimensions.
        if (!(e.getSource() instanceof Save)) {
            return;
        }

        Object periodFld = this.getModel().getValue(PERIOD);
        Object bizDateFld = this.getModel().getValue(BIZDATE);
        // Filling both period and business date is rejected.
        if(periodFld != null && StringUtils.isNotEmpty(periodFld.toString()) && bizDateFld != null && StringUtils.isNotEmpty(bizDateFld.toString())){
            String errMsg = ResManager.loadKDString("会计期间和业务日期字段最多只能填写一个", "ReconciliactionCommonFilterFormPlugin_1",
                "fi-ai-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(errMsg);
            this.getView().showErrorNotification(errMsg);
            return;
        }

        Object objDataType = this.getView().getFormShowParameter().getCustomParam("datatype");

        if(objDataType != null){
            // From the caller's datatype parameter: Init requires period and date to be empty,
            // while Debit or Credit requires at least one of them; other values pass.
            int dataType = Integer.parseInt(objDataType.toString());
            boolean isCancel = false;
            String msg = "";
            //记录方式为“初始化”并且会计期间或业务日期不为空，无法保存
            if(BizDataTypeEnum.Init.getValue() == dataType && (isNotNullAndEmpty(periodFld) || isNotNullAndEmpty(bizDateFld))){
                msg = ResManager.loadKDString("取数类型为初始化时，会计期间、业务日期需设置为空，请检查!", "ReconciliactionCommonFilterFormPlugin_6",
                        "fi-ai-formplugin", new Object[0]);
                isCancel = true;
            }else if ( (BizDataTypeEnum.Debit.getValue() == dataType || BizDataTypeEnum.Credit.getValue() == dataType) && isNullAndEmpty(periodFld) && isNullAndEmpty(bizDateFld)){
            //记录方式为“借方”或“贷方”，且会计期间、业务日期同时为空的时候，无法保存
                String name = "";
                if(BizDataTypeEnum.Debit.getValue() == dataType){
                    name = BizDataTypeEnum.Debit.getName();
                }else{
                    name = BizDataTypeEnum.Credit.getName();
                }
                msg = String.format(ResManager.loadKDString("取数类型为%s时，会计期间、业务日期不能同时为空，请检查!", "ReconciliactionCommonFilterFormPlugin_7",
                    "fi-ai-formplugin", new Object[0]),name);
                isCancel = true;
            }
            if(isCancel){
                e.setCancel(true);
                e.setCancelMessage(msg);
                this.getView().showErrorNotification(msg);
                return;
            }
        }

        List<QFilter> filters = new ArrayList<>();
        Object idPk = this.getModel().getValue("id");
        // 排除当前数据
        if(idPk != null){
            filters.add(new QFilter("id", "!=", idPk));
        }
        Object bizObj = this.getModel().getValue(BIZ_OBJ);
        String bizObjName = "";
        if(bizObj != null){
            DynamicObject dyBizObj = (DynamicObject) bizObj;
            bizObjName = dyBizObj.getString("name");
            // The business object field is matched against the selected object's number. Without a
            // business object, only the code filter applies.
            filters.add(new QFilter(BIZ_OBJ, "=", dyBizObj.get("number")));
        }
        Object number = this.getModel().getValue("number");

        filters.add(new QFilter("number", "=", number));

        // A match means another setting of frm_rec_common_filter already uses this code for the
        // same business object.
        if(QueryServiceHelper.exists("frm_rec_common_filter", filters.toArray(new QFilter[filters.size()]))){
            String msg = String.format(ResManager.loadKDString("业务对象[%1$s]已存在编码[%2$s]的通用设置，请检查", "ReconciliactionCommonFilterFormPlugin_8", "fi-ai-formplugin", new Object[0]),bizObjName,number);
            e.setCancel(true);
            e.setCancelMessage(msg);
            this.getView().showErrorNotification(msg);
            return;
        }

        DynamicObjectCollection fieldMapEntry = this.getModel().getEntryEntity("fieldmapentry");
        // 单据体只有一行数据
        DynamicObject assistRow = this.getModel().getEntryRowEntity("entryentity", 0);
        // 保存辅助核算字段key
        String fieldKey = null;
        String fieldName = null;
        List<String> assistMapFields = new ArrayList<>(fieldMapEntry.size());
        for (DynamicObject fieldMap : fieldMapEntry) {
            fieldKey = fieldMap.getString("fieldkey");
            // 判断是否存在未设置的辅助核算字段
            fieldName = assistRow.getString(fieldKey);
            if (StringUtils.isEmpty(fieldName)) {
                String errMsg = ResManager.loadKDString("存在未指定的对账维度", "ReconciliactionCommonFilterFormPlugin_3",
                        "fi-ai-formplugin", new Object[0]);
                e.setCancel(true);
                e.setCancelMessage(errMsg);
                this.getView().showErrorNotification(errMsg);
                return;
            }
            // Removes the first parenthesized segment before comparing, so "amount(CNY)" becomes
            // "amount" and both forms count as the same field.
            if (fieldName.contains("(")) {
                int beginSplit = fieldName.indexOf("(");
                int endSplit = fieldName.indexOf(")");
                String replaceStr = fieldName.substring(beginSplit, endSplit + 1);
                fieldName = fieldName.replace(replaceStr, "");
                assistMapFields.add(fieldName);
                continue;
            }
            assistMapFields.add(fieldName);
        }


        // 判断是否存在有多个核算维度使用同一个字段配置进行关联
        this.getModel().setValue("itemclasstype", "");
        // Grouping by identity finds duplicates: if two dimensions both map to "customer", that
        // group has size 2 and the save is cancelled.
        Map<String, List<String>> groupKeyMap = assistMapFields.stream().collect(Collectors.groupingBy(k -> k));
        for(Map.Entry<String, List<String>> keyEntry : groupKeyMap.entrySet()){
            if(keyEntry.getValue().size() > 1){
                String errMsg = ResManager.loadKDString("存在多个维度取同一单据字段，请检查维度对应字段配置。", "ReconciliactionCommonFilterFormPlugin_10",
                        "fi-ai-formplugin", new Object[0]);
                e.setCancel(true);
                e.setCancelMessage(errMsg);
                this.getView().showErrorNotification(errMsg);
                return;
            }
        }

        // Runs only when the caller passed both the amount-type dimension map and the selected
        // amount-type key. The entry for that key is read as a fastjson JSONArray of dimension
        // keys.
        Object amountTypeDims = this.getView().getFormShowParameter().getCustomParam("amountTypeDims");
        Object amtTypePk = this.getView().getFormShowParameter().getCustomParam("amtTypePk");
        if(amountTypeDims != null && amtTypePk != null){
            Map<String,Set<String>> amountTypeMap = (Map<String,Set<String>>)amountTypeDims;
            String amountTypePk = (String)amtTypePk;
            Object objDim = amountTypeMap.get(amountTypePk);
            JSONArray dimArr = (JSONArray)objDim;
            Set<String> dimSet = new HashSet<>();
            if(dimArr != null && !dimArr.isEmpty()){
                for(int i = 0;i < dimArr.size();i++){
                    dimSet.add(dimArr.getString(i));
                }
            }
            DynamicObjectCollection assistCols = this.getModel().getEntryEntity("fieldmapentry");
            Set<String> comDimSet = new HashSet<>();
            for(DynamicObject fieldMap : assistCols){
                String bdtype = fieldMap.getString("datatype");
                String dimEntityId = fieldMap.getString("entityid");
                // Keys are built with AssistDataType.makeAssistKey from datatype and entityid, and
                // must match the format of the keys in dimArr.
                comDimSet.add(AssistDataType.makeAssistKey(bdtype,dimEntityId));
            }
            // 不能小于取数类型的对账维度
            if(comDimSet.size() < dimSet.size()){
                String tipInfo = ResManager.loadKDString("对账通用设置对账维度的范围不能小于对应取数类型对账维度的范围，请检查", "ReconciliactionCommonFilterFormPlugin_4",
                        "fi-ai-formplugin", new Object[0]);
                e.setCancel(true);
                e.setCancelMessage(tipInfo);
                this.getView().showTipNotification(tipInfo);
                return;
            }
            // 过滤是否存在取数类型的对账维度不包含的维度
            for(String curDim : dimSet){
                if(!comDimSet.contains(curDim)){
                    Map<String,String> amountTypeIdNameCol = (Map<String,String>)this.getView().getFormShowParameter().getCustomParam("amountTypeIdNameCol");
                    String tipName = amountTypeIdNameCol.get(curDim);
                    String tipInfo = String.format(ResManager.loadKDString("您选择的对账维度范围必须包含对应取数类型的对账维度[%s]，请检查", "ReconciliactionCommonFilterFormPlugin_5",
                            "fi-ai-formplugin", new Object[0]),tipName == null ? curDim : tipName);
                    e.setCancel(true);
                    e.setCancelMessage(tipInfo);
                    this.getView().showTipNotification(tipInfo);
                    return;
                }
            }
        }

    }

    /**
     * Re-enabling depends only on the operate key "save", compared case-insensitively.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The new button disabled in afterBindData is enabled again after a save.
        if ("save".equalsIgnoreCase(e.getOperateKey())) {
            this.getView().setEnable(Boolean.TRUE, "bar_new");
        }
    }

    /**
     * Whitespace-only values count as empty: "  " gives true.
     */
    private boolean isNullAndEmpty(Object param){
        return param == null || param.toString().trim().length() == 0;
    }

    /**
     * Exact complement of isNullAndEmpty; a value counts as present only if it has a
     * non-whitespace character.
     */
    private boolean isNotNullAndEmpty(Object param){
        return param != null && param.toString().trim().length() > 0;
    }
}
