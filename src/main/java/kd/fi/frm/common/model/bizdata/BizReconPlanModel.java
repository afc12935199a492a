/*
 * Holds one reconciliation plan: its id, data rule, business app, book type, amount type and
 * balance basis, with its detail rows and the plan's ordered dimensions. Every field is plain
 * state filled in by callers, and nothing here checks or derives a value.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

/**
 * 对账方案及其明细
 */
public class BizReconPlanModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Starts empty and has no setter, so callers add rows in place through getDetail().
     */
    private List<BizReconPlanDetailModel> detail = new ArrayList<>();
    private Long ruleId;
    private String bizAppId;
    private Long bookTypeId;
    private ReconAmountTypeEnum reconAmountType;
    private BalanceBasisEnum balanceBasis;
    /**
     * A LinkedHashMap, so the dimensions keep the order they were put in. It also has no setter
     * and is filled through its getter.
     */
    private Map<String, String> assistFieldKeys = new LinkedHashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<BizReconPlanDetailModel> getDetail() {
        return detail;
    }

    /** The data rule of the plan. */
    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public ReconAmountTypeEnum getReconAmountType() {
        return reconAmountType;
    }

    public void setReconAmountType(ReconAmountTypeEnum reconAmountType) {
        this.reconAmountType = reconAmountType;
    }

    public BalanceBasisEnum getBalanceBasis() {
        return balanceBasis;
    }

    public void setBalanceBasis(BalanceBasisEnum balanceBasis) {
        this.balanceBasis = balanceBasis;
    }

    /** The plan's dimensions in order: assist key ("1.bd_customer") -> the plan row field holding its filter. */
    public Map<String, String> getAssistFieldKeys() {
        return assistFieldKeys;
    }
}
