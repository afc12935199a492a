/*
 * Edits an amount-type record that belongs to a business app ("bizapp") and holds an entry of type
 * numbers. A new record takes its bizapp from the caller's custom parameter, and closing hands the
 * record id back to the parent. Before a Save it rejects type numbers that repeat within the entry
 * or that another saved record of the same app already uses. Before a DeleteEntry it blocks
 * removing a row that a data rule refers to.
 */
package kd.fi.frm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description：金额类型表单插件，
 */
public class AmountTypeFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
        // A null pkId means the form was opened for a new record, so an existing record's bizapp
        // is never overwritten.
        if (param.getPkId() == null) {
            this.getModel().setValue("bizapp", param.getCustomParam("bizapp"));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The parent receives the id even when the form closes without saving.
        getView().setReturnData(getModel().getValue("id"));
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (e.getSource() instanceof Save) {
            List<QFilter> filters = new ArrayList<QFilter>();
            // 保存前判断取数类型编码是否存在
            Object bizApp = this.getModel().getValue("bizapp");
            String name = "";
            // Without a bizapp no app filter is added, the query spans all apps, and the message
            // shows an empty name.
            if (bizApp != null) {
                DynamicObject dyBizApp = (DynamicObject) bizApp;
                String number = dyBizApp.getString("number");
                name = dyBizApp.getString("name");
                filters.add(new QFilter("bizapp.number", QCP.equals, number));
            }
            DynamicObjectCollection dyEntries = this.getModel().getEntryEntity("entryentity");
            if (dyEntries != null) {
                List<String> typeNumbers = new ArrayList<String>();
                String typeNumber = "";
                for (DynamicObject dyItem : dyEntries) {
                    typeNumber = dyItem.getString("typenumber");
                    // Example: for rows A01, B02, A01 the third row cancels the save and reports
                    // A01.
                    if (typeNumbers.contains(typeNumber)) {
                        String msg = String.format(
                            ResManager.loadKDString("业务系统[%1$s]已存在编码为[%2$s]的取数类型，请检查", "AmountTypeFormPlugin_2",
                                "fi-ai-formplugin"),
                            name, typeNumber);
                        e.setCancel(true);
                        e.setCancelMessage(msg);
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                    typeNumbers.add(dyItem.getString("typenumber"));
                }
                // Matches any other record that contains at least one of this entry's type
                // numbers.
                filters.add(new QFilter("entryentity.typenumber", QCP.in, typeNumbers));
            }
            Object idPk = this.getModel().getValue("id");
            // Excludes the record being saved, so re-saving it never collides with its own rows.
            if (idPk != null) {
                filters.add(new QFilter("id", "!=", idPk));
            }

            DynamicObject[] dyAmountArr = BusinessDataServiceHelper.load("frm_amount_type",
                "bizapp.name,entryentity.typenumber", filters.toArray(new QFilter[filters.size()]));
            if (dyAmountArr != null && dyAmountArr.length > 0) {
                // Only the first match is reported, even when several records conflict.
                String appName = dyAmountArr[0].getString("bizapp.name");
                String typeNumber = dyAmountArr[0].getString("entryentity.typenumber");
                String msg =
                    String.format(ResManager.loadKDString("业务系统[%1$s]已存在编码为[%2$s]的取数类型，请检查", "AmountTypeFormPlugin_3",
                        "fi-ai-formplugin"), appName, typeNumber);
                e.setCancel(true);
                e.setCancelMessage(msg);
                this.getView().showErrorNotification(msg);
            }

        } else if (e.getSource() instanceof DeleteEntry) {
            // Only the current row of the entry is checked, so the reference test applies to that
            // one row.
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject dyAmountType = getModel().getEntryRowEntity("entryentity", rowIndex);
            if (dyAmountType != null) {
                QFilter[] filters = new QFilter[] {new QFilter("entryentity.amttype", QCP.equals, dyAmountType.getPkValue())};
                if (QueryServiceHelper.exists("frm_recdatarule", filters)) {
                    // The message shows the value at property index 4 of the row.
                    String msg = String.format(ResManager.loadKDString("编码[%s]取数类型存在引用，不允许删除。", "AmountTypeFormPlugin_1", "fi-ai-formplugin"), dyAmountType.getString(4));
                    e.setCancel(true);
                    e.setCancelMessage(msg);
                    this.getView().showErrorNotification(msg);
                    return;
                }
            }
        }

    }
}
