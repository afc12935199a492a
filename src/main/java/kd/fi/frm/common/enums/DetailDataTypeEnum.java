/*
 * Gives each difference detail row a string code from "1" to "3", which getValue returns.
 */
package kd.fi.frm.common.enums;

/**
 * 差异明细行的类型：单据与凭证金额不等、有单据无凭证、有凭证无单据
 */
public enum DetailDataTypeEnum {
    NOT_EQUAL("1"),
    HAND_BILL("2"),
    HAND_VCH("3");

    private final String value;

    DetailDataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
