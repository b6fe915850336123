/*
 * Sends GET and JSON POST requests through Apache HttpClient instances that all share one pooled
 * connection manager. getConnection caches one client per trimmed proxy string, so null and ""
 * share the direct client. execute borrows a client, reads the whole body as UTF-8 and always
 * releases the connection in finally. Non-200 responses are only logged and their body is still
 * returned, while I/O failures become a KDBizException.
 */
package kd.imc.rim.common.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP 调用（Apache HttpClient），按代理复用连接池
 */
public class HttpUtil {
    private static final Log LOGGER = LogFactory.getLog(HttpUtil.class);
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int SOCKET_TIMEOUT = 60000;
    private static final PoolingHttpClientConnectionManager POOL = new PoolingHttpClientConnectionManager();
    private static final Map<String, HttpClient> CLIENTS = new ConcurrentHashMap<>(4);

    static {
        // These limits apply across all clients: 200 connections in total and 50 to any one host.
        POOL.setMaxTotal(200);
        POOL.setDefaultMaxPerRoute(50);
    }

    /**
     * 连接池中的客户端；proxy 为“主机:端口”时经该代理访问
     */
    public static HttpClient getConnection(String proxy) {
        String key = proxy == null ? "" : proxy.trim();
        // computeIfAbsent builds each client once per key, even under concurrent calls. If the
        // port is not a number, parseInt throws and no client is stored for that key.
        return CLIENTS.computeIfAbsent(key, p -> {
            RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
                    .setConnectionRequestTimeout(CONNECT_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT);
            if (!p.isEmpty()) {
                int colon = p.lastIndexOf(':');
                // Example: "proxyhost:8080" splits at the last colon into a host and port 8080.
                // Text with no colon, or with the colon first, becomes a host on the scheme's
                // default port.
                config.setProxy(colon > 0 ? new HttpHost(p.substring(0, colon), Integer.parseInt(p.substring(colon + 1)))
                        : new HttpHost(p));
            }
            // Marking the manager as shared stops any one client from shutting down the pool that
            // the other clients use.
            return HttpClients.custom().setConnectionManager(POOL).setConnectionManagerShared(true)
                    .setDefaultRequestConfig(config.build()).build();
        });
    }

    /**
     * GET，返回响应体；proxy 为代理（“主机:端口”，可为null）
     */
    public static String doGet(String url, Object proxy) {
        return execute(new HttpGet(url), proxy);
    }

    /**
     * POST JSON，返回响应体
     */
    public static String doPostJson(String url, Object proxy, Map<String, String> headers, String json) {
        HttpPost post = new HttpPost(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Headers with a null name or value are skipped, and a null body is sent as an
                // empty JSON entity.
                if (header.getKey() != null && header.getValue() != null) {
                    post.setHeader(header.getKey(), header.getValue());
                }
            }
        }
        post.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
        return execute(post, proxy);
    }

    private static String execute(HttpRequestBase request, Object proxy) {
        try {
            HttpResponse response = getConnection(proxy == null ? null : proxy.toString()).execute(request);
            String body = response.getEntity() == null ? null
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
                LOGGER.info("HTTP {} {} 返回 {}：{}", request.getMethod(), request.getURI(), status, body);
            }
            return body;
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("请求%1$s失败：%2$s", "HttpUtil_0",
                    "imc-rim-common"), request.getURI(), e.getMessage()));
        } finally {
            request.releaseConnection();
        }
    }
}
