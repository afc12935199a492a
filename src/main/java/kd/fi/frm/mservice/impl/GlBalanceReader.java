/*
 * Sums the ledger's local-currency balances for one org, book type and period, and is built once
 * per run. The constructor looks up the period's begin date, and each read call handles one plan
 * row. A read queries every gl_balance row of the row's accounts up to the period and keeps the
 * latest per account, currency and assist group. It drops rows outside the row's dimension filter
 * and adds the rest into Balance sums keyed by dimension values plus currency. A combination
 * without a row in the period is carried forward from its latest earlier row.
 */
package kd.fi.frm.mservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.util.FrmRowUtil;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 总账侧：某期间各科目、维度、币别的本位币期初、借方、贷方、期末（gl_balance）。
 * 余额表只在有发生的期间有行；某组合在该期间无行时，取其之前最近一期的期末作为期初与期末。
 */
public class GlBalanceReader {
    /** Opening, debit, credit and closing of one combination. */
    static final class Balance {
        /**
         * All amounts start at 0 and are only added to. accounts lists each contributing account
         * once, in the order first met.
         */
        BigDecimal begin = BigDecimal.ZERO;
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        BigDecimal end = BigDecimal.ZERO;
        final List<Long> accounts = new ArrayList<>(1);
    }

    private final long orgId;
    private final Long bookTypeId;
    private final long periodId;
    /**
     * Null when the period is not found; read then returns no balances.
     */
    private final Date periodBegin;

    GlBalanceReader(long orgId, Long bookTypeId, long periodId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.periodId = periodId;
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate", new QFilter("id", QCP.equals, periodId).toArray());
        this.periodBegin = period == null ? null : period.getDate("begindate");
    }

    /**
     * The balances of the row's accounts summed by the row's dimension values (in the order of its
     * ledger assist types) and currency; the key is those values followed by the currency id.
     */
    Map<List<Object>, Balance> read(BizReconPlanDetailModel detail, List<Map<String, Set<Long>>> assistFilter, Long currencyFilter) {
        Map<List<Object>, Balance> sums = new LinkedHashMap<>();
        // An empty map means no ledger side, and reconcile then counts every ledger amount as 0.
        if (periodBegin == null || detail.getAccountIds() == null || detail.getAccountIds().isEmpty()) {
            return sums;
        }
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("org", QCP.equals, orgId));
        if (bookTypeId != null) {
            filters.add(new QFilter("booktype", QCP.equals, bookTypeId));
        }
        // the versions of the row's accounts in use in the period, as the detail reads them
        Set<Long> accountIds = new LinkedHashSet<>();
        // Fills accountIds with the ids to query; the last set argument is discarded.
        ReconciliationUtil.getDetailAccountId(orgId, null, periodId, detail.getAccountIds(), accountIds, new LinkedHashSet<>());
        filters.add(new QFilter("account", QCP.in, accountIds));
        // Earlier periods are read too, so that a combination with no movement in this period
        // still finds its last balance.
        filters.add(new QFilter("period.begindate", "<=", periodBegin));
        if (currencyFilter != null) {
            filters.add(new QFilter("currency", QCP.equals, currencyFilter));
        }
        // the latest row up to the period of each account, currency and assist group
        Map<List<Object>, DynamicObject> latest = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_balance",
                "account,currency,assgrp,period,period.begindate pbegin,beginlocal,debitlocal,creditlocal,endlocal",
                filters.toArray(new QFilter[0]))) {
            List<Object> key = new ArrayList<>(3);
            key.add(row.get("account"));
            key.add(row.get("currency"));
            key.add(row.getString("assgrp"));
            DynamicObject seen = latest.get(key);
            // Only a strictly later period begin replaces the kept row; between rows of the same
            // period the first one read stays.
            if (seen == null || row.getDate("pbegin").after(seen.getDate("pbegin"))) {
                latest.put(key, row);
            }
        }
        for (DynamicObject row : latest.values()) {
            Map<String, Object> assgrp = parseAssgrp(row.get("assgrp"));
            if (!passFilter(assgrp, assistFilter)) {
                continue;
            }
            // Values are taken in the order of the row's ledger assist types; the biz side must
            // build its keys in the same order for them to meet.
            List<Object> key = new ArrayList<>(detail.getGlAssistTypeMap().size() + 1);
            for (Long typeId : detail.getGlAssistTypeMap().values()) {
                key.add(FrmRowUtil.toLong(assgrp.get(String.valueOf(typeId))));
            }
            key.add(FrmRowUtil.toLong(row.get("currency")));
            Balance balance = sums.computeIfAbsent(key, k -> new Balance());
            Long account = FrmRowUtil.toLong(row.get("account"));
            if (!balance.accounts.contains(account)) {
                balance.accounts.add(account);
            }
            BigDecimal end = amount(row, "endlocal");
            // Worked example: a row of this period adds its own opening, debit and credit. A row
            // from an earlier period with closing 300 adds 300 to opening and closing, and nothing
            // to debit or credit.
            if (Long.valueOf(periodId).equals(FrmRowUtil.toLong(row.get("period")))) {
                balance.begin = balance.begin.add(amount(row, "beginlocal"));
                balance.debit = balance.debit.add(amount(row, "debitlocal"));
                balance.credit = balance.credit.add(amount(row, "creditlocal"));
            } else {
                balance.begin = balance.begin.add(end);
            }
            balance.end = balance.end.add(end);
        }
        return sums;
    }

    /** Rows pass when they pass one group of the filter: every key's ledger value is allowed. */
    private static boolean passFilter(Map<String, Object> assgrp, List<Map<String, Set<Long>>> assistFilter) {
        // Groups are alternatives and the keys within a group all must hold. A key whose assist
        // type can't be resolved, or a ledger row lacking that value, fails its group.
        if (assistFilter.isEmpty()) {
            return true;
        }
        for (Map<String, Set<Long>> group : assistFilter) {
            boolean pass = true;
            for (Map.Entry<String, Set<Long>> assist : group.entrySet()) {
                Long typeId = ReconciliationUtil.getAsstactTypeId(assist.getKey());
                Long value = typeId == null ? null : FrmRowUtil.toLong(assgrp.get(String.valueOf(typeId)));
                if (value == null || !assist.getValue().contains(value)) {
                    pass = false;
                    break;
                }
            }
            if (pass) {
                return true;
            }
        }
        return false;
    }

    /** The assist group {assist type id: value id}, from its JSON text. */
    public static Map<String, Object> parseAssgrp(Object assgrp) {
        Map<String, Object> values = new HashMap<>();
        // An already parsed map is kept, with its keys turned to text. Text that does not start
        // with "{" after trimming gives an empty map, so every dimension value of that row is
        // missing.
        if (assgrp instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) assgrp).entrySet()) {
                values.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (assgrp != null && StringUtils.isNotBlank(assgrp.toString()) && assgrp.toString().trim().startsWith("{")) {
            JSONObject json = JSON.parseObject(assgrp.toString());
            for (String key : json.keySet()) {
                values.put(key, json.get(key));
            }
        }
        return values;
    }

    /** The amount of a ledger row's field; empty is 0. */
    public static BigDecimal amount(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

}
