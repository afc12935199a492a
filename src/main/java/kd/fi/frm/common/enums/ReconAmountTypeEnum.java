package kd.fi.frm.common.enums;

/**
 * 对账金额类型（reconamounttype 的下拉值）
 */
public enum ReconAmountTypeEnum {
    // DEBIT 1, CREDIT 2, DEBIT_CREDIT 3, DEBIT_CREDIT_CLOSE 4 (opening, debit, credit and closing balance)
    DEBIT(1),
    CREDIT(2),
    DEBIT_CREDIT(3),
    DEBIT_CREDIT_CLOSE(4);

    private final int value;

    ReconAmountTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant with that value, or null. */
    public static ReconAmountTypeEnum getEnum(int value) {
        for (ReconAmountTypeEnum type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
