/*
 * Reads the voucher entries for a detail reconciliation from gl_voucher in one query per call. The
 * query filters on org, period and accounts, and optionally on book type, currency and a single
 * voucher. Each entry's dimension combination is parsed, checked against the result row's values
 * and the plan row's filter groups, and turned into dimension values in the plan's order. An entry
 * then yields a debit line, a credit line, both or neither, depending on which local amounts are
 * non-zero. Each line carries its source bill for DetailMatcher.
 */
package kd.fi.frm.mservice.impl.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.util.FrmRowUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.impl.GlBalanceReader;

/**
 * 总账侧明细：某组织、账簿类型、期间的凭证分录（gl_voucher），限于所给科目、币别与维度值；
 * 分录的维度为核算维度组合 {核算维度类型 id: 值 id}，同科目余额表
 */
class GlVoucherReader {
    /**
     * These are fixed per reader, and read adds them to every query.
     */
    private final long orgId;
    private final Long bookTypeId;
    private final long periodId;

    GlVoucherReader(long orgId, Long bookTypeId, long periodId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.periodId = periodId;
    }

    /**
     * The debit and credit lines of the vouchers, one DetailLine per side with an amount.
     *
     * @param assistTypes the plan's dimensions in order: assist key -> ledger assist type id (null when none)
     * @param valueFilter the result row's ledger values: assist key -> allowed ids
     * @param rowFilter the plan row's dimension filter: a line passes one group of it
     * @param voucherId only this voucher when not 0
     */
    List<DetailLine> read(Set<Long> accountIds, Long currency, Map<String, Long> assistTypes, Map<String, Set<Long>> valueFilter,
                          List<Map<String, Set<Long>>> rowFilter, long voucherId) {
        List<DetailLine> lines = new ArrayList<>();
        // With no accounts nothing is queried, and the result is empty rather than covering every
        // account.
        if (accountIds == null || accountIds.isEmpty()) {
            return lines;
        }
        List<QFilter> filters = new ArrayList<>(6);
        filters.add(new QFilter("org", QCP.equals, orgId));
        // A null or 0 book type adds no condition, so vouchers of every book type of the org are
        // read.
        if (bookTypeId != null && bookTypeId != 0L) {
            filters.add(new QFilter("booktype", QCP.equals, bookTypeId));
        }
        filters.add(new QFilter("period", QCP.equals, periodId));
        filters.add(new QFilter("entryentity.account", QCP.in, accountIds));
        // A null currency reads every currency, so the caller passes null, not 0, for none.
        if (currency != null) {
            filters.add(new QFilter("entryentity.currency", QCP.equals, currency));
        }
        if (voucherId != 0L) {
            filters.add(new QFilter("id", QCP.equals, voucherId));
        }
        // Rows come sorted by voucher number and then entry sequence, and the lines keep that
        // order.
        for (DynamicObject row : QueryServiceHelper.query("gl_voucher",
                "id,billno,sourcebilltype,sourcebill,entryentity.id entryid,entryentity.account account,"
                    + "entryentity.assgrp assgrp,entryentity.currency currency,entryentity.debitlocal debitlocal,"
                    + "entryentity.creditlocal creditlocal",
                filters.toArray(new QFilter[0]), "billno,entryentity.seq")) {
            Map<String, Object> assgrp = GlBalanceReader.parseAssgrp(row.get("assgrp"));
            // An entry must pass every value set of the result row and at least one group of the
            // plan row's filter.
            if (!passValues(assgrp, assistTypes, valueFilter) || !passRowFilter(assgrp, assistTypes, rowFilter)) {
                continue;
            }
            // Positions follow the iteration order of assistTypes, which the caller builds in plan
            // order. A key with no ledger type gets null.
            List<Long> values = new ArrayList<>(assistTypes.size());
            for (Long typeId : assistTypes.values()) {
                values.add(typeId == null ? null : FrmRowUtil.toLong(assgrp.get(String.valueOf(typeId))));
            }
            // Debit comes first, then credit, and both lines share the same dimension list.
            addLine(lines, row, GlBalanceReader.amount(row, "debitlocal"), 1, values);
            addLine(lines, row, GlBalanceReader.amount(row, "creditlocal"), -1, values);
        }
        return lines;
    }

    private static void addLine(List<DetailLine> lines, DynamicObject row, BigDecimal amount, int dc, List<Long> values) {
        // Zero sides are dropped, so an entry with only a debit amount yields one line.
        if (amount.signum() == 0) {
            return;
        }
        DetailLine line = new DetailLine(false, row.getLong("id"), row.getString("billno"), "gl_voucher", amount, dc,
                FrmRowUtil.toLong(row.get("currency")), values);
        line.entryId = row.getLong("entryid");
        Long account = FrmRowUtil.toLong(row.get("account"));
        line.account = account == null ? 0L : account;
        // The source bill's entity and id let DetailMatcher join the line to a bill. A null source
        // id becomes 0, which means no source.
        line.sourceEntity = row.getString("sourcebilltype");
        Long sourceBill = FrmRowUtil.toLong(row.get("sourcebill"));
        line.sourceBillId = sourceBill == null ? 0L : sourceBill;
        lines.add(line);
    }

    /** Every key of the filter: the line's value is one of the allowed ids. */
    private static boolean passValues(Map<String, Object> assgrp, Map<String, Long> assistTypes, Map<String, Set<Long>> valueFilter) {
        if (valueFilter == null) {
            return true;
        }
        for (Map.Entry<String, Set<Long>> assist : valueFilter.entrySet()) {
            // A null or empty set places no condition on its key.
            if (assist.getValue() == null || assist.getValue().isEmpty()) {
                continue;
            }
            // Keys outside the plan's dimensions are resolved through ReconciliationUtil.
            Long typeId = typeOf(assist.getKey(), assistTypes);
            Long value = typeId == null ? null : FrmRowUtil.toLong(assgrp.get(String.valueOf(typeId)));
            // An entry with no value for a filtered dimension fails.
            if (value == null || !assist.getValue().contains(value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean passRowFilter(Map<String, Object> assgrp, Map<String, Long> assistTypes,
                                         List<Map<String, Set<Long>>> rowFilter) {
        // A null or empty list means there is no row filter.
        if (rowFilter == null || rowFilter.isEmpty()) {
            return true;
        }
        for (Map<String, Set<Long>> group : rowFilter) {
            // The groups are alternatives, so the first one that passes is enough.
            if (passValues(assgrp, assistTypes, group)) {
                return true;
            }
        }
        return false;
    }

    private static Long typeOf(String assistKey, Map<String, Long> assistTypes) {
        return assistTypes.containsKey(assistKey) ? assistTypes.get(assistKey)
                : ReconciliationUtil.getAsstactTypeId(assistKey);
    }


}
