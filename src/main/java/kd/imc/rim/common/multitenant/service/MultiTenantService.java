/*
 * Reads the split settings once per instance into a private map and turns them into a
 * MultiTenantConfig on demand. Callers ask isMultiTenant first and call doPost only when it is
 * true; doPost takes a cached or freshly obtained access token, posts the parameters as JSON and
 * unwraps the data of a successful answer. getLocalUrl maps file links of the remote tenant back
 * onto this tenant's address.
 */
package kd.imc.rim.common.multitenant.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Multi-tenant split: the invoices live at another tenant, named by the config group "rim_multi_tenant" (enable,
 * base_url, account_id, app_id, app_secret, user, user_type; without base_url the deployment setting "tenant.url").
 * Calls go to its open API as
 * POST base_url/kapi/app/rim/{service}/{method} with an access token from {@link TokenService}.
 */
public class MultiTenantService {
    private static final Log LOGGER = LogFactory.getLog(MultiTenantService.class);
    public static final String CONFIG_TYPE = "rim_multi_tenant";
    public static final String API_PATH = "/kapi/app/rim/";
    /**
     * One fixed key, so every call through this class reuses the same token until the cache drops
     * it.
     */
    private static final String TOKEN_CACHE = "rim_multi_tenant_token";

    private final Map<String, String> config;

    public MultiTenantService() {
        // Copied into a new map so the fallback put below changes only this instance's map.
        Map<String, String> values = ImcConfigUtil.getValue(CONFIG_TYPE);
        this.config = values == null ? new HashMap<>() : new HashMap<>(values);
        if (StringUtils.isBlank(config.get("base_url"))) {
            // A blank configured url falls back to tenant.url; that value may itself be empty,
            // which keeps isMultiTenant false.
            config.put("base_url", ConfigUtils.getConfigValue("tenant.url"));
        }
    }

    /**
     * On only when enable is "1" and a base url is set.
     */
    public boolean isMultiTenant() {
        // Both checks matter: enable "1" with neither a configured nor a fallback url still counts
        // as off.
        return "1".equals(config.get("enable")) && StringUtils.isNotEmpty(config.get("base_url"));
    }

    public MultiTenantConfig getConfig() {
        // Built anew on each call; setBaseUrl trims the url and drops trailing slashes.
        MultiTenantConfig tenantConfig = new MultiTenantConfig();
        tenantConfig.setBaseUrl(config.get("base_url"));
        tenantConfig.setAccountId(config.get("account_id"));
        tenantConfig.setAppId(config.get("app_id"));
        tenantConfig.setAppSecuret(config.get("app_secret"));
        tenantConfig.setUser(config.get("user"));
        tenantConfig.setUsertype(config.get("user_type"));
        return tenantConfig;
    }

    /**
     * Calls method of the remote service with params as JSON and returns the answer's data. An answer whose errcode is
     * not "0000" throws a KDBizException with its description.
     */
    public Object doPost(String service, String method, Map<String, Object> params) {
        MultiTenantConfig tenantConfig = getConfig();
        String token = CacheHelper.get(TOKEN_CACHE);
        // On a cache miss the login runs and the token is stored with a lifetime argument of 3600;
        // a failed login throws before anything is cached.
        if (StringUtils.isEmpty(token)) {
            token = new TokenService().login(tenantConfig);
            CacheHelper.put(TOKEN_CACHE, token, 3600);
        }
        Map<String, String> headers = new HashMap<>(2);
        headers.put("access_token", token);
        // Example: service AttachQueryService and method getAttachsMapByInvoiceSerialNo give the
        // base url followed by "/kapi/app/rim/AttachQueryService/getAttachsMapByInvoiceSerialNo".
        String url = tenantConfig.getBaseUrl() + API_PATH + service + "/" + method;
        // A null map is sent as "{}"; WriteDateUseDateFormat writes Date values as formatted text
        // instead of millisecond numbers.
        String body = JSON.toJSONString(params == null ? new HashMap<>() : params, SerializerFeature.WriteDateUseDateFormat);
        LOGGER.info("多租户请求:{}", url);
        String response = HttpUtil.doPostJson(url, null, headers, body);
        JSONObject result = StringUtils.isEmpty(response) ? null : JSON.parseObject(response);
        // An empty answer also counts as failure; the message is then the raw answer, otherwise
        // the answer's description.
        if (result == null || !ResultContant.SUCCESS_CODE.equals(result.getString("errcode"))) {
            String desc = result == null ? response : result.getString("description");
            throw new KDBizException(String.format(ResManager.loadKDString("多租户服务调用失败：%s", "MultiTenantService_0", "imc-rim-common"), desc));
        }
        // Returns whatever JSON value data holds, possibly null; callers convert it themselves.
        return result.get("data");
    }

    /**
     * A file url of the remote tenant (it starts with its base url) rewritten to this tenant's address; null for any
     * other url.
     */
    public String getLocalUrl(String url) {
        String baseUrl = getConfig().getBaseUrl();
        // Example: with base url B, "B/x/a.pdf" is rewritten, while a url that does not start with
        // B, or an empty url or base, gives null.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(baseUrl) || !url.startsWith(baseUrl)) {
            return null;
        }
        String local = UrlService.getDomainContextUrl();
        // Trailing slashes are dropped because the part copied from url already carries its
        // leading slash, as in "/x/a.pdf".
        while (local != null && local.endsWith("/")) {
            local = local.substring(0, local.length() - 1);
        }
        return local + url.substring(baseUrl.length());
    }
}
