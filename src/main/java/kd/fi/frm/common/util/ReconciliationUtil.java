package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.FrmLogger;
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

    /**
     * The org's enabled, current plan for the app and book type, when it holds the plan row; else
     * null. Plans are not tied to periods.
     */
    public static BizReconPlanModel getPlanModel(Long bookTypeId, Long orgId, String appId, Long periodId, Long planDetailId) {
        if (planDetailId == null || planDetailId == 0L) {
            return null;
        }
        DynamicObject plan = findPlan(orgId, appId, bookTypeId);
        BizReconPlanModel model = plan == null ? null : loadPlanModel(plan.getLong("id"));
        return model == null || getDetailModel(model, planDetailId) == null ? null : model;
    }

    /** The org's enabled, current plan for the app and book type (id, number), or null. */
    public static DynamicObject findPlan(Long orgId, String appId, Long bookTypeId) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("useorg", QCP.equals, orgId));
        filters.add(new QFilter("bizapp", QCP.equals, appId));
        filters.add(new QFilter("enable", QCP.equals, "1"));
        filters.add(new QFilter("bak", QCP.equals, Boolean.FALSE));
        if (bookTypeId != null) {
            filters.add(new QFilter("booktype", QCP.equals, bookTypeId));
        }
        return QueryServiceHelper.queryOne(PLAN, "id,number", filters.toArray(new QFilter[0]));
    }

    /** The plan's detail of the plan row, or null. */
    public static BizReconPlanDetailModel getDetailModel(BizReconPlanModel planModel, Long planDetailId) {
        for (BizReconPlanDetailModel detail : planModel.getDetail()) {
            if (detail.getId().equals(planDetailId)) {
                return detail;
            }
        }
        return null;
    }

    /** Drops the log a run without a task left (key "frmLoggertaskId"), so the logger starts on a clean one. */
    public static void initFrmLoggerCache(FrmLogger logger) {
        AppCache.get("frm").remove("frmLoggertaskId");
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

    /**
     * The plan with one detail per row of its three entries, or null when there is no such plan.
     * Each detail carries the plan's dimensions; planDetailAssist picks those the row compares.
     */
    public static BizReconPlanModel loadPlanModel(Long planId) {
        if (planId == null || !QueryServiceHelper.exists(PLAN, new QFilter("id", QCP.equals, planId).toArray())) {
            return null;
        }
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, PLAN);
        BizReconPlanModel model = new BizReconPlanModel();
        model.setId(plan.getLong("id"));
        model.setRuleId(plan.get("reconciliactionconfig") == null ? null : plan.getLong("reconciliactionconfig_id"));
        model.setBizAppId(plan.get("bizapp") == null ? null : String.valueOf(plan.getDynamicObject("bizapp").getPkValue()));
        model.setBookTypeId(plan.get("booktype") == null ? null : plan.getLong("booktype_id"));
        String amountType = plan.getString("reconamounttype");
        model.setReconAmountType(StringUtils.isEmpty(amountType) ? null : ReconAmountTypeEnum.getEnum(Integer.parseInt(amountType)));
        BalanceBasisEnum balanceBasis = BalanceBasisEnum.getEnum(plan.getString("balancebasis"));
        model.setBalanceBasis(balanceBasis == null ? BalanceBasisEnum.ALL : balanceBasis);
        for (DynamicObject row : plan.getDynamicObjectCollection("fieldmapentry")) {
            String entityId = row.getString("entityid");
            if (StringUtils.isNotEmpty(entityId)) {
                model.getAssistFieldKeys().put(AssistDataType.makeAssistKey(row.getString("datatype"), entityId),
                        row.getString("fieldkey"));
            }
        }
        for (DynamicObject row : plan.getDynamicObjectCollection("modularentryentity")) {
            BizReconPlanDetailModel detail = newDetail(row, AssistTypeEnum.Acct,
                    getBaseDataIdList(row.getDynamicObjectCollection("accounts")), "amounttype");
            initDetail(model, detail, row.getString("balancedc1"), row.getString("balancebasis1"), null);
            detail.setViewDetail(row.getBoolean("viewdetail"));
            String groups = row.getString("assistfilterinfo_tag");
            if (StringUtils.isNotBlank(groups)) {
                // the row's business filter: groups of dimension values, any group may match
                detail.setGroupAssistFilter(true);
                detail.setBizFilterAssistIdList(getFilterGroups(groups));
            } else {
                detail.setBizFilterAssistIdList(getAcctRowFilter(model, row));
            }
            model.getDetail().add(detail);
        }
        for (DynamicObject row : plan.getDynamicObjectCollection("assistentry")) {
            List<Long> accountIds = new ArrayList<>(1);
            long accountId = row.getLong("tab1_account_id");
            if (accountId != 0L) {
                accountIds.add(accountId);
            }
            BizReconPlanDetailModel detail = newDetail(row, AssistTypeEnum.Asstact, accountIds, "amounttype1");
            initDetail(model, detail, row.getString("balancedc2"), null, row.getString("mulassistinfo_tag"));
            detail.setGlConditionFilter(getConditionFilter(row.getString("mulassistinfo_tag")));
            detail.setBizConditionFilter(getConditionFilter(row.getString("bizassistinfo_tag")));
            model.getDetail().add(detail);
        }
        for (DynamicObject row : plan.getDynamicObjectCollection("basedataentry")) {
            BizReconPlanDetailModel detail = newDetail(row, AssistTypeEnum.Assist,
                    getBaseDataIdList(row.getDynamicObjectCollection("assistacct")), "amounttype2");
            initDetail(model, detail, row.getString("balancedc3"), null, row.getString("mulassist2info_tag"));
            detail.setGlConditionFilter(getConditionFilter(row.getString("mulassist2info_tag")));
            detail.setBizConditionFilter(getConditionFilter(row.getString("bizassist2info_tag")));
            model.getDetail().add(detail);
        }
        return model;
    }

    private static void initDetail(BizReconPlanModel model, BizReconPlanDetailModel detail, String balanceDc,
                                   String balanceBasis, String mulAssistTag) {
        BalanceDcEnum dc = BalanceDcEnum.getEnum(balanceDc);
        detail.setBalanceDc(dc == null ? BalanceDcEnum.EMPTY : dc);
        BalanceBasisEnum basis = BalanceBasisEnum.getEnum(balanceBasis);
        detail.setBalanceBasis(basis == null ? model.getBalanceBasis() : basis);
        detail.setMulAssistTag(mulAssistTag);
        detail.setPlanAssistFieldKeys(new LinkedHashMap<>(model.getAssistFieldKeys()));
    }

    /**
     * The dimension filter of an account row: the ids picked in the row's field of each plan
     * dimension (base data), or in its acctassistentry rows (assistant data). One group, or none.
     */
    /** The groups of a business filter tag: [{"type.entity": [ids]}, ...]; an empty id list is no filter. */
    private static List<Map<String, Set<Long>>> getFilterGroups(String tag) {
        List<Map<String, Set<Long>>> groups = new ArrayList<>();
        for (Object item : JSON.parseArray(tag)) {
            Map<String, Set<Long>> group = new LinkedHashMap<>();
            for (Map.Entry<String, Object> assist : ((JSONObject) item).entrySet()) {
                Set<Long> ids = new LinkedHashSet<>();
                for (Object id : (JSONArray) assist.getValue()) {
                    ids.add(Long.valueOf(String.valueOf(id)));
                }
                // a dimension left empty does not narrow the group
                if (!ids.isEmpty()) {
                    group.put(assist.getKey(), ids);
                }
            }
            groups.add(group);
        }
        return groups;
    }

    private static List<Map<String, Set<Long>>> getAcctRowFilter(BizReconPlanModel model, DynamicObject row) {
        Map<String, Set<Long>> filter = new LinkedHashMap<>();
        for (Map.Entry<String, String> assist : model.getAssistFieldKeys().entrySet()) {
            String fieldKey = assist.getValue();
            Set<Long> ids = new LinkedHashSet<>();
            if (AssistDataType.isBaseDataType(assist.getKey().split("\\.")[0])) {
                if (StringUtils.isNotEmpty(fieldKey) && row.containsProperty(fieldKey)
                        && row.get(fieldKey) instanceof DynamicObjectCollection) {
                    ids.addAll(getBaseDataIdList(row.getDynamicObjectCollection(fieldKey)));
                }
            } else {
                for (DynamicObject assistRow : row.getDynamicObjectCollection("acctassistentry")) {
                    if (StringUtils.equals(fieldKey, assistRow.getString("assistfield")) && assistRow.getLong("assistvalue") != 0L) {
                        ids.add(assistRow.getLong("assistvalue"));
                    }
                }
            }
            if (!ids.isEmpty()) {
                filter.put(assist.getKey(), ids);
            }
        }
        List<Map<String, Set<Long>>> groups = new ArrayList<>(1);
        if (!filter.isEmpty()) {
            groups.add(filter);
        }
        return groups;
    }

    /**
     * Picks the dimensions a plan row compares and their result columns; idempotent. An account
     * row compares none. Another row compares the dimensions its own choice (mulassistinfo) names,
     * else every plan dimension that some account of the row carries as a check item. Each one is
     * tied to its ledger assist type (bd_asstacttype: valuesource for base data, assistanttype for
     * assistant data); the i-th one is "assist" + (i + 1) + "_gl" on the ledger side and position
     * i + 1 ("app_show_assist" + (i + 1)) on the business side.
     */
    public static void planDetailAssist(BizReconPlanDetailModel detail, long orgId) {
        if (detail == null || detail.isAssistResolved()) {
            return;
        }
        Map<String, Long> glTypes = new LinkedHashMap<>();
        if (detail.getAssistType() != AssistTypeEnum.Acct) {
            Map<String, Long> planTypes = new LinkedHashMap<>();
            for (String assistKey : detail.getPlanAssistFieldKeys().keySet()) {
                Long asstactType = getAsstactTypeId(assistKey);
                if (asstactType != null) {
                    planTypes.put(assistKey, asstactType);
                }
            }
            Set<String> chosen = getChosenAssists(detail.getMulAssistTag());
            Set<Long> checkItems = chosen.isEmpty() ? getCheckItems(detail.getAccountIds()) : new HashSet<>();
            for (Map.Entry<String, Long> planType : planTypes.entrySet()) {
                boolean compared = chosen.isEmpty() ? checkItems.contains(planType.getValue())
                        : chosen.contains(planType.getKey()) || chosen.contains(String.valueOf(planType.getValue()));
                if (compared) {
                    glTypes.put(planType.getKey(), planType.getValue());
                }
            }
        }
        detail.getGlAssistTypeMap().clear();
        detail.getGlAssistIndexMap().clear();
        detail.getBizAssistIndexMap().clear();
        detail.getAsstTypeMappingIndex().clear();
        int index = 0;
        for (Map.Entry<String, Long> glType : glTypes.entrySet()) {
            detail.getGlAssistTypeMap().put(glType.getKey(), glType.getValue());
            detail.getGlAssistIndexMap().put(glType.getKey(), index);
            detail.getBizAssistIndexMap().put(glType.getKey(), index + 1);
            index++;
        }
        detail.setAssistResolved(true);
    }

    /** The ledger assist type of a dimension key, or null when none stands for it. */
    public static Long getAsstactTypeId(String assistKey) {
        int dot = assistKey.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String type = assistKey.substring(0, dot);
        String entity = assistKey.substring(dot + 1);
        QFilter filter;
        if (AssistDataType.isBaseDataType(type)) {
            filter = new QFilter("valuetype", QCP.equals, "1").and(new QFilter("valuesource.number", QCP.equals, entity));
        } else if (AssistDataType.isAssistantDataType(type)) {
            filter = new QFilter("valuetype", QCP.equals, "2").and(new QFilter("assistanttype", QCP.equals, Long.valueOf(entity)));
        } else {
            return null;
        }
        DynamicObject asstactType = QueryServiceHelper.queryOne("bd_asstacttype", "id", filter.toArray());
        return asstactType == null ? null : asstactType.getLong("id");
    }

    /** The assist ids or keys that a row's dimension choice (a list of {assistId}) names. */
    private static Set<String> getChosenAssists(String mulAssistTag) {
        Set<String> chosen = new LinkedHashSet<>();
        for (JSONObject item : getChosenItems(mulAssistTag)) {
            chosen.add(item.getString("assistId"));
        }
        return chosen;
    }

    /** The items of a row's dimension choice that name a dimension: {assistId, assistMapId, conditionTag}. */
    private static List<JSONObject> getChosenItems(String mulAssistTag) {
        List<JSONObject> items = new ArrayList<>();
        if (StringUtils.isEmpty(mulAssistTag) || StringUtils.isEmpty(mulAssistTag.trim())) {
            return items;
        }
        Object parsed = JSON.parse(mulAssistTag);
        JSONArray list = parsed instanceof JSONArray ? (JSONArray) parsed
                : parsed instanceof JSONObject ? ((JSONObject) parsed).getJSONArray("list") : null;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject item = list.getJSONObject(i);
                if (item != null && item.getString("assistId") != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * The ids that the dimensions of a row's choice let through by their conditions, each read on
     * the dimension's own records as the condition editor wrote it: the base data of a ledger assist
     * type's value source or the assistant data of its group (assistId a bd_asstacttype id), or
     * those of a business dimension key (assistId "type.entity"). One group of assist key -> ids, or
     * none when no dimension has a condition.
     */
    private static List<Map<String, Set<Long>>> getConditionFilter(String tag) {
        Map<String, Set<Long>> group = new LinkedHashMap<>();
        for (JSONObject item : getChosenItems(tag)) {
            String condition = item.getString("conditionTag");
            String assistId = item.getString("assistId");
            String assistKey = assistId.contains(".") ? assistId : getAssistKey(assistId);
            if (StringUtils.isBlank(condition) || assistKey == null) {
                continue;
            }
            String[] typeEntity = assistKey.split("\\.", 2);
            String entity = AssistDataType.isBaseDataType(typeEntity[0]) ? typeEntity[1] : "bos_assistantdata_detail";
            String formula = SerializationUtils.fromJsonString(condition, CRCondition.class)
                    .buildFullFormula(EntityMetadataCache.getDataEntityType(entity));
            if (StringUtils.isBlank(formula)) {
                continue;
            }
            QFilter filter = QFilter.of(formula);
            if (!AssistDataType.isBaseDataType(typeEntity[0])) {
                filter = filter.and(new QFilter("group", QCP.equals, Long.valueOf(typeEntity[1])));
            }
            Set<Long> ids = new LinkedHashSet<>();
            for (DynamicObject record : QueryServiceHelper.query(entity, "id", filter.toArray())) {
                ids.add(record.getLong("id"));
            }
            group.put(assistKey, ids);
        }
        List<Map<String, Set<Long>>> groups = new ArrayList<>(1);
        if (!group.isEmpty()) {
            groups.add(group);
        }
        return groups;
    }

    /** The dimension key of a ledger assist type of base or assistant data, or null. */
    private static String getAssistKey(String asstactTypeId) {
        DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "valuetype,valuesource,assistanttype",
                new QFilter("id", QCP.equals, Long.valueOf(asstactTypeId)).toArray());
        String valueType = type == null ? null : type.getString("valuetype");
        return AssistDataType.isBaseDataType(valueType) ? AssistDataType.makeAssistKey(valueType, type.getString("valuesource"))
                : AssistDataType.isAssistantDataType(valueType) ? AssistDataType.makeAssistKey(valueType, type.getString("assistanttype"))
                : null;
    }

    /** The ledger assist types the accounts carry. */
    private static Set<Long> getCheckItems(Set<Long> accountIds) {
        Set<Long> items = new HashSet<>();
        if (accountIds == null || accountIds.isEmpty()) {
            return items;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem asstactitem",
                new QFilter("id", QCP.in, accountIds).toArray())) {
            if (row.get("asstactitem") != null && row.getLong("asstactitem") != 0L) {
                items.add(row.getLong("asstactitem"));
            }
        }
        return items;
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

    /**
     * The business dimension values of a result row, from its JSON [[assist keys], [values], ...]
     * (the first array names the keys, each further array is one group of values in that order):
     * assist key -> ids. Empty and unreadable values are left out.
     */
    public static Map<String, Set<Long>> getBizAssistMap(String bizAssistTable) {
        Map<String, Set<Long>> assistMap = new LinkedHashMap<>();
        if (StringUtils.isBlank(bizAssistTable) || !bizAssistTable.trim().startsWith("[")) {
            return assistMap;
        }
        JSONArray table = JSON.parseArray(bizAssistTable);
        if (table == null || table.isEmpty() || !(table.get(0) instanceof JSONArray)) {
            return assistMap;
        }
        JSONArray keys = table.getJSONArray(0);
        for (int row = 1; row < table.size(); row++) {
            JSONArray values = table.getJSONArray(row);
            if (values == null) {
                continue;
            }
            for (int i = 0; i < keys.size() && i < values.size(); i++) {
                String key = keys.getString(i);
                Object value = values.get(i);
                if (key == null || value == null || StringUtils.isBlank(value.toString())) {
                    continue;
                }
                try {
                    assistMap.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(Long.valueOf(value.toString().trim()));
                } catch (NumberFormatException e) {
                    // not an id: no filter on it
                }
            }
        }
        return assistMap;
    }

    /**
     * Expands the accounts to those of the account table that are in use in the period and sit
     * under them (the same number, or a number that starts with it and a "."), into
     * detailAccountIds; their masters (the current version of each number) go to masterIds.
     */
    public static void getDetailAccountId(Long orgId, Long accountTableId, Long periodId, Set<Long> accountIds,
                                          Set<Long> detailAccountIds, Set<Long> masterIds) {
        if (accountIds == null || accountIds.isEmpty()) {
            return;
        }
        Set<String> numbers = new LinkedHashSet<>();
        Long tableId = accountTableId;
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,number,accounttable",
                new QFilter("id", QCP.in, accountIds).toArray())) {
            numbers.add(account.getString("number"));
            if (tableId == null || tableId == 0L) {
                tableId = account.getLong("accounttable");
            }
        }
        Date periodBegin = null;
        if (periodId != null && periodId != 0L) {
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate", new QFilter("id", QCP.equals, periodId).toArray());
            periodBegin = period == null ? null : period.getDate("begindate");
        }
        List<QFilter> filters = new ArrayList<>(2);
        if (tableId != null && tableId != 0L) {
            filters.add(new QFilter("accounttable", QCP.equals, tableId));
        }
        Map<String, DynamicObject> current = new HashMap<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,number,enddate",
                filters.toArray(new QFilter[0]))) {
            String number = account.getString("number");
            if (!underAny(number, numbers)) {
                continue;
            }
            Date endDate = account.getDate("enddate");
            if (periodBegin == null || endDate == null || !endDate.before(periodBegin)) {
                detailAccountIds.add(account.getLong("id"));
            }
            DynamicObject seen = current.get(number);
            if (seen == null || later(endDate, seen.getDate("enddate"))) {
                current.put(number, account);
            }
        }
        for (DynamicObject account : current.values()) {
            masterIds.add(account.getLong("id"));
        }
    }

    /** Every version of the accounts whose masters are given (the same number in the same account table). */
    public static Set<Long> getAccountIdByMasterId(Set<Long> masterIds) {
        Set<Long> ids = new LinkedHashSet<>();
        if (masterIds == null || masterIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject master : QueryServiceHelper.query("bd_accountview", "id,number,accounttable",
                new QFilter("id", QCP.in, masterIds).toArray())) {
            QFilter filter = new QFilter("number", QCP.equals, master.getString("number"));
            if (master.getLong("accounttable") != 0L) {
                filter = filter.and(new QFilter("accounttable", QCP.equals, master.getLong("accounttable")));
            }
            for (DynamicObject version : QueryServiceHelper.query("bd_accountview", "id", filter.toArray())) {
                ids.add(version.getLong("id"));
            }
        }
        return ids;
    }

    private static boolean underAny(String number, Set<String> numbers) {
        if (number == null) {
            return false;
        }
        for (String parent : numbers) {
            if (number.equals(parent) || parent != null && number.startsWith(parent + ".")) {
                return true;
            }
        }
        return false;
    }

    private static boolean later(Date date, Date than) {
        return than == null ? false : date == null || date.after(than);
    }

    /** The names of the ids by assist key: base data by its entity, assistant data by its group. */
    public static Map<String, Map<String, String>> getBaseDataName(Map<String, Set<Long>> idsByAssistKey) {
        Map<String, Map<String, String>> names = new HashMap<>();
        for (Map.Entry<String, Set<Long>> assist : idsByAssistKey.entrySet()) {
            String[] typeEntity = assist.getKey().split("\\.", 2);
            if (typeEntity.length < 2 || assist.getValue().isEmpty()) {
                continue;
            }
            String entity = AssistDataType.isBaseDataType(typeEntity[0]) ? typeEntity[1]
                    : AssistDataType.isAssistantDataType(typeEntity[0]) ? "bos_assistantdata_detail" : null;
            if (entity == null) {
                continue;
            }
            Map<String, String> byId = names.computeIfAbsent(assist.getKey(), k -> new HashMap<>());
            for (DynamicObject item : QueryServiceHelper.query(entity, "id,name", new QFilter("id", QCP.in, assist.getValue()).toArray())) {
                byId.put(item.getString("id"), item.getString("name"));
            }
        }
        return names;
    }
}
