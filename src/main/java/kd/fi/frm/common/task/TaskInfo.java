/*
 * Holds the state of one reconciliation task as plain serializable fields with getters and
 * setters. Nothing here validates or derives a value, so callers decide what each field holds and
 * when it is set.
 */
package kd.fi.frm.common.task;

import java.io.Serializable;
import java.util.Set;

import kd.fi.frm.common.enums.ReconcilationResultEnum;

/**
 * 对账任务的状态快照，放在应用缓存中供页面轮询
 */
public class TaskInfo implements Serializable {
    /**
     * Serialized instances can still be read back after a rebuild only while this value and the
     * field layout stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String batchNo;
    private Long orgId;
    private String appId;
    /**
     * Boxed, so it can be null as well as any number, and nothing here bounds it to a percentage
     * range.
     */
    private Integer percent;
    private TaskStatusEnum taskStatus;
    private ReconcilationResultEnum code;
    /**
     * Primitive, so a new instance starts as false.
     */
    private boolean consumed;
    private String[] error;
    private Long planId;
    private Long dataRuleId;
    private Long glAppCfgId;
    /**
     * The setter stores the set it is given, so later changes made through that set also show
     * through this object.
     */
    private Set<Long> bizOrgIds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Integer getPercent() {
        return percent;
    }

    public void setPercent(Integer percent) {
        this.percent = percent;
    }

    public TaskStatusEnum getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatusEnum taskStatus) {
        this.taskStatus = taskStatus;
    }

    public ReconcilationResultEnum getCode() {
        return code;
    }

    public void setCode(ReconcilationResultEnum code) {
        this.code = code;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    /** {message, stack trace} of a failed run. */
    public String[] getError() {
        return error;
    }

    /**
     * Stores the array itself, and nothing checks that it has two elements.
     */
    public void setError(String[] error) {
        this.error = error;
    }

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    /** The outside-GL app configuration the ledger side came from; null for the app's own ledger. */
    public Long getGlAppCfgId() {
        return glAppCfgId;
    }

    public void setGlAppCfgId(Long glAppCfgId) {
        this.glAppCfgId = glAppCfgId;
    }

    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }
}
