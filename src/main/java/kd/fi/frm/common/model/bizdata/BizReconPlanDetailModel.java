package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;

/**
 * 对账方案明细：方案分录的一行
 */
public class BizReconPlanDetailModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private AssistTypeEnum assistType;
    private Set<Long> accountIds;
    private List<Long> amountTypeList;
    private BalanceBasisEnum balanceBasis;
    private BalanceDcEnum balanceDc;
    // only account rows have the switch; the others drill into the detail
    private boolean viewDetail = true;
    private String mulAssistTag;
    private Map<String, String> planAssistFieldKeys = new LinkedHashMap<>();
    private List<Map<String, Set<Long>>> bizFilterAssistIdList = new ArrayList<>();
    private boolean groupAssistFilter;
    private List<Map<String, Set<Long>>> glConditionFilter = new ArrayList<>();
    private List<Map<String, Set<Long>>> bizConditionFilter = new ArrayList<>();
    private boolean assistResolved;
    private Map<String, Long> glAssistTypeMap = new LinkedHashMap<>();
    private Map<String, Integer> glAssistIndexMap = new LinkedHashMap<>();
    private Map<String, Integer> bizAssistIndexMap = new LinkedHashMap<>();
    private Map<String, Map<String, Integer>> asstTypeMappingIndex = new LinkedHashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AssistTypeEnum getAssistType() {
        return assistType;
    }

    public void setAssistType(AssistTypeEnum assistType) {
        this.assistType = assistType;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public List<Long> getAmountTypeList() {
        return amountTypeList;
    }

    public void setAmountTypeList(List<Long> amountTypeList) {
        this.amountTypeList = amountTypeList;
    }

    public BalanceBasisEnum getBalanceBasis() {
        return balanceBasis;
    }

    public void setBalanceBasis(BalanceBasisEnum balanceBasis) {
        this.balanceBasis = balanceBasis;
    }

    /** The side on which the row's balances count as positive. */
    public BalanceDcEnum getBalanceDc() {
        return balanceDc;
    }

    public void setBalanceDc(BalanceDcEnum balanceDc) {
        this.balanceDc = balanceDc;
    }

    public boolean isViewDetail() {
        return viewDetail;
    }

    public void setViewDetail(boolean viewDetail) {
        this.viewDetail = viewDetail;
    }

    /** The row's own choice of dimensions (JSON), or empty for the plan's. */
    public String getMulAssistTag() {
        return mulAssistTag;
    }

    public void setMulAssistTag(String mulAssistTag) {
        this.mulAssistTag = mulAssistTag;
    }

    /** The plan's dimensions: assist key -> the plan row field holding its filter. */
    public Map<String, String> getPlanAssistFieldKeys() {
        return planAssistFieldKeys;
    }

    public void setPlanAssistFieldKeys(Map<String, String> planAssistFieldKeys) {
        this.planAssistFieldKeys = planAssistFieldKeys;
    }

    /** Filters of an account row: each map is one group of assist key -> allowed ids. */
    public List<Map<String, Set<Long>>> getBizFilterAssistIdList() {
        return bizFilterAssistIdList;
    }

    public void setBizFilterAssistIdList(List<Map<String, Set<Long>>> bizFilterAssistIdList) {
        this.bizFilterAssistIdList = bizFilterAssistIdList;
    }

    /** Whether an account row is filtered by the groups of its business filter (assistfilter). */
    public boolean isGroupAssistFilter() {
        return groupAssistFilter;
    }

    public void setGroupAssistFilter(boolean groupAssistFilter) {
        this.groupAssistFilter = groupAssistFilter;
    }

    /** The ledger side's filter of a dimension row by the conditions of its dimensions (mulassistinfo). */
    public List<Map<String, Set<Long>>> getGlConditionFilter() {
        return glConditionFilter;
    }

    public void setGlConditionFilter(List<Map<String, Set<Long>>> glConditionFilter) {
        this.glConditionFilter = glConditionFilter;
    }

    /** The business side's filter of a dimension row by the conditions of its business dimensions (bizassistinfo). */
    public List<Map<String, Set<Long>>> getBizConditionFilter() {
        return bizConditionFilter;
    }

    public void setBizConditionFilter(List<Map<String, Set<Long>>> bizConditionFilter) {
        this.bizConditionFilter = bizConditionFilter;
    }

    /** What filters the ledger side of the row: an account row's filter groups, else its dimensions' conditions. */
    public List<Map<String, Set<Long>>> getGlRowFilter() {
        return assistType == AssistTypeEnum.Acct ? bizFilterAssistIdList : glConditionFilter;
    }

    /** What filters the business side of the row: an account row's filter groups, else its business dimensions' conditions. */
    public List<Map<String, Set<Long>>> getBizRowFilter() {
        return assistType == AssistTypeEnum.Acct ? bizFilterAssistIdList : bizConditionFilter;
    }

    /** The filter groups of an account row: assist key -> the serialized filter on its ids. */
    public List<Map<String, String>> getBizFilterAssistMapList() {
        List<Map<String, String>> groups = new ArrayList<>(bizFilterAssistIdList.size());
        for (Map<String, Set<Long>> group : bizFilterAssistIdList) {
            Map<String, String> filters = new LinkedHashMap<>();
            for (Map.Entry<String, Set<Long>> assist : group.entrySet()) {
                filters.put(assist.getKey(), new QFilter("id", QCP.in, assist.getValue()).toSerializedString());
            }
            groups.add(filters);
        }
        return groups;
    }

    public boolean isAssistResolved() {
        return assistResolved;
    }

    public void setAssistResolved(boolean assistResolved) {
        this.assistResolved = assistResolved;
    }

    /** The dimensions the row compares: assist key -> ledger assist type (bd_asstacttype) id. */
    public Map<String, Long> getGlAssistTypeMap() {
        return glAssistTypeMap;
    }

    /** Assist key -> 0-based position of its ledger value column ("assist" + (i + 1) + "_gl"). */
    public Map<String, Integer> getGlAssistIndexMap() {
        return glAssistIndexMap;
    }

    /** Assist key -> 1-based position of its business value ("app_show_assist" + n). */
    public Map<String, Integer> getBizAssistIndexMap() {
        return bizAssistIndexMap;
    }

    /**
     * Ledger assist key -> {business assist key -> 1-based position} where a ledger dimension is
     * mapped to other business dimensions; a dimension compared with itself has no entry.
     */
    public Map<String, Map<String, Integer>> getAsstTypeMappingIndex() {
        return asstTypeMappingIndex;
    }

    /** The dimension mapping of the row: ledger assist key -> the business keys it is compared with. */
    public Map<String, Map<String, Integer>> getAssistDataMapping() {
        return asstTypeMappingIndex;
    }
}
