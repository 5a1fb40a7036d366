// Stand-in for the kd.bos platform: the current request's user and organisation.
package kd.bos.context;

/**
 * Request context. The stand-in keeps one context for the whole JVM; a host sets the user and
 * organisation through {@link #get()}.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private volatile String userId;

    private volatile long orgId;

    /** Returns the current context. */
    public static RequestContext get() {
        return CURRENT;
    }

    /** The current user id as text, or null when none was set. */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The current organisation id, 0 when none was set. */
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
