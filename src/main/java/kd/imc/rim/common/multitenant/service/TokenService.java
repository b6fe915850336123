/*
 * Performs one app login over HTTP per call and returns the access token from the answer; caching
 * the token is left to MultiTenantService.doPost. Every failure ends in a KDBizException, so
 * callers deal with one exception type.
 */
package kd.imc.rim.common.multitenant.service;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.utils.HttpUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Logs an open-API app in at the platform named by a MultiTenantConfig and returns its access token.
 */
public class TokenService {
    private static final Log LOGGER = LogFactory.getLog(TokenService.class);

    public static final String LOGIN_PATH = "/api/login";

    /**
     * Posts {appId, appSecret, accountId, user, usertype} to baseUrl + LOGIN_PATH. Missing settings, an unreachable
     * server or a refused login throw a KDBizException with the reason.
     */
    public String login(MultiTenantConfig config) {
        // Only base url, app id and secret are required; account id, user and user type are passed
        // as they are, possibly null.
        if (config == null || StringUtils.isEmpty(config.getBaseUrl()) || StringUtils.isEmpty(config.getAppId())
                || StringUtils.isEmpty(config.getAppSecuret())) {
            throw new KDBizException(ResManager.loadKDString("应用登录参数不完整", "TokenService_0", "imc-rim-common"));
        }
        JSONObject body = new JSONObject();
        body.put("appId", config.getAppId());
        body.put("appSecret", config.getAppSecuret());
        body.put("accountId", config.getAccountId());
        body.put("user", config.getUser());
        body.put("usertype", config.getUsertype());
        String response;
        try {
            response = HttpUtil.doPostJson(config.getBaseUrl() + LOGIN_PATH, null, null, body.toJSONString());
        } catch (RuntimeException e) {
            LOGGER.error("应用登录失败", e);
            throw new KDBizException(String.format(ResManager.loadKDString("应用登录失败：%s", "TokenService_1", "imc-rim-common"),
                    e.getMessage()));
        }
        JSONObject result = StringUtils.isEmpty(response) ? null : JSON.parseObject(response);
        JSONObject data = result == null ? null : result.getJSONObject("data");
        String token = data == null ? null : data.getString("access_token");
        // Success needs all three: a parsed answer, status true and a non-empty data.access_token;
        // a true status without a token still fails.
        if (result == null || !result.getBooleanValue("status") || StringUtils.isEmpty(token)) {
            // The reason shown is the answer's message, or the raw text when the answer was empty.
            String message = result == null ? response : result.getString("message");
            throw new KDBizException(String.format(ResManager.loadKDString("应用登录失败：%s", "TokenService_1", "imc-rim-common"), message));
        }
        return token;
    }
}
