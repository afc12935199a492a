package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 业务数据取数参数：一行取数规则，按哪些维度汇总，限定哪些维度值
 */
public class BizDataParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String entityKey;
    private String appNumber;
    private Long acctOrgID;
    private BizDataSourceConfig sourceConfig;
    private List<String> assistKeys = new ArrayList<>();
    private List<Map<String, Set<Long>>> bizAssistIdSetMapList = new ArrayList<>();
    private boolean needQueryBiz = true;
    private Long currencyId;

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public Long getAcctOrgID() {
        return acctOrgID;
    }

    public void setAcctOrgID(Long acctOrgID) {
        this.acctOrgID = acctOrgID;
    }

    public BizDataSourceConfig getSourceConfig() {
        return sourceConfig;
    }

    public void setSourceConfig(BizDataSourceConfig sourceConfig) {
        this.sourceConfig = sourceConfig;
    }

    /** The dimensions the amounts are summed by, in result order. */
    public List<String> getAssistKeys() {
        return assistKeys;
    }

    public void setAssistKeys(List<String> assistKeys) {
        this.assistKeys = assistKeys;
    }

    /** Allowed dimension values: a row passes when it passes one group, i.e. every key of that map. */
    public List<Map<String, Set<Long>>> getBizAssistIdSetMapList() {
        return bizAssistIdSetMapList;
    }

    public void setBizAssistIdSetMapList(List<Map<String, Set<Long>>> bizAssistIdSetMapList) {
        this.bizAssistIdSetMapList = bizAssistIdSetMapList == null ? new ArrayList<>() : bizAssistIdSetMapList;
    }

    /** False when the dimension filter leaves nothing to read. */
    public boolean isNeedQueryBiz() {
        return needQueryBiz;
    }

    public void setNeedQueryBiz(boolean needQueryBiz) {
        this.needQueryBiz = needQueryBiz;
    }

    /** The currency of bills that name none: the book's base currency. */
    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }
}
