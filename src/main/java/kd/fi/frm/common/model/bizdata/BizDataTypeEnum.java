/*
 * Lists the value types a data rule row can read. Each constant keeps the int of its matching
 * datatype option and gives a localized display name.
 */
package kd.fi.frm.common.model.bizdata;

import kd.bos.dataentity.resource.ResManager;

/**
 * 取数规则的取值类型，值同取数规则分录 datatype 下拉项
 */
public enum BizDataTypeEnum {
    Init(0),
    BeginBalance(1),
    Debit(2),
    Credit(3),
    EndBalance(4);

    /**
     * The number stored for the option, from 0 for Init through 4 for EndBalance.
     */
    private final int value;

    BizDataTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case Init:
                return ResManager.loadKDString("初始化", "BizDataTypeEnum_0", "fi-frm-common");
            case BeginBalance:
                return ResManager.loadKDString("期初余额", "BizDataTypeEnum_1", "fi-frm-common");
            case Debit:
                return ResManager.loadKDString("借方发生额", "BizDataTypeEnum_2", "fi-frm-common");
            case Credit:
                return ResManager.loadKDString("贷方发生额", "BizDataTypeEnum_3", "fi-frm-common");
            // Any constant without a case of its own, which here is only EndBalance, gets the end
            // balance name.
            default:
                return ResManager.loadKDString("期末余额", "BizDataTypeEnum_4", "fi-frm-common");
        }
    }
}
