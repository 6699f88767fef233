// Stand-in for the platform's request context: the current user and org, set by the runner or a test.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();

    private long userId;
    private long orgId;

    public static RequestContext get() {
        return INSTANCE;
    }

    /** Stand-in extra: sets the current user and org. */
    public static void set(long userId, long orgId) {
        INSTANCE.userId = userId;
        INSTANCE.orgId = orgId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }
}
