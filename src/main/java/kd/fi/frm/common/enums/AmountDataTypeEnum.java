/*
 * Direction of an amount as a signed int, with a localized display name for each of the two
 * directions.
 */
package kd.fi.frm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 金额方向：借方 1，贷方 -1（同科目方向 bd_accountview.dc）
 */
public enum AmountDataTypeEnum {
    DEBIT(1),
    CREDIT(-1);

    private final int value;

    AmountDataTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getDisplayName() {
        return this == DEBIT ? ResManager.loadKDString("借方", "AmountDataTypeEnum_0", "fi-frm-common")
                : ResManager.loadKDString("贷方", "AmountDataTypeEnum_1", "fi-frm-common");
    }

    /** The name of a direction code; empty for an unknown code. */
    public static String getName(Integer value) {
        for (AmountDataTypeEnum type : values()) {
            // A null code never matches, so it yields "" like an unknown code. Example:
            // getName(-1) returns CREDIT's localized name, and getName(0) returns "".
            if (value != null && type.value == value) {
                return type.getDisplayName();
            }
        }
        return "";
    }
}
