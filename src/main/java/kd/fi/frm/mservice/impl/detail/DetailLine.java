package kd.fi.frm.mservice.impl.detail;

import java.math.BigDecimal;
import java.util.List;

/**
 * 明细对账的一行：一张单据（按取数规则取出的金额）或一条凭证分录（借方或贷方）
 */
final class DetailLine {
    /** A bill line when true, a voucher line when false. */
    final boolean bill;
    final long id;
    final String number;
    /** The bill's entity number; gl_voucher for a voucher line. */
    final String entity;
    final BigDecimal amount;
    /** 1 debit, -1 credit. */
    final int dc;
    final Long currency;
    /** The values of the plan's dimensions, in the plan's order; null where the line has none. */
    final List<Long> assistValues;
    long entryId;
    long org;
    long account;
    long ruleEntryId;
    /** A voucher line's source bill: its entity and id. */
    String sourceEntity;
    long sourceBillId;

    DetailLine(boolean bill, long id, String number, String entity, BigDecimal amount, int dc, Long currency,
               List<Long> assistValues) {
        this.bill = bill;
        this.id = id;
        this.number = number;
        this.entity = entity;
        this.amount = amount;
        this.dc = dc;
        this.currency = currency;
        this.assistValues = assistValues;
    }

    @Override
    public String toString() {
        return (bill ? "bill " : "voucher ") + number + " (" + id + (entryId == 0L ? "" : "/" + entryId) + ") "
                + (dc == 1 ? "debit " : "credit ") + amount + " currency " + currency + " dims " + assistValues
                + (sourceBillId == 0L ? "" : " from " + sourceEntity + " " + sourceBillId);
    }
}
