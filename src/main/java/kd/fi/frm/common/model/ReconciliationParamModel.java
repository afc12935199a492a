package kd.fi.frm.common.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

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
}
