package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;

/**
 * 对账工具
 */
public class ReconciliationUtil {
    private static final String PLAN = "frm_reconciliation_scheme";
    private static final String DATA_RULE = "frm_recdatarule";

    /** Primary keys of the enabled applications. */
    public static Set<String> getAppIds() {
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", "id", enableFilter.toArray());
        Set<String> appIds = new LinkedHashSet<>(apps.size());
        for (DynamicObject app : apps) {
            appIds.add(app.getString("id"));
        }
        return appIds;
    }

    /** The ids picked in a multi-select base data value. */
    public static List<Long> getBaseDataIdList(DynamicObjectCollection mulBasedata) {
        List<Long> ids = new ArrayList<>(mulBasedata == null ? 0 : mulBasedata.size());
        if (mulBasedata != null) {
            for (DynamicObject item : mulBasedata) {
                long id = item.getLong("fbasedataid_id");
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * The dimension keys ("type.entity") that the common filters of the rule's entries for those
     * amount types offer.
     */
    public static Set<String> getAssistKeyFromDataRule(Long dataRuleId, Collection<Long> amountTypeIds) {
        Set<String> keys = new LinkedHashSet<>();
        if (dataRuleId == null || amountTypeIds == null || amountTypeIds.isEmpty()) {
            return keys;
        }
        QFilter[] ruleFilters = {new QFilter("id", QCP.equals, dataRuleId),
            new QFilter("entryentity.amttype", QCP.in, amountTypeIds)};
        Set<Long> filterIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(DATA_RULE, "entryentity.commonfilter commonfilter", ruleFilters)) {
            long filterId = row.getLong("commonfilter");
            if (filterId != 0L) {
                filterIds.add(filterId);
            }
        }
        if (filterIds.isEmpty()) {
            return keys;
        }
        QFilter idFilter = new QFilter("id", QCP.in, filterIds);
        for (DynamicObject row : QueryServiceHelper.query("frm_rec_common_filter",
                "fieldmapentry.datatype datatype, fieldmapentry.entityid entityid", idFilter.toArray())) {
            String entityId = row.getString("entityid");
            if (StringUtils.isNotEmpty(entityId)) {
                keys.add(AssistDataType.makeAssistKey(row.getString("datatype"), entityId));
            }
        }
        return keys;
    }

    /**
     * A fresh copy of the data rule with all its entries, or null when there is none; callers may
     * change it. The amount kind does not narrow the entries.
     */
    public static DynamicObject getDataRule(Long ruleId, ReconAmountTypeEnum amountType) {
        if (ruleId == null || !QueryServiceHelper.exists(DATA_RULE, new QFilter("id", QCP.equals, ruleId).toArray())) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ruleId, DATA_RULE);
    }

    /** The balance direction of an account direction (bd_accountview.dc: 1 debit, -1 credit). */
    public static BalanceDcEnum getBalanceDc(int dc) {
        if (dc == 1) {
            return BalanceDcEnum.DEBIT;
        } else if (dc == -1) {
            return BalanceDcEnum.CREDIT;
        }
        return BalanceDcEnum.EMPTY;
    }

    /** The plan with one detail per row of its three entries, or null when there is no such plan. */
    public static BizReconPlanModel loadPlanModel(Long planId) {
        if (planId == null || !QueryServiceHelper.exists(PLAN, new QFilter("id", QCP.equals, planId).toArray())) {
            return null;
        }
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, PLAN);
        BizReconPlanModel model = new BizReconPlanModel();
        model.setId(plan.getLong("id"));
        for (DynamicObject row : plan.getDynamicObjectCollection("modularentryentity")) {
            model.getDetail().add(newDetail(row, AssistTypeEnum.Acct,
                    getBaseDataIdList(row.getDynamicObjectCollection("accounts")), "amounttype"));
        }
        for (DynamicObject row : plan.getDynamicObjectCollection("assistentry")) {
            List<Long> accountIds = new ArrayList<>(1);
            long accountId = row.getLong("tab1_account_id");
            if (accountId != 0L) {
                accountIds.add(accountId);
            }
            model.getDetail().add(newDetail(row, AssistTypeEnum.Asstact, accountIds, "amounttype1"));
        }
        for (DynamicObject row : plan.getDynamicObjectCollection("basedataentry")) {
            model.getDetail().add(newDetail(row, AssistTypeEnum.Assist,
                    getBaseDataIdList(row.getDynamicObjectCollection("assistacct")), "amounttype2"));
        }
        return model;
    }

    private static BizReconPlanDetailModel newDetail(DynamicObject row, AssistTypeEnum assistType,
                                                     List<Long> accountIds, String amountTypeKey) {
        BizReconPlanDetailModel detail = new BizReconPlanDetailModel();
        detail.setId(row.getLong("id"));
        detail.setAssistType(assistType);
        detail.setAccountIds(new LinkedHashSet<>(accountIds));
        detail.setAmountTypeList(getBaseDataIdList(row.getDynamicObjectCollection(amountTypeKey)));
        return detail;
    }
}
