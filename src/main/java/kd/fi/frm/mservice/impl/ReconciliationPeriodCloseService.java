/*
 * Period-end reconciliation: the opening, debit, credit and closing amount groups are compared for
 * the period taken from the parameter model, so the book argument plays no part in choosing it.
 */
package kd.fi.frm.mservice.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.frm.common.model.ReconciliationParamModel;

/**
 * 期末对账：所选期间的期初、借方、贷方与期末
 */
public class ReconciliationPeriodCloseService extends AbstractReconciliationService {

    public ReconciliationPeriodCloseService(ReconciliationParamModel paramModel) {
        super(paramModel);
    }

    @Override
    protected String[] getAmountGroups() {
        return new String[] {OPENING, DEBIT, CREDIT, CLOSING};
    }

    @Override
    protected long getPeriodId(DynamicObject book) {
        Long periodId = paramModel.getPeriodId();
        // Null and 0 both count as no period, and either raises the localized error instead of
        // being returned.
        if (periodId == null || periodId == 0L) {
            throw new IllegalArgumentException(ResManager.loadKDString("期末对账需要会计期间。", "ReconciliationPeriodCloseService_0",
                    "fi-frm-mservice"));
        }
        return periodId;
    }
}
