/*
 * Builds the parameters for fetching business data from a reconciliation plan row and its data
 * rule. getDataRuleParam walks the rule's entries and keeps those the run needs. For each kept
 * entry it builds a source config and loads the entry's common filter when that filter exists. It
 * then calls buildDimsAndItemClassPropFilter, which takes bill field names from the filter and the
 * dimensions from the plan row. getDataTypes decides which kinds of amount apply. An entry that
 * gets no entity key, from itself or from its common filter, yields no parameter.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;

/**
 * 由对账方案明细与取数规则得出业务数据取数参数
 */
public class ReconciliationParmUtil {
    /**
     * Entity of the common filter records, used both to check that a filter exists and to load it.
     */
    private static final String COMMON_FILTER = "frm_rec_common_filter";

    /**
     * One parameter per entry of the data rule that feeds the plan row: its amount type is one of
     * the row's, it is not disabled, and its kind of amount is one the run needs (init entries for
     * an init run; opening, debit, credit or closing entries as the plan's amount type asks). In
     * analyze mode only the entries named there count.
     */
    public static List<BizDataParam> getDataRuleParam(BizReconPlanDetailModel detail, DynamicObject dataRule, List<Long> amountTypeList,
                                                      ReconciliationParamModel paramModel, Long orgId, ReconAmountTypeEnum reconAmountType) {
        List<BizDataParam> params = new ArrayList<>();
        // A missing rule or amount type list gives an empty list rather than an error.
        if (dataRule == null || amountTypeList == null) {
            return params;
        }
        Set<BizDataTypeEnum> dataTypes = getDataTypes(paramModel.isInit(), reconAmountType);
        // Outside analyze mode this stays null, so no entry is dropped for its id. In analyze mode
        // an empty set drops nothing either, because the membership test below only runs when the
        // set holds ids.
        Set<Long> analyzeRuleIds = paramModel.isAnalyzeMode() ? paramModel.getAnalyzeRuleIds() : null;
        for (DynamicObject entry : dataRule.getDynamicObjectCollection("entryentity")) {
            long ruleEntryId = entry.getLong("id");
            // A blank or unmatched data type comes back null, and the test below skips that entry.
            BizDataTypeEnum dataType = toDataType(entry.getString("datatype"));
            // Any one of these drops the entry: it is disabled, its kind is unknown or not wanted,
            // its amount type is not one of the row's, or analyze ids are given and it is not
            // among them. For example, a non-init DEBIT run keeps only Debit entries.
            if (entry.getBoolean("disable") || dataType == null || !dataTypes.contains(dataType)
                    || !amountTypeList.contains(entry.getLong("amttype_id"))
                    || analyzeRuleIds != null && !analyzeRuleIds.isEmpty() && !analyzeRuleIds.contains(ruleEntryId)) {
                continue;
            }
            BizDataSourceConfig config = new BizDataSourceConfig();
            config.setRuleId(dataRule.getLong("id"));
            config.setRuleEntryId(ruleEntryId);
            config.setDataType(dataType);
            config.setBillFilter(toCondition(entry.getString("datafilter_tag")));
            config.setEntryFilter(toCondition(entry.getString("entryfilter_tag")));
            String amount = entry.getString("amount_tag");
            // The tagged formula wins; the plain amount field is used only when the tag is blank.
            config.setAmountFormula(StringUtils.isBlank(amount) ? entry.getString("amount") : amount);
            Object entityKey = entry.get("bizobj_id");
            config.setEntityKey(entityKey == null ? null : entityKey.toString());
            long commonFilterId = entry.getLong("commonfilter_id");
            DynamicObject commonFilter = null;
            // The exists check stops a dangling filter id from being loaded; such an entry runs
            // with no filter id and a null common filter.
            if (commonFilterId != 0L && QueryServiceHelper.exists(COMMON_FILTER, new QFilter("id", QCP.equals, commonFilterId).toArray())) {
                config.setCommonFilterId(commonFilterId);
                commonFilter = BusinessDataServiceHelper.loadSingle(commonFilterId, COMMON_FILTER);
                // The filter's business object fills the entity key only when the entry gave none.
                if (StringUtils.isEmpty(config.getEntityKey()) && commonFilter.get("bizobj_id") != null) {
                    config.setEntityKey(commonFilter.get("bizobj_id").toString());
                }
            }
            // With no entity key there is no entity to query, so the entry makes no parameter.
            if (StringUtils.isEmpty(config.getEntityKey())) {
                continue;
            }
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(config.getEntityKey());
            // The currency field is named only when the entity has a property called currency;
            // otherwise it stays null.
            config.setCurrencyField(entityType.getProperty("currency") != null ? "currency" : null);

            BizDataParam param = new BizDataParam();
            param.setEntityKey(config.getEntityKey());
            param.setAcctOrgID(orgId);
            param.setSourceConfig(config);
            // commonFilter may be null here, in which case only the plan row's dimensions are
            // filled.
            buildDimsAndItemClassPropFilter(detail, paramModel, param, commonFilter);
            params.add(param);
        }
        return params;
    }

    /**
     * Takes the org, period, date and dimension fields of the bill from the common filter, and the
     * dimensions to sum by and the dimension filter from the plan row.
     */
    public static void buildDimsAndItemClassPropFilter(BizReconPlanDetailModel detail, ReconciliationParamModel paramModel,
                                                       BizDataParam bizDataParam, DynamicObject reconCommonFilter) {
        BizDataSourceConfig config = bizDataParam.getSourceConfig();
        if (reconCommonFilter != null) {
            // Blank field names become null; other names are trimmed.
            config.setOrgField(blankToNull(reconCommonFilter.getString("bizorg")));
            config.setPeriodField(blankToNull(reconCommonFilter.getString("period")));
            config.setDateField(blankToNull(reconCommonFilter.getString("bizdate")));
            Map<String, String> assistFields = new LinkedHashMap<>();
            DynamicObjectCollection fieldRows = reconCommonFilter.getDynamicObjectCollection("entryentity");
            // Only the first row of the filter's entry table holds bill field names; with no rows,
            // no dimension gets a field.
            DynamicObject fields = fieldRows.isEmpty() ? null : fieldRows.get(0);
            for (DynamicObject map : reconCommonFilter.getDynamicObjectCollection("fieldmapentry")) {
                String fieldKey = map.getString("fieldkey");
                String entityId = map.getString("entityid");
                // Each field map row names a property of that first row; rows with blank keys, or
                // naming a property the row lacks, are skipped.
                if (fields == null || StringUtils.isEmpty(fieldKey) || StringUtils.isEmpty(entityId) || !fields.containsProperty(fieldKey)) {
                    continue;
                }
                String billField = fields.getString(fieldKey);
                if (StringUtils.isNotBlank(billField)) {
                    // The value of the named property is the bill field. A blank one leaves the
                    // dimension unmapped, and a later row with the same key overwrites an earlier
                    // one.
                    assistFields.put(AssistDataType.makeAssistKey(map.getString("datatype"), entityId), billField.trim());
                }
            }
            config.setAssistFields(assistFields);
        }
        // Without a plan row, only the fields taken from the filter are set.
        if (detail == null) {
            return;
        }
        Long orgId = bizDataParam.getAcctOrgID();
        // A parameter without an org borrows the first of the run's orgs; if there is none, 0 is
        // passed on.
        if (orgId == null && paramModel.getOrgIds() != null && !paramModel.getOrgIds().isEmpty()) {
            orgId = paramModel.getOrgIds().iterator().next();
        }
        // This must come before the next two steps, since it fills the detail's assist maps. It
        // returns at once when the detail is already resolved, so several entries for the same row
        // share one result.
        ReconciliationUtil.planDetailAssist(detail, orgId == null ? 0L : orgId);
        bizDataParam.setAssistKeys(new ArrayList<>(detail.getGlAssistIndexMap().keySet()));
        // Wrapped in a new list so the parameter does not hold the detail's own list object.
        bizDataParam.setBizAssistIdSetMapList(new ArrayList<>(detail.getBizRowFilter()));
    }

    /** The kinds of amount a run reads: init only for an init run, else as the plan's amount type asks. */
    public static Set<BizDataTypeEnum> getDataTypes(boolean init, ReconAmountTypeEnum reconAmountType) {
        if (init) {
            return EnumSet.of(BizDataTypeEnum.Init);
        }
        // A plan without an amount type reads all four kinds of amount.
        if (reconAmountType == null) {
            return EnumSet.of(BizDataTypeEnum.BeginBalance, BizDataTypeEnum.Debit, BizDataTypeEnum.Credit, BizDataTypeEnum.EndBalance);
        }
        switch (reconAmountType) {
            case DEBIT:
                return EnumSet.of(BizDataTypeEnum.Debit);
            case CREDIT:
                return EnumSet.of(BizDataTypeEnum.Credit);
            case DEBIT_CREDIT:
                return EnumSet.of(BizDataTypeEnum.Debit, BizDataTypeEnum.Credit);
            // Any other amount type also reads all four kinds.
            default:
                return EnumSet.of(BizDataTypeEnum.BeginBalance, BizDataTypeEnum.Debit, BizDataTypeEnum.Credit, BizDataTypeEnum.EndBalance);
        }
    }

    private static BizDataTypeEnum toDataType(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        for (BizDataTypeEnum type : BizDataTypeEnum.values()) {
            // Compares each enum value as text with the trimmed input, so surrounding spaces are
            // ignored; no match falls through to null.
            if (String.valueOf(type.getValue()).equals(value.trim())) {
                return type;
            }
        }
        return null;
    }

    private static CRCondition toCondition(String tag) {
        // A blank tag means no condition; otherwise the JSON is read into a CRCondition.
        return StringUtils.isBlank(tag) ? null : SerializationUtils.fromJsonString(tag, CRCondition.class);
    }

    private static String blankToNull(String text) {
        // Blank text becomes null and other text is trimmed, so field names never carry padding.
        return StringUtils.isBlank(text) ? null : text.trim();
    }
}
