/*
 * One business-data row built by BizDataService.queryDetail. Every field is final and set once, in
 * the constructor.
 */
package kd.fi.frm.mservice.bizdata;

import java.math.BigDecimal;
import java.util.List;

/**
 * 一行业务数据：维度值（顺序同 BizDataParam.getAssistKeys）、币别、金额与单据 id
 */
public class BizDataRow {
    /**
     * One entry per assist key. The entry is null where the data source maps no field to that key.
     */
    private final List<Object> assistValues;
    private final Long currencyId;
    private final BigDecimal amount;
    /**
     * Typed Object because it holds whatever the query returned for the bill id column.
     */
    private final Object billId;

    public BizDataRow(List<Object> assistValues, Long currencyId, BigDecimal amount, Object billId) {
        this.assistValues = assistValues;
        this.currencyId = currencyId;
        this.amount = amount;
        this.billId = billId;
    }

    public List<Object> getAssistValues() {
        return assistValues;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /** The bill of the row. */
    public Object getBillId() {
        return billId;
    }

    @Override
    public String toString() {
        return assistValues + " " + currencyId + " " + amount + (billId == null ? "" : " bill " + billId);
    }
}
