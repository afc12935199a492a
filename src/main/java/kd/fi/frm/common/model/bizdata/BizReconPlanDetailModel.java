package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.fi.frm.common.enums.AssistTypeEnum;

/**
 * 对账方案明细：方案分录的一行
 */
public class BizReconPlanDetailModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private AssistTypeEnum assistType;
    private Set<Long> accountIds;
    private List<Long> amountTypeList;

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
}
