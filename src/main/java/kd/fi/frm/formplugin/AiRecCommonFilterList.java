/*
 * Backs a selectable list of common-filter records, including a variant where the form id
 * "frm_rec_common_filterf7" decides the link behaviour. Toolbar items return the selected rows to
 * the parent or reload the list, while the "clicknew" and "clickdelete" labels open the editor or
 * delete the selection. The editor opens as a modal bill form of AI_REC_COMMON_FILTER, carrying
 * four custom parameters copied from this list's own show parameter. Its close callback lands in
 * closedCallBack, which reloads the list, so every edit is reflected as soon as the modal closes.
 */
package kd.fi.frm.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AiRecCommonFilterList extends AbstractListPlugin {

    private final static String BTNRETURNDATA = "btnreturndata";
    private final static String BTNDEL = "btndel";
    private final static String BTNREFRESH = "btnrefresh";
    /**
     * Serves both as the form id of the edit form and as the entity the delete operation runs
     * against.
     */
    private final static String AI_REC_COMMON_FILTER = "frm_rec_common_filter";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two label keys are registered here so that their clicks reach click() below.
        this.addClickListeners(new String[]{BTNRETURNDATA, BTNDEL, BTNREFRESH, "clicknew", "clickdelete"});
    }


    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String itemKey = e.getItemKey();
        // Only the return and refresh items are dispatched here; any other key is left to the base
        // class.
        switch (itemKey) {
            case BTNRETURNDATA:
                this.returnData();
                break;
            case BTNREFRESH:
                this.refreshData();
                break;
            default:
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only Label sources are dispatched, so clicks from other registered controls do nothing
        // beyond super.click.
        if (evt.getSource() instanceof Label) {
            Label label = (Label) evt.getSource();
            String labelKey = label.getKey();
            switch (labelKey) {
                case "clicknew":
                    this.showEditView(0L);
                    break;
                case "clickdelete":
                    this.delData();
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Runs after any modal opened with this plugin as callback target closes, whether the user
        // saved or cancelled, and the action id is not checked.
        this.refreshData();
    }

    /**
     * An id of 0 means a new record: no pkId is set and the "id" custom parameter becomes "0". Any
     * other id opens that record, e.g. id 123 gives pkId 123 and "id" = "123".
     */
    private void showEditView(long id) {
        IFormView view = this.getView();
        Object amountTypeIdNameCol = view.getFormShowParameter().getCustomParam("amountTypeIdNameCol");
        Object amountTypeDims = view.getFormShowParameter().getCustomParam("amountTypeDims");
        Object amtTypePk = view.getFormShowParameter().getCustomParam("amtTypePk");
        Object dataType = view.getFormShowParameter().getCustomParam("datatype");
        BillShowParameter parameter = new BillShowParameter();
        HashMap<String, Object> dataMap = new HashMap<>();
        if (id != 0L) {
            parameter.setPkId(id);
        }
        dataMap.put("id", String.valueOf(id));
        // Custom params are replaced with dataMap before the single-value setCustomParam calls, so
        // the forwarded values are added on top of "id".
        parameter.setCustomParams(dataMap);
        parameter.setFormId(AI_REC_COMMON_FILTER);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("amountTypeIdNameCol", amountTypeIdNameCol);
        parameter.setCustomParam("amountTypeDims", amountTypeDims);
        parameter.setCustomParam("amtTypePk", amtTypePk);
        parameter.setCustomParam("datatype", dataType);
        // The "closeform" callback routes back to closedCallBack, which refreshes this list.
        parameter.setCloseCallBack(new CloseCallBack(this, "closeform"));
        this.getView().showForm(parameter);
    }


    /**
     * Throws when nothing is selected; otherwise it deletes every selected primary key in one
     * operation and, on success, clears the selection, notifies and reloads.
     */
    private void delData() {
        IListView view = (IListView) this.getView();
        BillList billlistap = getControl("billlistap");
        ListSelectedRowCollection collection = view.getSelectedRows();
        if (collection.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择要删除的数据", "AiRecCommonFilterList_0", "fi-ai-formplugin"));
        } else {
            Set<Object> removeIds = new HashSet<>();
            Iterator<ListSelectedRow> collectionIt = collection.iterator();
            while (collectionIt.hasNext()) {
                ListSelectedRow viewRow = collectionIt.next();
                // The cast expects Long primary keys, and the Set drops any duplicate ids before
                // the delete call.
                Long viewId = (Long) viewRow.getPrimaryKeyValue();
                removeIds.add(viewId);
            }
            OperationResult result = OperationServiceHelper.executeOperate("delete", AI_REC_COMMON_FILTER, removeIds.toArray(), null);
            if (result.isSuccess()) {
                ((IListView) this.getView()).clearSelection();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "AiRecCommonFilterList_1", "fi-ai-formplugin"));
                view.refresh();
                billlistap.clearSelection();
            } else {
                // Any unsuccessful result is reported as the rule being in use, whatever the
                // actual cause.
                throw new KDBizException(ResManager.loadKDString("规则已被使用无法删除。", "AiRecCommonFilterList_2", "fi-ai-formplugin"));
            }
        }
    }

    private void returnData() {
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection collection = new ListSelectedRowCollection();
        // An empty list returns an empty collection; otherwise the current selection, which may
        // itself be empty, is returned.
        if (!view.getCurrentListAllRowCollection().isEmpty()) {
            collection = view.getSelectedRows();
        }
        this.getView().returnDataToParent(collection);
        this.getView().close();
    }

    private void refreshData() {
        IListView view = (IListView) this.getView();
        BillList billlistap = getControl("billlistap");
        // The selection is cleared after the reload so that no row stays selected from before.
        view.refresh();
        billlistap.clearSelection();
    }


    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        HyperLinkClickEvent hyperLinkClickEvent = e.getHyperLinkClickEvent();
        BillList billList = (BillList) hyperLinkClickEvent.getSource();
        IListView view = (IListView) billList.getView();
        String formId = view.getFormShowParameter().getFormId();
        // Only in the F7 variant is the default hyperlink handling cancelled; the focused row then
        // opens in the modal editor.
        if ("frm_rec_common_filterf7".equals(formId)) {
            e.setCancel(true);
            long pkid = (long) ((IListView) this.getView()).getFocusRowPkId();
            this.showEditView(pkid);


        }

    }
}
