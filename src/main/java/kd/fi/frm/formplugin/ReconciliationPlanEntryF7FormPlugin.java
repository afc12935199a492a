/*
 * Serves as a pick-list dialog over the detail rows of one reconciliation plan and sends the
 * chosen row back to the form that opened it. Before binding, beforeBindData loads the plan named
 * by the "planId" show parameter and fills the "entryentity" grid in one batch, one row per
 * detail. Each row gets its id, assist type, accounts and amount types. The user picks a row in
 * one of two ways: clicking the account cell, or selecting rows and pressing OK. Either way,
 * setReturnData builds a three-key map and returns it to the parent, and then the view closes.
 */
package kd.fi.frm.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.ReconciliationUtil;

public class ReconciliationPlanEntryF7FormPlugin extends AbstractFormPlugin implements CellClickListener {
    /**
     * 基础分录-ID
     */
    public final static String ENTRYID = "entryid";
    /**
     * 基础分录-对账维度
     */
    public final static String ASSISTTYPE = "assisttype";
    /**
     * 基础分录-会计科目
     */
    private final static String ACCOUNT = "account";
    /**
     * 基础分录-金额类型
     */
    private final static String AMOUNTTYPE = "amounttype";

    public final static String BIZASSIST = "bizassist";

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both dialog buttons are routed to click, and grid cell clicks are routed to cellClick
        // through this plugin's CellClickListener implementation.
        this.addClickListeners("btncancel", "btnok");
        EntryGrid entryentity = this.getControl("entryentity");
        entryentity.addCellClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Any button source ends in close(), so cancel just closes and returns no data.
        if (evt.getSource() instanceof Button) {
            Button btn = (Button) evt.getSource();
            String itemKey = btn.getKey();
            if ("btnok".equals(itemKey)) {
                AbstractGrid grid = this.getView().getControl("entryentity");
                // Only the first selected row is returned. With no selection, OK closes the dialog
                // without returning data.
                int[] rows = grid.getEntryState().getSelectedRows();
                if (rows != null && rows.length > 0) {
                    this.setReturnData(rows[0]);
                }
            } else if ("btncancel".equals(itemKey)) {
            }
            this.getView().close();

        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellclickevent) {

    }

    @Override
    public void cellClick(CellClickEvent evt) {
        // Only a click in the account column picks the row; clicks in other columns are ignored.
        if (evt.getFieldKey().equals(ACCOUNT)) {
            this.setReturnData(evt.getRow());
            this.getView().close();
        }
    }

    /**
     * Builds the map returned to the parent from one grid row: "id" is the entry id, "account" is
     * the account text and "amountType" is the comma list of amount-type ids.
     */
    private void setReturnData(int rowIndex) {
        Object id = this.getModel().getValue(ENTRYID, rowIndex);
        DynamicObjectCollection accts = (DynamicObjectCollection) this.getModel().getValue(ACCOUNT, rowIndex);
        StringBuilder sb = new StringBuilder();

        // Each item of the multi-basedata collection holds the account under "fbasedataid". Every
        // account adds "number,name;", so two accounts give "1001,Cash;1002,Bank;", with a
        // trailing separator.
        for (DynamicObject acct : accts) {
            DynamicObject account = (DynamicObject) acct.get("fbasedataid");
            sb.append(account.getString("number"));
            sb.append(",");
            sb.append(account.getString("name"));
            sb.append(";");
        }

        DynamicObjectCollection amountTypes = (DynamicObjectCollection) this.getModel().getValue(AMOUNTTYPE, rowIndex);
        StringBuilder amountTypeSb = new StringBuilder();
        for (DynamicObject amountType : amountTypes) {
            // Ids are each followed by a comma, so types 3 and 7 give "3,7,", and an empty
            // collection gives "".
            amountTypeSb.append(amountType.getDynamicObject("fbasedataid").getLong("id"));
            amountTypeSb.append(",");
        }

        Map<String, Object> resultMap = new HashMap<>(2);
        String accountStr = sb.toString();
        // A row without accounts sends a localized placeholder text instead of an empty string.
        if (StringUtils.isEmpty(accountStr)) {
            accountStr = ResManager.loadKDString("空", "ReconciliationPlanEntryF7FormPlugin_0", "fi-frm-formplugin");
        }
        resultMap.put("account", accountStr);
        resultMap.put("id", id);
        resultMap.put("amountType", amountTypeSb.toString());
        this.getView().returnDataToParent(resultMap);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 判断是否是数据库中的数据
        Long planId = this.getView().getFormShowParameter().getCustomParam("planId");
        if (planId == null) {
            return;
        }

        BizReconPlanModel planModel = ReconciliationUtil.loadPlanModel(planId);
        List<BizReconPlanDetailModel> details = planModel.getDetail();
        // An empty detail list also returns early, before beginInit, so the model is never put
        // into init mode.
        if (details.size() == 0) {
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created between beginInit and endInit, so the batch is treated as initial
        // loading of the model.
        model.beginInit();

        // The setter collects values by field and row index. rowIndex starts at 0, so grid row n
        // holds the n-th detail in list order.
        TableValueSetter vs = new TableValueSetter();
        int rowIndex = 0;

        // The item types of both multi-basedata fields are looked up once here and reused to
        // create one collection item per id inside the loop.
        MulBasedataProp accountProp = (MulBasedataProp) model.getEntryEntity("entryentity").getDynamicObjectType().getProperty(ACCOUNT);
        DynamicObjectType accountPropertyType = accountProp.getDynamicCollectionItemPropertyType();

        MulBasedataProp amountTypeProp = (MulBasedataProp) model.getEntryEntity("entryentity").getDynamicObjectType().getProperty(AMOUNTTYPE);
        DynamicObjectType amountTypePropertyType = amountTypeProp.getDynamicCollectionItemPropertyType();

        for (BizReconPlanDetailModel detailModel : details) {
            vs.set(ENTRYID, detailModel.getId(), rowIndex);
            vs.set(ASSISTTYPE, detailModel.getAssistType().getValue(), rowIndex);
            DynamicObjectCollection accountCol = new DynamicObjectCollection();
            Set<Long> accountIds = detailModel.getAccountIds();
            // A null or empty account set gives the row an empty collection rather than no value.
            if (accountIds != null && accountIds.size() > 0) {
                for (Long acctId : accountIds) {
                    DynamicObject instance = (DynamicObject) accountPropertyType.createInstance();
                    // Only the id reference is set on each item; no account object is loaded here.
                    instance.set("fbasedataid_id", acctId);
                    accountCol.add(instance);
                }
            }
            vs.set(ACCOUNT, accountCol, rowIndex);

            DynamicObjectCollection amountTypeCol = new DynamicObjectCollection();
            List<Long> amountTypeList = detailModel.getAmountTypeList();
            if (amountTypeList != null && amountTypeList.size() > 0) {
                for (Long amountType : amountTypeList) {
                    DynamicObject instance = (DynamicObject) amountTypePropertyType.createInstance();
                    instance.set("fbasedataid_id", amountType);
                    amountTypeCol.add(instance);
                }
            }
            vs.set(AMOUNTTYPE, amountTypeCol, rowIndex);

            rowIndex++;

        }

        // All rows collected above are added in a single call once the loop ends.
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
    }
}
