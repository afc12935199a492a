package kd.fi.frm.common.enums;

/**
 * 差异明细的查看方式：点击对账结果（借贷两方）、借方差异或贷方差异
 */
public enum DetailTypeEnum {
    STATUS(0),
    DEBIT_DIFF(1),
    CREDIT_DIFF(2);

    private final int value;

    DetailTypeEnum(int value) {
        this.value = value;
    }

    /** The value of the detail page's difftype combo. */
    public int getValue() {
        return value;
    }

    /** The debit side takes part: a click on the result or on the debit difference. */
    public boolean hasDebit() {
        return this != CREDIT_DIFF;
    }

    /** The credit side takes part: a click on the result or on the credit difference. */
    public boolean hasCredit() {
        return this != DEBIT_DIFF;
    }
}
