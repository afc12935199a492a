// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.context;

/** The signed-in user and org; one process serves one user, so every thread shares it. */
public class RequestContext {
    private static volatile RequestContext current = new RequestContext(0L, "", 0L);
    private final long userId;
    private final String userName;
    private final long orgId;

    private RequestContext(long userId, String userName, long orgId) {
        this.userId = userId;
        this.userName = userName;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    /** Called by the stand-in's login. */
    public static void login(long userId, String userName, long orgId) {
        current = new RequestContext(userId, userName, orgId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getUserName() {
        return userName;
    }

    /** The data center (account) the user signed in to; the stand-in has one. */
    public String getAccountId() {
        return "100000";
    }

    public long getOrgId() {
        return orgId;
    }
}
