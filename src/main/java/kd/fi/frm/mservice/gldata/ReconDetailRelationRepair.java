package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.frm.common.util.FrmRowUtil;

/**
 * 勾稽：在差异明细中找出相互抵消的单据与凭证——金额相等的一张无凭证单据与一条无单据凭证，
 * 金额相反的两张无凭证单据（如红冲），金额相反的两条无单据凭证——它们不再算差异
 */
public class ReconDetailRelationRepair {

    /** A single row of the detail: one bill or one voucher line not paired with the other side. */
    private static final class Single {
        final long id;
        final long currency;
        final BigDecimal amount;
        boolean used;

        Single(long id, long currency, BigDecimal amount) {
            this.id = id;
            this.currency = currency;
            this.amount = amount;
        }
    }

    /**
     * The bill and voucher ids of the rows that cancel out; never null. Only rows of their own
     * (pid 0, not a group) with a difference take part, and only within one currency.
     */
    public static Set<Long> execute(List<Row> diffRows) {
        List<Single> bills = new ArrayList<>();
        List<Single> vouchers = new ArrayList<>();
        for (Row row : diffRows) {
            if (FrmRowUtil.getLongVal(row, "pid", 0L) != 0L || FrmRowUtil.getIntVal(row, "nodesize", 1) != 1) {
                continue;
            }
            long billId = FrmRowUtil.getLongVal(row, "billid", 0L);
            long vchId = FrmRowUtil.getLongVal(row, "vchid", 0L);
            long currency = FrmRowUtil.getLongVal(row, "currency", 0L);
            if (billId != 0L && vchId == 0L) {
                bills.add(new Single(billId, currency, FrmRowUtil.getBigDecimalVal(row, "bizamt")));
            } else if (vchId != 0L && billId == 0L) {
                vouchers.add(new Single(vchId, currency, FrmRowUtil.getBigDecimalVal(row, "glamt")));
            }
        }
        Set<Long> ids = new HashSet<>();
        // a bill and a voucher of the same amount
        for (Single bill : bills) {
            for (Single voucher : vouchers) {
                if (!voucher.used && bill.currency == voucher.currency && bill.amount.compareTo(voucher.amount) == 0) {
                    bill.used = true;
                    voucher.used = true;
                    ids.add(bill.id);
                    ids.add(voucher.id);
                    break;
                }
            }
        }
        cancelOut(bills, ids);
        cancelOut(vouchers, ids);
        return ids;
    }

    /** Two rows of one side whose amounts add up to zero. */
    private static void cancelOut(List<Single> singles, Set<Long> ids) {
        for (int i = 0; i < singles.size(); i++) {
            Single one = singles.get(i);
            if (one.used || one.amount.signum() == 0) {
                continue;
            }
            for (int j = i + 1; j < singles.size(); j++) {
                Single other = singles.get(j);
                if (!other.used && one.currency == other.currency && one.amount.add(other.amount).signum() == 0) {
                    one.used = true;
                    other.used = true;
                    ids.add(one.id);
                    ids.add(other.id);
                    break;
                }
            }
        }
    }
}
