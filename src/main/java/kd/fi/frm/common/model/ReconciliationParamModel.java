package kd.fi.frm.common.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.task.TaskInfo;

/**
 * 对账参数：组织、业务系统、账簿类型、期间
 */
public class ReconciliationParamModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Set<Long> orgIds;
    private Set<String> appIds;
    private Long bookTypeId;
    private Long periodId;
    private boolean init;
    private Boolean oriResult;
    private boolean api;
    private DataTypeEnum dataType = DataTypeEnum.NotDetail;
    private TaskInfo taskInfo;
    private Set<Long> bizOrgIds = new LinkedHashSet<>();
    private Long planDetailId;
    private Long currency;
    private Long accountTable;
    private Set<Long> accountIds = new LinkedHashSet<>();
    private AssistTypeEnum assistTypeEnum;
    private String ruleIds;
    private String assist;
    private String assistStr;
    private String bizAssistTable;
    private String bizAssistStr;
    private boolean unitTest;
    private Boolean enableAlgox;
    private boolean analyzeMode;
    private boolean printDataSet;
    private boolean previewMode;
    private Set<String> customParams = new LinkedHashSet<>();
    private Set<Long> analyzeRuleIds;
    private DetailTypeEnum detailTypeEnum;
    private long analyzeBillId;
    private long analyzeVoucherId;
    // the log of one run; it never travels with the model
    private transient FrmLogger frmLogger;

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public void addOrg(Long orgId) {
        if (orgIds == null) {
            orgIds = new LinkedHashSet<>();
        }
        orgIds.add(orgId);
    }

    public Set<String> getAppIds() {
        return appIds;
    }

    public void setAppIds(Set<String> appIds) {
        this.appIds = appIds;
    }

    public void addAppId(String appId) {
        if (appIds == null) {
            appIds = new LinkedHashSet<>();
        }
        appIds.add(appId);
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public Boolean getOriResult() {
        return oriResult;
    }

    /** The page was opened from the result of a finished batch. */
    public void setOriResult(Boolean oriResult) {
        this.oriResult = oriResult;
    }

    /** Started through the API rather than from a page. */
    public boolean isApi() {
        return api;
    }

    public void setApi(boolean api) {
        this.api = api;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType == null ? DataTypeEnum.NotDetail : dataType;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    /** The business orgs whose bills count for the accounting org; empty means the accounting org itself. */
    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds == null ? new LinkedHashSet<>() : bizOrgIds;
    }

    /** Only this plan row is reconciled when set. */
    public Long getPlanDetailId() {
        return planDetailId;
    }

    public void setPlanDetailId(Long planDetailId) {
        this.planDetailId = planDetailId;
    }

    /** 0 means every currency. */
    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(Long accountTable) {
        this.accountTable = accountTable;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds == null ? new LinkedHashSet<>() : accountIds;
    }

    public AssistTypeEnum getAssistTypeEnum() {
        return assistTypeEnum;
    }

    public void setAssistTypeEnum(AssistTypeEnum assistTypeEnum) {
        this.assistTypeEnum = assistTypeEnum;
    }

    /** Comma-separated ids of the data rule entries. */
    public String getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(String ruleIds) {
        this.ruleIds = ruleIds;
    }

    /** JSON {assist key: [ledger assist ids]}. */
    public String getAssist() {
        return assist;
    }

    public void setAssist(String assist) {
        this.assist = assist;
    }

    public String getAssistStr() {
        return assistStr;
    }

    public void setAssistStr(String assistStr) {
        this.assistStr = assistStr;
    }

    /** JSON [[assist keys], [values], ...] of the business side. */
    public String getBizAssistTable() {
        return bizAssistTable;
    }

    public void setBizAssistTable(String bizAssistTable) {
        this.bizAssistTable = bizAssistTable;
    }

    public String getBizAssistStr() {
        return bizAssistStr;
    }

    public void setBizAssistStr(String bizAssistStr) {
        this.bizAssistStr = bizAssistStr;
    }

    public boolean isUnitTest() {
        return unitTest;
    }

    public void setUnitTest(boolean unitTest) {
        this.unitTest = unitTest;
    }

    public Boolean getEnableAlgox() {
        return enableAlgox;
    }

    public void setEnableAlgox(Boolean enableAlgox) {
        this.enableAlgox = enableAlgox;
    }

    public boolean isAnalyzeMode() {
        return analyzeMode;
    }

    /** Turns analyze mode on; the run then keeps a log. The print flag stays as it is. */
    public void setAnalyzeMode() {
        this.analyzeMode = true;
        this.frmLogger = null;
    }

    /** The flag as read back from JSON. */
    public void setAnalyzeMode(boolean analyzeMode) {
        this.analyzeMode = analyzeMode;
        this.frmLogger = null;
    }

    /** Set by the preview, which reads the business data of one rule entry without a task. */
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    /** The custom parameters the data rule's conditions and formulas use (CustomParamUtil). */
    public Set<String> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Set<String> customParams) {
        this.customParams = customParams;
    }

    public boolean isPrintDataSet() {
        return printDataSet;
    }

    public void setPrintDataSet(boolean printDataSet) {
        this.printDataSet = printDataSet;
    }

    public Set<Long> getAnalyzeRuleIds() {
        return analyzeRuleIds;
    }

    public void setAnalyzeRuleIds(Set<Long> analyzeRuleIds) {
        this.analyzeRuleIds = analyzeRuleIds;
    }

    /** Which differences the detail run lists; null lists both sides. */
    public DetailTypeEnum getDetailTypeEnum() {
        return detailTypeEnum;
    }

    public void setDetailTypeEnum(DetailTypeEnum detailTypeEnum) {
        this.detailTypeEnum = detailTypeEnum;
    }

    /** In analyze mode, the one bill the detail run looks at; 0 for all. */
    public long getAnalyzeBillId() {
        return analyzeBillId;
    }

    public void setAnalyzeBillId(long analyzeBillId) {
        this.analyzeBillId = analyzeBillId;
    }

    /** In analyze mode, the one voucher the detail run looks at; 0 for all. */
    public long getAnalyzeVoucherId() {
        return analyzeVoucherId;
    }

    public void setAnalyzeVoucherId(long analyzeVoucherId) {
        this.analyzeVoucherId = analyzeVoucherId;
    }

    /** The log of this run: an analyze log in analyze mode, else one that keeps nothing. */
    @JSONField(serialize = false, deserialize = false)
    public FrmLogger getFrmLogger() {
        if (frmLogger == null) {
            if (analyzeMode) {
                FrmAnalyzeLogger logger = new FrmAnalyzeLogger();
                logger.setPrintDataSet(printDataSet);
                frmLogger = logger;
            } else {
                frmLogger = new FrmLogger();
            }
        }
        return frmLogger;
    }
}
