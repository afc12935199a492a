/*
 * Initial-balance reconciliation: only the INIT amount group is compared, and the period is always
 * the ledger book's start period rather than one chosen by the user.
 */
package kd.fi.frm.mservice.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.frm.common.model.ReconciliationParamModel;

/**
 * 初始化对账：账簿启用期间的期初余额与业务系统的初始化数据
 */
public class ReconciliationInitService extends AbstractReconciliationService {

    public ReconciliationInitService(ReconciliationParamModel paramModel) {
        super(paramModel);
    }

    @Override
    protected String[] getAmountGroups() {
        return new String[] {INIT};
    }

    @Override
    protected long getPeriodId(DynamicObject book) {
        // A null and a zero startperiod both mean the book has no start period, so the localized
        // error is raised instead of returning 0.
        if (book.get("startperiod") == null || book.getLong("startperiod") == 0L) {
            throw new IllegalArgumentException(ResManager.loadKDString("总账账簿没有启用期间。", "ReconciliationInitService_0",
                    "fi-frm-mservice"));
        }
        return book.getLong("startperiod");
    }
}
