package kd.fi.frm.common.model2;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 总账侧明细对账参数：一行对账结果的组织、账簿类型、期间、科目、维度与币别，以及本次明细的取数方式
 */
public class RelationDataParam3 implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Set<Long> accountIds;
    private Long acctBookTypeID;
    private Long acctOrgID;
    private String appId;
    private Long periodid;
    private Long currency;
    private Map<String, Set<Long>> assistMap;
    private Set<Object> assgrpSet;
    private Map<String, Set<Long>> bizAssistMap;
    private Long accountTableId;
    private boolean showAll;
    private boolean export;
    private boolean relation;

    /** The plan row (plan detail id). */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Long getAcctBookTypeID() {
        return acctBookTypeID;
    }

    public void setAcctBookTypeID(Long acctBookTypeID) {
        this.acctBookTypeID = acctBookTypeID;
    }

    public Long getAcctOrgID() {
        return acctOrgID;
    }

    public void setAcctOrgID(Long acctOrgID) {
        this.acctOrgID = acctOrgID;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    /** 0 or null means every currency. */
    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    /** The ledger values of the result row: assist key -> ids. */
    public Map<String, Set<Long>> getAssistMap() {
        return assistMap;
    }

    public void setAssistMap(Map<String, Set<Long>> assistMap) {
        this.assistMap = assistMap;
    }

    /** The ledger assist groups of the result row, when the ledger keeps them by id. */
    public Set<Object> getAssgrpSet() {
        return assgrpSet;
    }

    public void setAssgrpSet(Set<Object> assgrpSet) {
        this.assgrpSet = assgrpSet;
    }

    /** The business values of the result row: assist key -> ids. */
    public Map<String, Set<Long>> getBizAssistMap() {
        return bizAssistMap;
    }

    public void setBizAssistMap(Map<String, Set<Long>> bizAssistMap) {
        this.bizAssistMap = bizAssistMap;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    /** List the bills and vouchers that agree as well, not only the differences. */
    public boolean isShowAll() {
        return showAll;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    /** The run is for an export. */
    public boolean isExport() {
        return export;
    }

    public void setExport(boolean export) {
        this.export = export;
    }

    /** Leave out the bills and vouchers that cancel out (ReconDetailRelationRepair). */
    public boolean isRelation() {
        return relation;
    }

    public void setRelation(boolean relation) {
        this.relation = relation;
    }
}
