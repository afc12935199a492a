/*
 * Form plugin for a report-reconciliation app record. It keeps the code field, the name field and
 * the linked business app in step with the chosen business app, the origin system and the
 * general-ledger flag. The isgl flag is seeded from the parent page cache when a record is
 * created. Changes to isgl rebuild the apply-type combo items and reset the code field. When isgl
 * is false, the business-app picker hides the "gl" app. Whether the code field is editable depends
 * on origin system id 100000 together with isgl. Deleting preset plugin entry rows is blocked.
 */
package kd.fi.frm.formplugin.reportcfg;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.mservice.rpt.RptApplyType;

/**
 * 适配报告  应用新增打开后表单底层处理
 */
public class RptReconAppEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit bizAppEdit = this.getControl("bizapp");
        // The business-app F7 picker gets its filter just before it opens, so it always reflects
        // the current isgl value.
        bizAppEdit.addBeforeF7SelectListener(this::bizAppF7Filter);
    }

    private void bizAppF7Filter(BeforeF7SelectEvent evt) {
        boolean isGl = (boolean) this.getModel().getValue("isgl");
        // Outside general-ledger mode the app whose number is "gl" is excluded from the list; in
        // GL mode the list is not narrowed.
        if(!isGl){
            List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            filters.add(new QFilter("number", "!=","gl"));
        }
    }

    /**
     * 创建新对象后事件
     *
     * @param e creation event
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //是否是总账来的获取
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        boolean isgl = false;
        if (parentView != null) {
            String isglStr = parentView.getPageCache().get("isgl");
            // A missing entry or any text other than "true" (case ignored) leaves isgl false.
            isgl = Boolean.parseBoolean(isglStr);
        }
        this.getModel().setValue("isgl", isgl);
        // A non-GL record copies appid into bizapp, which fires propertyChanged and fills number,
        // name and appid from the app. A GL record instead gets its code set by
        // setAndLockGlNumber.
        if (!isgl) {
            String appid = (String) this.getModel().getValue("appid");
            this.getModel().setValue("bizapp", appid);
        } else {
            setAndLockGlNumber(isgl);
        }
    }


    /**
     * 绑定数据前事件
     *
     * @param e binding data event
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 获取业务组件标识
        boolean isgl = (boolean) this.getModel().getValue("isgl");
        String appid = (String) this.getModel().getValue("appid");
        // The bizapp restore from appid sits inside beginInit/endInit, and the data-changed flag
        // is then reset, so the restore counts as initialization rather than a user edit.
        this.getModel().beginInit();
        this.getModel().setValue("bizapp", appid);
        this.getModel().endInit();
        this.getModel().setDataChanged(false);
        //按对账方式构建适用类型下拉项
        buildApplyTypeItems(isgl);
    }

    /**
     * 界面属性变更事件
     *
     * @param e change event
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 触发属性名
        String key = e.getProperty().getName();
        // 触发属性的最新值
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read, so the new value is taken from one row.
        Object newValue = changeSet[0].getNewValue();
        if ("bizapp".equals(key)) {
            if (newValue == null) {
                this.getModel().setValue("number", null);
                this.getModel().setValue("name", null);
                this.getModel().setValue("appid", null);
            } else {
                DynamicObject originsys = (DynamicObject) this.getModel().getValue("originsys");
                String prefix = "";
                if (originsys != null) {
                    // The prefix is the origin system's number plus an underscore. For example,
                    // origin number "S1" and app number "ap" give the code "S1_ap".
                    prefix = originsys.getString("number") + "_";
                }
                DynamicObject bizApp = (DynamicObject) newValue;
                this.getModel().setValue("number", bizApp.getString("number"));
                this.getModel().setValue("name", bizApp.getString("name"));
                this.getModel().setValue("appid", bizApp.getString("id"));
                //来源系统为100000时编号不加前缀并锁定
                Object originSys =  this.getModel().getValue("originsys");
                Object originSysPkObj = originSys == null ? null : ((DynamicObject) originSys).getPkValue();
                long originSysId = originSysPkObj == null ? 0L : Long.parseLong(String.valueOf(originSysPkObj));
                // When the origin-system primary key is 100000, the code is the bare app number
                // and locked. Any other origin, or none (id 0), gives the prefixed number and
                // leaves it editable.
                if(100000 ==originSysId){
                    this.getModel().setValue("number", bizApp.getString("number"));

                    updateNumber(bizApp.getString("number"), Boolean.FALSE);
                }else {
                    updateNumber(prefix+bizApp.getString("number"), Boolean.TRUE);
                }

            }
        } else if ("isgl".equals(key)) {
            boolean isGlFlag = (boolean) newValue;
            //切换对账方式时，过滤类型变更
            buildApplyTypeItems(isGlFlag);
            // Switching isgl first swaps the apply-type items and then recomputes the code and its
            // lock.
            setAndLockGlNumber(isGlFlag);
        } else if("originsys".equals(key)){
            setAndLockGlNumberByOriginSys();
        }
    }

    /**
     * 工具条按钮前事件
     *
     * @param args 按钮前事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        if ("deleteentry".equals(keyName)) {
            // 预置的插件分录行不允许删除
            EntryGrid grid = this.getView().getControl("pluginentry");
            // Deletion is refused if any selected row is preset. Throwing KDBizException stops the
            // whole delete, including non-preset rows.
            int[] selectRows = grid.getSelectRows();
            for (int rowIndex : selectRows) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("pluginentry", rowIndex);
                boolean pluginpreset = rowEntity.getBoolean("pluginpreset");
                if (pluginpreset){
                    throw new KDBizException(ResManager.loadKDString("系统预置数据不允许删除。","RptReconAppEditPlugin_1",
                            "fi-frm-formplugin"));
                }
            }
        }
    }

    /**
     * 设置，锁定并更新number
     */
    private void setAndLockGlNumberByOriginSys() {
        // No origin system means no code, left editable.
        Object originSys =  this.getModel().getValue("originsys");
        if(originSys == null){
            updateNumber(null,Boolean.TRUE);
            return;
        }
        Object originSysPkObj = ((DynamicObject) originSys).getPkValue();

        long originSysId = Long.parseLong(String.valueOf(originSysPkObj));
        boolean isGlFlag =  (boolean)  this.getModel().getValue("isgl");
        // With origin 100000 and GL mode, the code is fixed to "gl" and locked.
        if(100000 ==originSysId && isGlFlag){
            updateNumber("gl",Boolean.FALSE);
        }else if(isGlFlag){
            String oldNumber = (String) this.getModel().getValue("number");
            updateNumber(oldNumber,Boolean.TRUE);
        }else if(100000 ==originSysId){
            Object bizApp = this.getModel().getValue("bizapp");
            if(bizApp != null){
                Object number = ((DynamicObject) bizApp).get("number");
                updateNumber(String.valueOf(number),Boolean.FALSE);
            }
        }else {
            updateNumber(null,Boolean.TRUE);
        }
    }


    /**
     * 更新number属性
     */
    private void updateNumber(String value, boolean enable) {
        // Sets the code and whether the user may edit it in the same step, so every branch above
        // keeps the value and the lock consistent.
        this.getModel().setValue("number",value);
        this.getView().setEnable(enable,"number");//编码是否可编辑
    }

    /**
     * 下拉过滤选项、适配总账问题
     */
    private void buildApplyTypeItems(boolean isgl) {
        ComboEdit applyTypeEdit = this.getControl("applytype");
        List<ComboItem> items = new ArrayList<>(4);
        for (RptApplyType item : RptApplyType.getItems(isgl)) {
            items.add(new ComboItem(new LocaleString(item.getDisplayName()), item.getVal()));
        }
        // The combo's items are replaced, not appended to, so rebuilding after an isgl switch
        // drops the previous mode's options.
        applyTypeEdit.setComboItems(items);
    }

    /**
     * 设置，锁定并更新number
     */
    private void setAndLockGlNumber(boolean isGlFlag) {

        // Same rules as setAndLockGlNumberByOriginSys, with the GL flag passed in rather than read
        // from the model. The difference: GL mode with an origin other than 100000 falls through
        // to clearing the code, instead of keeping it.
        Object originSys =  this.getModel().getValue("originsys");
        if(originSys == null){
            updateNumber(null,Boolean.TRUE);
            return;
        }
        Object originSysPkObj = ((DynamicObject) originSys).getPkValue();
        long originSysId = Long.parseLong(String.valueOf(originSysPkObj));
        if(100000 ==originSysId && isGlFlag){
            updateNumber("gl",Boolean.FALSE);
        }else if(100000 ==originSysId){
            Object bizApp = this.getModel().getValue("bizapp");
            if(bizApp != null){
                Object number = ((DynamicObject) bizApp).get("number");
                updateNumber(String.valueOf(number),Boolean.FALSE);
            }
        }else {
            // Any origin other than 100000 clears the code and leaves it editable.
            updateNumber(null,Boolean.TRUE);
        }
    }
}
