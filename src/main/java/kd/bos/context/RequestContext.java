package kd.bos.context;

/**
 * The tenant and account of the current thread's request. {@link #get()} is null until the
 * caller binds one with {@link #create(String, String)}.
 */
public final class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String tenantId;
    private final String accountId;

    private RequestContext(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Binds a new context to the current thread, replacing any earlier one, and returns it.
     */
    public static RequestContext create(String tenantId, String accountId) {
        RequestContext rc = new RequestContext(tenantId, accountId);
        CURRENT.set(rc);
        return rc;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
