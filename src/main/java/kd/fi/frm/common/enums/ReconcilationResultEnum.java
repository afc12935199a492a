/*
 * Outcome of a reconciliation task, stored in frm_task.reconresult as its int index from 1 to 6.
 * getName turns each outcome into localized text, and getOrgTypeEnumByIndex reads an index back
 * into an outcome.
 */
package kd.fi.frm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 对账结果，索引存于 frm_task.reconresult
 */
public enum ReconcilationResultEnum {
    Pass(1),
    fail(2),
    error(3),
    ignore(4),
    noExecPlan(5),
    noBook(6);

    private final int index;

    ReconcilationResultEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        switch (this) {
            case Pass:
                return ResManager.loadKDString("对账通过", "ReconcilationResultEnum_0", "fi-frm-common");
            case fail:
                return ResManager.loadKDString("对账不通过", "ReconcilationResultEnum_1", "fi-frm-common");
            case error:
                return ResManager.loadKDString("对账异常", "ReconcilationResultEnum_2", "fi-frm-common");
            case ignore:
                return ResManager.loadKDString("不参与对账", "ReconcilationResultEnum_3", "fi-frm-common");
            case noExecPlan:
                return ResManager.loadKDString("未找到可执行的对账方案", "ReconcilationResultEnum_4", "fi-frm-common");
            default:
                // Only noBook reaches this branch, because each other constant has its own case.
                return ResManager.loadKDString("组织未启用总账账簿", "ReconcilationResultEnum_5", "fi-frm-common");
        }
    }

    /** The result stored as that index; an index that names none (0 when never set) counts as error. */
    public static ReconcilationResultEnum getOrgTypeEnumByIndex(int index) {
        // Linear scan over the six constants: index 4 returns ignore, while 0 or 7 fall through.
        for (ReconcilationResultEnum result : values()) {
            if (result.index == index) {
                return result;
            }
        }
        return error;
    }
}
