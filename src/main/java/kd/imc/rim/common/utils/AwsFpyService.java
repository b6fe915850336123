/*
 * Client for the invoice cloud. It resolves the base address from parameter config or deployment
 * config, obtains access tokens and caches them per client id, and sends JSON through HttpUtil
 * with an optional proxy. Every authenticated call goes through requestToken, which serves a
 * cached token until shortly before it expires. clientOf picks the organisation's own client when
 * the cloud returns one for that organisation's tax number, otherwise the tenant client. Replies
 * are parsed leniently: empty or non-JSON text becomes null, and success means errcode 0000.
 */
package kd.imc.rim.common.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.AwsFpyConstant;

/**
 * 发票云客户端。连接配置在参数配置 dim_imc_config_fpy（dim_imc_config_fpy_url、_clientid、_clientsecret、_proxy），
 * 未配置地址时取部署配置 fpy.url（或 server.url）。access_token 以 client_id、sign=md5(client_id+client_secret+timestamp)
 * 换取并缓存；组织有自己的发票云客户端（按税号在发票云配置）时用组织的客户端。
 */
public class AwsFpyService {
    private static final Log LOGGER = LogFactory.getLog(AwsFpyService.class);
    private static final String CONFIG_TYPE = "dim_imc_config_fpy";
    private static final String TOKEN_PATH = "/base/oauth/token";
    private static final String GLOBAL_CONFIG_PATH = "/base/config/global";
    private static final String ORG_CONFIG_PATH = "/base/config/org";
    /**
     * Tokens are cached under this prefix plus the client id, so each client id has one token in
     * the distributed cache.
     */
    private static final String TOKEN_CACHE_PREFIX = "rim_aws_token:";
    private static final String SUCCESS = "0000";
    /**
     * Error code that makes postAppJson(key, orgId, param) drop the cached token, so the following
     * call fetches a new one.
     */
    private static final String TOKEN_INVALID = "A0220";
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    /** 本客户端调用的发票云接口路径，其余取 AwsFpyConstant */
    private static final Map<String, String> PATHS = new HashMap<>(8);

    static {
        // Keys in this map take precedence over AwsFpyConstant.getUrl, since getUrl checks the map
        // first.
        PATHS.put("msg_parselink", "/m18/msg/parseLink");
        PATHS.put("msg_polling", "/m18/msg/polling");
        PATHS.put("msg_receipt", "/m18/msg/receipt");
        PATHS.put("block_chain_check", "/m18/check/blockChain");
        PATHS.put("get_user_key", "/m18/bill/getUserKey");
    }

    public static AwsFpyService newInstance() {
        return new AwsFpyService();
    }

    /**
     * 发票云根地址（不以/结尾）
     */
    public String getBaseUrl() {
        // Every request path fails here with KDBizException when no address is configured.
        // getGlobalConfig checks configuredBaseUrl first and so tolerates a missing address.
        String url = configuredBaseUrl();
        if (url == null) {
            throw new KDBizException(ResManager.loadKDString("未配置发票云地址。", "AwsFpyService_0", "imc-rim-common"));
        }
        return url;
    }

    public String getUrl(String key) {
        // join returns the bare base address when the path is null or empty, and inserts a slash
        // when the path lacks one.
        String path = PATHS.containsKey(key) ? PATHS.get(key) : AwsFpyConstant.getUrl(key);
        return join(getBaseUrl(), path);
    }

    public String getUrl(String key, String accessToken) {
        String url = getUrl(key);
        // The token is appended with '&' when the URL already has a query. For example,
        // ".../m18/msg/polling" becomes ".../m18/msg/polling?access_token=T", and ".../x?a=1"
        // becomes ".../x?a=1&access_token=T".
        return url + (url.indexOf('?') >= 0 ? '&' : '?') + "access_token=" + accessToken;
    }

    /**
     * 全局配置：根地址 baseUrl、租户客户端 client_id / client_secret，以及发票云下发的全局设置（未配置地址或发票云不可用时
     * 只有本地部分）
     */
    public JSONObject getGlobalConfig() {
        Map<String, String> config = ImcConfigUtil.getValue(CONFIG_TYPE);
        // The true argument keeps insertion order, so baseUrl, client_id and client_secret come
        // first in the result.
        JSONObject result = new JSONObject(true);
        result.put("baseUrl", configuredBaseUrl());
        result.put(CLIENT_ID, config.get("dim_imc_config_fpy_clientid"));
        result.put(CLIENT_SECRET, config.get("dim_imc_config_fpy_clientsecret"));
        // Without an address, no token or remote call is attempted. Only the three local values
        // are returned, and the client values may be null.
        if (result.getString("baseUrl") == null) {
            return result;
        }
        // Any IO or runtime failure is logged and the local part is still returned. This includes
        // missing credentials, which requestToken reports as IOException.
        try {
            String token = requestToken(result.getString(CLIENT_ID), result.getString(CLIENT_SECRET));
            JSONObject response = parse(HttpUtil.doGet(join(getBaseUrl(), GLOBAL_CONFIG_PATH) + "?access_token=" + token, proxy()));
            if (isSuccess(response) && response.getJSONObject("data") != null) {
                for (Map.Entry<String, Object> entry : response.getJSONObject("data").entrySet()) {
                    // putIfAbsent keeps the local baseUrl, client_id and client_secret when the
                    // cloud data carries the same keys.
                    result.putIfAbsent(entry.getKey(), entry.getValue());
                }
            } else {
                LOGGER.info("获取发票云全局配置失败：{}", response);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("获取发票云全局配置失败", e);
        }
        return result;
    }

    /**
     * 组织（按其税号）在发票云的客户端配置（client_id、client_secret、taxNo），没有时为null
     */
    public JSONObject getAwsConfig(Long orgId) {
        // A null org id, or one without a tax number, returns null without any remote call.
        // clientOf then falls back to the tenant client.
        String taxNo = orgId == null ? null : TenantUtils.getTaxNoByOrgId(orgId);
        if (taxNo == null || taxNo.isEmpty()) {
            return null;
        }
        try {
            Map<String, String> config = ImcConfigUtil.getValue(CONFIG_TYPE);
            // The lookup itself is authenticated with the tenant client, because the
            // organisation's client is what is being fetched.
            String token = requestToken(config.get("dim_imc_config_fpy_clientid"), config.get("dim_imc_config_fpy_clientsecret"));
            JSONObject body = new JSONObject();
            body.put("taxNo", taxNo);
            JSONObject response = parse(HttpUtil.doPostJson(join(getBaseUrl(), ORG_CONFIG_PATH) + "?access_token=" + token,
                    proxy(), null, body.toJSONString()));
            // An empty data object counts as no configuration, the same as a failed reply.
            if (isSuccess(response) && response.getJSONObject("data") != null && !response.getJSONObject("data").isEmpty()) {
                return response.getJSONObject("data");
            }
            LOGGER.info("组织{}（税号{}）没有发票云配置：{}", orgId, taxNo, response);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("获取组织发票云配置失败：" + orgId, e);
        }
        return null;
    }

    /**
     * 组织的 access_token：组织有自己的客户端时用它，否则用租户客户端
     */
    public String getAccessToken(long orgId) throws IOException {
        // clientOf repeats the remote organisation lookup on every call. Only the token is cached.
        JSONObject client = clientOf(orgId);
        return requestToken(client.getString(CLIENT_ID), client.getString(CLIENT_SECRET));
    }

    public String getAccessToken(String clientId, String clientSecret) {
        try {
            return requestToken(clientId, clientSecret);
        } catch (IOException e) {
            // The checked IOException becomes KDBizException carrying its message, so this
            // overload throws only unchecked exceptions.
            throw new KDBizException(String.format(ResManager.loadKDString("获取发票云access_token失败：%s", "AwsFpyService_1",
                    "imc-rim-common"), e.getMessage()));
        }
    }

    /**
     * POST 到完整地址，返回应答；请求失败或应答不是JSON时为null
     */
    public JSONObject postAppJson(String url, String body) {
        try {
            // A runtime failure from the request is logged and reported as null. This is the same
            // result parse gives for an empty or non-JSON reply.
            return parse(HttpUtil.doPostJson(url, proxy(), null, body));
        } catch (RuntimeException e) {
            LOGGER.error("请求发票云失败：" + url, e);
            return null;
        }
    }

    /**
     * 以组织的 access_token 调用接口；token 失效时清除缓存，下次重新获取
     */
    public JSONObject postAppJson(String key, long orgId, Map<String, Object> param) {
        JSONObject client = clientOf(orgId);
        String token;
        try {
            // A token failure yields null here, which the caller cannot tell apart from a failed
            // request.
            token = requestToken(client.getString(CLIENT_ID), client.getString(CLIENT_SECRET));
        } catch (IOException e) {
            LOGGER.error("获取发票云access_token失败", e);
            return null;
        }
        JSONObject response = postAppJson(getUrl(key, token), JSON.toJSONString(param));
        // The failed response is still returned and not retried. Only later calls get a fresh
        // token.
        if (response != null && TOKEN_INVALID.equals(response.getString("errcode"))) {
            CacheHelper.remove(TOKEN_CACHE_PREFIX + client.getString(CLIENT_ID));
        }
        return response;
    }

    /**
     * AES（ECB/PKCS5Padding）加密，Base64 输出；密钥不是16/24/32字节时取其MD5摘要作密钥
     */
    public String encrypt(String text, String key) {
        // Only an empty key is refused. A key of any other length is accepted because its bytes
        // are replaced by their 16-byte MD5 digest, so a 10-byte key becomes an AES-128 key.
        if (key == null || key.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("加密密钥为空。", "AwsFpyService_2", "imc-rim-common"));
        }
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
            keyBytes = DigestUtils.md5(keyBytes);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            // String.valueOf turns a null text into the four characters "null", which are then
            // encrypted.
            return Base64.encodeBase64String(cipher.doFinal(String.valueOf(text).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("加密失败：%s", "AwsFpyService_3", "imc-rim-common"),
                    e.getMessage()));
        }
    }

    private JSONObject clientOf(long orgId) {
        JSONObject org = getAwsConfig(orgId);
        // An organisation entry counts only with a non-empty client_id. Its client_secret is not
        // checked here, so a missing secret surfaces later in requestToken.
        if (org != null && org.getString(CLIENT_ID) != null && !org.getString(CLIENT_ID).isEmpty()) {
            return org;
        }
        // The tenant fallback may carry null values, which requestToken rejects with IOException.
        Map<String, String> config = ImcConfigUtil.getValue(CONFIG_TYPE);
        JSONObject tenant = new JSONObject();
        tenant.put(CLIENT_ID, config.get("dim_imc_config_fpy_clientid"));
        tenant.put(CLIENT_SECRET, config.get("dim_imc_config_fpy_clientsecret"));
        return tenant;
    }

    private String requestToken(String clientId, String clientSecret) throws IOException {
        // Missing credentials throw IOException. The public callers turn it into null, a returned
        // message or KDBizException.
        if (clientId == null || clientId.isEmpty() || clientSecret == null || clientSecret.isEmpty()) {
            throw new IOException(ResManager.loadKDString("未配置发票云client_id或client_secret。", "AwsFpyService_4",
                    "imc-rim-common"));
        }
        String cached = CacheHelper.get(TOKEN_CACHE_PREFIX + clientId);
        if (cached != null) {
            return cached;
        }
        // sign is the MD5 hex of client_id, client_secret and timestamp concatenated in that
        // order. The same millisecond timestamp is sent in the body so the cloud can recompute the
        // sign, while the secret itself is not sent.
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject body = new JSONObject(true);
        body.put(CLIENT_ID, clientId);
        body.put("sign", MD5.md5Hex(clientId + clientSecret + timestamp));
        body.put("timestamp", timestamp);
        JSONObject response;
        try {
            response = parse(HttpUtil.doPostJson(join(getBaseUrl(), TOKEN_PATH), proxy(), null, body.toJSONString()));
        } catch (KDBizException e) {
            // A KDBizException here is rewrapped as IOException, so requestToken fails with one
            // checked type. One example is a missing base address from getBaseUrl.
            throw new IOException(e.getMessage(), e);
        }
        JSONObject data = response == null ? null : response.getJSONObject("data");
        // A reply without the success code, without data or without access_token throws. The
        // message is the errcode and description joined by a space, or a no-reply message when
        // there was no parsable reply.
        if (!isSuccess(response) || data == null || data.getString("access_token") == null) {
            throw new IOException(response == null ? ResManager.loadKDString("发票云没有应答。", "AwsFpyService_5",
                    "imc-rim-common") : response.getString("errcode") + ' ' + response.getString("description"));
        }
        String token = data.getString("access_token");
        // The token is cached for expires_in minus 60 seconds so it lapses before the cloud's
        // expiry, but for at least 60 seconds. For example, expires_in 7200 gives 7140, while 100,
        // or a missing value read as 0, gives 60.
        CacheHelper.put(TOKEN_CACHE_PREFIX + clientId, token, Math.max(data.getIntValue("expires_in") - 60, 60));
        return token;
    }

    /**
     * Sources are tried in order: parameter config, then deployment fpy.url, then server.url, with
     * blank counting as unset. Trailing slashes are stripped so join can add paths beginning with
     * '/', e.g. "host/api//" becomes "host/api".
     */
    private static String configuredBaseUrl() {
        String url = ImcConfigUtil.getValue(CONFIG_TYPE, "dim_imc_config_fpy_url");
        if (url == null || url.trim().isEmpty()) {
            url = ConfigUtils.getConfigValue("fpy.url");
        }
        if (url == null || url.trim().isEmpty()) {
            url = ConfigUtils.getConfigValue("server.url");
        }
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private String proxy() {
        String proxy = ImcConfigUtil.getValue(CONFIG_TYPE, "dim_imc_config_fpy_proxy");
        // A blank proxy setting is passed to HttpUtil as null.
        return proxy == null || proxy.trim().isEmpty() ? null : proxy.trim();
    }

    private static boolean isSuccess(JSONObject response) {
        return response != null && SUCCESS.equals(response.getString("errcode"));
    }

    private static JSONObject parse(String text) {
        // Empty text yields null rather than an exception, so callers treat no reply and a
        // non-JSON reply alike.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(text);
        } catch (JSONException e) {
            LOGGER.info("发票云应答不是JSON：{}", text);
            return null;
        }
    }

    private static String join(String base, String path) {
        if (path == null || path.isEmpty()) {
            return base;
        }
        // Exactly one separator is inserted when the path has no leading slash. A path with its
        // own slash is appended as it is.
        return path.startsWith("/") ? base + path : base + '/' + path;
    }
}
