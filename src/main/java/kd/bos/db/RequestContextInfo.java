package kd.bos.db;

import kd.bos.context.RequestContext;

/**
 * The tenant and account of the current thread's request, as the DB layer sees them (null ids
 * when the thread has no request context).
 */
public class RequestContextInfo {

    private final String tenantId;
    private final String accountId;

    private RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static RequestContextInfo get() {
        RequestContext rc = RequestContext.get();
        return rc == null ? new RequestContextInfo(null, null)
                : new RequestContextInfo(rc.getTenantId(), rc.getAccountId());
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
