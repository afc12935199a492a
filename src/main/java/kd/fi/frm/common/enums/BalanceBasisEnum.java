package kd.fi.frm.common.enums;

/**
 * 余额依据（balancebasis/balancebasis1 的下拉值）
 */
public enum BalanceBasisEnum {
    // ALL "1": every amount column decides the result; CLOSE "2": only the closing balance does
    ALL("1"),
    CLOSE("2");

    private final String value;

    BalanceBasisEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The constant with that value, or null. */
    public static BalanceBasisEnum getEnum(String value) {
        for (BalanceBasisEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
