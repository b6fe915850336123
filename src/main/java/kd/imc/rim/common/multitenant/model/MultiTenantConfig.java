/*
 * Plain holder of the remote tenant's connection settings, filled by MultiTenantService.getConfig
 * and read by TokenService.login and by the url building in MultiTenantService.doPost. Only
 * setBaseUrl does more than store its value.
 */
package kd.imc.rim.common.multitenant.model;

/**
 * Where and as whom the tenant that holds the invoice data is reached: its base url, account and the open-API app that
 * logs in there.
 */
public class MultiTenantConfig {
    private String baseUrl;
    private String accountId;
    private String appId;
    /**
     * Sent as appSecret in the login body.
     */
    private String appSecuret;
    private String user;
    private String usertype;

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * A trailing "/" is dropped so paths can be appended as they are.
     */
    public void setBaseUrl(Object baseUrl) {
        // Accepts any object and keeps its trimmed text; null stays null.
        String url = baseUrl == null ? null : baseUrl.toString().trim();
        // A loop, so several trailing slashes all go: "base//" ends as "base", and paths beginning
        // with "/" can be appended without doubling it.
        while (url != null && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        this.baseUrl = url;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecuret() {
        return appSecuret;
    }

    public void setAppSecuret(String appSecuret) {
        this.appSecuret = appSecuret;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }
}
