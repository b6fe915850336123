// Stand-in for the host platform (not the real platform): who and where the current request runs as.
package kd.bos.context;

public class RequestContext {
    /**
     * In this stub every thread shares one static context, so set or copyAndSet on a worker thread
     * changes it for all threads; the platform keeps one context per thread.
     */
    private static RequestContext current = new RequestContext();
    private String userId = "1";
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String userName = "user";
    private String traceId = "trace-1";
    private String globalSessionId = "session-1";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext ctx) {
        current = ctx;
    }

    public static void copyAndSet(RequestContext ctx) {
        RequestContext c = new RequestContext();
        c.userId = ctx.userId;
        c.orgId = ctx.orgId;
        c.tenantId = ctx.tenantId;
        c.accountId = ctx.accountId;
        c.userName = ctx.userName;
        c.traceId = ctx.traceId;
        c.globalSessionId = ctx.globalSessionId;
        current = c;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Object getClientFullContextPath() {
        return kd.bos.url.UrlService.getDomainContextUrl() + "/";
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public Lang getLang() {
        return new Lang();
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Object getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** the request's language */
    public static class Lang {
        /**
         * Always zh_CN in this stub, whatever the user's language.
         */
        public String getLangTag() {
            return "zh_CN";
        }
    }
}
