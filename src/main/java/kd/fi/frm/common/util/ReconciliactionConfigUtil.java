/*
 * Prepares the show parameter that opens the data rule bill in a new main tab. It marks the bill
 * as opened from the rule F7 and passes on the caller's app, org and amount type parameters.
 */
package kd.fi.frm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 取数规则界面
 */
public class ReconciliactionConfigUtil {
    private static final String[] FORWARDED_PARAMS = {"bizAppId", "bizAppName", "useorg", "amountTypeIdNameCol",
        "amountTypeDims"};

    /**
     * Opens the data rule bill from the rule F7 or from the rule itself; the caller's app, org and
     * amount type context goes along.
     */
    public static BillShowParameter buildBillShowParameter(IFormView view, Boolean preset, OperationStatus status,
                                                           String operate) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("frm_recdatarule");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A null status opens the bill for a new record.
        parameter.setStatus(status == null ? OperationStatus.ADDNEW : status);
        parameter.setCustomParam("dataRuleF7Flag", Boolean.TRUE);
        parameter.setCustomParam("preset", preset);
        parameter.setCustomParam("operate", operate);
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        // Each forwarded key is set even when the caller lacks it, in which case the opened bill
        // receives null for that parameter.
        for (String key : FORWARDED_PARAMS) {
            parameter.setCustomParam(key, params.get(key));
        }
        return parameter;
    }
}
