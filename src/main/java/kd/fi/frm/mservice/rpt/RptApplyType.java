/*
 * Enumerates the apply types of an adapted report. Each constant carries a stored code and two
 * flags that decide whether it is offered for a general ledger app, a business app, or both.
 * getItems filters the constants by those flags in declaration order, and getDisplayName resolves
 * a localized label.
 */
package kd.fi.frm.mservice.rpt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 适配报告的适用类型：总账对账与业务系统对账各有其可选类型
 */
public enum RptApplyType {
    BALANCE("1", true, true),
    DETAIL("2", true, true),
    VOUCHER("3", true, false),
    BILL("4", false, true);

    private final String val;
    private final boolean forGl;
    private final boolean forBizApp;

    RptApplyType(String val, boolean forGl, boolean forBizApp) {
        this.val = val;
        this.forGl = forGl;
        this.forBizApp = forBizApp;
    }

    /** The types that apply to a general ledger app (isGl) or to a business app. */
    public static List<RptApplyType> getItems(boolean isGl) {
        List<RptApplyType> items = new ArrayList<>(values().length);
        for (RptApplyType type : values()) {
            // For isGl true this yields BALANCE, DETAIL, VOUCHER; for false it yields BALANCE,
            // DETAIL, BILL.
            if (isGl ? type.forGl : type.forBizApp) {
                items.add(type);
            }
        }
        return items;
    }

    public String getVal() {
        return val;
    }

    public String getDisplayName() {
        switch (this) {
            case BALANCE:
                return ResManager.loadKDString("余额对账", "RptApplyType_0", "fi-frm-mservice");
            case DETAIL:
                return ResManager.loadKDString("明细对账", "RptApplyType_1", "fi-frm-mservice");
            case VOUCHER:
                return ResManager.loadKDString("凭证取数", "RptApplyType_2", "fi-frm-mservice");
            // Of the four constants, only BILL reaches this default branch.
            default:
                return ResManager.loadKDString("业务单据取数", "RptApplyType_3", "fi-frm-mservice");
        }
    }
}
