/*
 * Defines the two reconciliation run kinds by int value; the parameter model defaults to NotDetail
 * and also uses it when given null.
 */
package kd.fi.frm.common.enums;

/**
 * 对账数据类型：汇总对账或明细对账
 */
public enum DataTypeEnum {
    NotDetail(0),
    Detail(1);

    private final int value;

    DataTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
