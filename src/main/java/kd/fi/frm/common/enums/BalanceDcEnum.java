package kd.fi.frm.common.enums;

/**
 * 账面方向（balancedc1/balancedc2/balancedc3 的下拉值）
 */
public enum BalanceDcEnum {
    // DEBIT "1" and CREDIT "-1" as bd_accountview.dc; EMPTY "0" means no direction is kept
    DEBIT("1"),
    CREDIT("-1"),
    EMPTY("0");

    private final String value;

    BalanceDcEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The constant with that value, or null. */
    public static BalanceDcEnum getEnum(String value) {
        for (BalanceDcEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
