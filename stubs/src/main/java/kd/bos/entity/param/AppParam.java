// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.param;

/** Which app parameters to read: app, view type, org and its account book. */
public class AppParam {
    private final String appId;
    private final String viewType;
    private final Long orgId;
    private final Long actBookId;

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
