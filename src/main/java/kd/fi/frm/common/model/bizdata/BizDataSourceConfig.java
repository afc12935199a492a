package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.botp.CRCondition;

/**
 * 一行取数规则（frm_recdatarule 分录）与其通用设置：取哪张单据、哪些字段、什么条件、什么金额
 */
public class BizDataSourceConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long ruleId;
    private Long ruleEntryId;
    private String entityKey;
    private BizDataTypeEnum dataType;
    private Long commonFilterId;
    private String orgField;
    private String periodField;
    private String dateField;
    private String currencyField;
    private Map<String, String> assistFields = new LinkedHashMap<>();
    private transient CRCondition billFilter;
    private transient CRCondition entryFilter;
    private String amountFormula;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getRuleEntryId() {
        return ruleEntryId;
    }

    public void setRuleEntryId(Long ruleEntryId) {
        this.ruleEntryId = ruleEntryId;
    }

    /** The business object whose bills are read. */
    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public BizDataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(BizDataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Long getCommonFilterId() {
        return commonFilterId;
    }

    public void setCommonFilterId(Long commonFilterId) {
        this.commonFilterId = commonFilterId;
    }

    /** The bill field of the business org, or empty for no org filter. */
    public String getOrgField() {
        return orgField;
    }

    public void setOrgField(String orgField) {
        this.orgField = orgField;
    }

    /** The bill field of the accounting period (bd_period), or empty. */
    public String getPeriodField() {
        return periodField;
    }

    public void setPeriodField(String periodField) {
        this.periodField = periodField;
    }

    /** The bill field of the business date, or empty; used when there is no period field. */
    public String getDateField() {
        return dateField;
    }

    public void setDateField(String dateField) {
        this.dateField = dateField;
    }

    /** The bill field of the currency, or empty for the book's base currency. */
    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    /** Assist key ("1.bd_customer") -> the bill field holding that dimension. */
    public Map<String, String> getAssistFields() {
        return assistFields;
    }

    public void setAssistFields(Map<String, String> assistFields) {
        this.assistFields = assistFields;
    }

    /** The rule's condition on the bills. */
    public CRCondition getBillFilter() {
        return billFilter;
    }

    public void setBillFilter(CRCondition billFilter) {
        this.billFilter = billFilter;
    }

    /** The rule's condition on the bill entries. */
    public CRCondition getEntryFilter() {
        return entryFilter;
    }

    public void setEntryFilter(CRCondition entryFilter) {
        this.entryFilter = entryFilter;
    }

    /** The amount formula, e.g. "amount - entryentity.e_amount". */
    public String getAmountFormula() {
        return amountFormula;
    }

    public void setAmountFormula(String amountFormula) {
        this.amountFormula = amountFormula;
    }
}
