/*
 * List plugin for a rule selector over frm_recdatarule that excludes rows whose bak flag is true
 * and fills the assist column through RecDataRuleListDataProvider. The return button sends the
 * first selected row's key back to the caller. The new label opens the rule bill in the parent
 * view and then closes this list, and on the selector form so does a row hyperlink. A closed
 * callback on the opened bill refreshes the list and clears its selection.
 */
package kd.fi.frm.formplugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.util.ReconciliactionConfigUtil;

/**
 * @Description 对账规则F7查询列表
 */
public class RecDataRuleListPlugin extends AbstractListPlugin {
    private static final String BTN_RETURN_DATA = "btnreturndata";
    private static final String BTN_CLOSE = "btnclose";
    private static final String CLICK_NEW = "clicknew";
    private final static String FRM_REC_DATA_RULE_F7 = "frm_recdatarule_f7";
    public static final String DATA_RULE_F7_FLAG = "dataRuleF7Flag";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Setting the provider here makes every page load add the reconassist column.
        args.setListDataProvider(new RecDataRuleListDataProvider());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two button keys are registered for both click and item click, since itemClick
        // handles them as toolbar items while click reacts only to the new label.
        this.addClickListeners(BTN_CLOSE, BTN_RETURN_DATA, CLICK_NEW);
        this.addItemClickListeners(BTN_CLOSE, BTN_RETURN_DATA);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Rows with bak set to true are excluded from every query of this list.
        e.getQFilters().add(new QFilter("bak", "=", false));
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        switch (key) {
            case BTN_RETURN_DATA:
                this.returnData();
                break;
            case BTN_CLOSE:
                this.getView().close();
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Label) {
            Label label = (Label) evt.getSource();
            if (CLICK_NEW.equals(label.getKey())) {
                showCreateView();
            }
        }
    }

    private void showCreateView() {
        // New rules open in ADDNEW status with preset false.
        BillShowParameter billShowParameter = ReconciliactionConfigUtil.buildBillShowParameter(getView(), Boolean.FALSE, OperationStatus.ADDNEW, "addnew");
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "reconciliactionconfig"));
        this.getView().getParentView().showForm(billShowParameter);
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        this.refreshData();
    }

    private void showEditView(long id) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject rule = QueryServiceHelper.queryOne("frm_recdatarule", "bizapp.id,bizapp.name,createorg.id,preset", new QFilter[]{idFilter});
        boolean preset = false;
        String operate = null;
        OperationStatus operationStatus = null;
        // Only the creating org may edit: when the caller's useorg custom param equals the rule's
        // creator org id as a string, the bill opens in EDIT, else in VIEW. If the rule is not
        // found, status and operation stay null and preset stays false when the parameter is
        // built.
        if (rule != null) {
            Object useOrg = formShowParameter.getCustomParam("useorg");
            String ruleCreateOrgId = rule.getString("createorg.id");
            if (ruleCreateOrgId.equals(useOrg)) {
                operationStatus = OperationStatus.EDIT;
                operate = "edit";
            } else {
                operationStatus = OperationStatus.VIEW;
                operate = "view";
            }
            preset = rule.getBoolean("preset");
        }
        BillShowParameter billShowParameter = ReconciliactionConfigUtil.buildBillShowParameter(getView(), preset, operationStatus, operate);
        billShowParameter.setCustomParam("pkId", id);
        billShowParameter.setPkId(id);
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "reconciliactionconfig"));
        // The bill is shown in the parent view with this plugin as close callback, and the
        // selector closes right after.
        this.getView().getParentView().showForm(billShowParameter);
        this.getView().close();
    }

    private void returnData() {
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection collection = listView.getSelectedRows();
        // An empty selection stops with a business exception; with several rows selected, only the
        // first one's primary key is returned.
        if (collection.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择取数规则", "RecDataRuleListPlugin_0", "fi-frm-formplugin", new Object[0]));
        } else {
            this.getView().returnDataToParent(collection.get(0).getPrimaryKeyValue());
            this.getView().close();
        }
    }

    private void refreshData() {
        IListView listView = (IListView)this.getView();
        BillList list = this.getControl("billlistap");
        listView.refresh();
        list.clearSelection();
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        HyperLinkClickEvent hyperLinkClickEvent = e.getHyperLinkClickEvent();
        BillList list = (BillList)hyperLinkClickEvent.getSource();
        IListView view = (IListView)list.getView();
        String formId = view.getFormShowParameter().getFormId();
        // Only on the selector form is the default hyperlink action cancelled and the focused
        // row's key used to open the bill for editing or viewing; on other forms the default
        // handling proceeds.
        if (FRM_REC_DATA_RULE_F7.equals(formId)) {
            e.setCancel(true);
            long pkid = (long)((IListView)this.getView()).getFocusRowPkId();
            this.showEditView(pkid);
        }
    }
}
