// Stand-in for the outside servers (not the real ones): one small HTTP server on 127.0.0.1 and a free port, started by the
// host runner when a scenario's "servers" field asks. It answers only the endpoints the project calls, each answer computed
// from the request and the data the scenario gave it.
package kd.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

/**
 * Sends every request through one handler, which looks up the request path among the registered
 * endpoints. An unknown path gets a 404, and an endpoint that throws gets a 500 with the exception
 * text. Starting the server points server.url, and each named server's url setting, at the same
 * local address.
 */
public final class OutsideServer {
    /** path -> answer from (request, the scenario's data for the servers) */
    private static final Map<String, BiFunction<Request, JSONObject, Object>> ENDPOINTS = new LinkedHashMap<>();
    private static HttpServer server;
    private static JSONObject data = new JSONObject();

    private OutsideServer() {
    }

    /** a request as the endpoint sees it */
    public static class Request {
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final String body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        Request(HttpExchange ex) throws IOException {
            this.path = ex.getRequestURI().getPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    String[] p = kv.split("=", 2);
                    query.put(java.net.URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? java.net.URLDecoder.decode(p[1], "UTF-8") : "");
                }
            }
            for (Map.Entry<String, java.util.List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().isEmpty() ? "" : h.getValue().get(0));
            }
            try (InputStream in = ex.getRequestBody()) {
                this.body = IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        }

        public JSONObject json() {
            try {
                JSONObject o = body == null || body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
                return o == null ? new JSONObject() : o;
            } catch (RuntimeException e) {
                return new JSONObject();
            }
        }
    }

    /** the invoice cloud's success answer */
    public static JSONObject ok(Object payload) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", "0000");
        answer.put("description", "成功");
        answer.put("data", payload);
        return answer;
    }

    /** the invoice cloud's failure answer */
    public static JSONObject fail(String code, String description) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", code);
        answer.put("description", description);
        return answer;
    }

    public static void endpoint(String path, BiFunction<Request, JSONObject, Object> answer) {
        ENDPOINTS.put(path, answer);
    }

    static synchronized void start(JSONObject servers) {
        stop();
        data = servers;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("outside server", e);
        }
        server.createContext("/", OutsideServer::handle);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Host.SETTINGS.put("server.url", url);
        for (String name : servers.keySet()) {
            Host.SETTINGS.put(name + ".url", url);
        }
        Host.print("[server] started " + String.join(",", servers.keySet()));
    }

    static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static String url() {
        return (String) Host.SETTINGS.get("server.url");
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        try {
            Request req = new Request(ex);
            BiFunction<Request, JSONObject, Object> ep = ENDPOINTS.get(req.path);
            if (ep == null) {
                status = 404;
                answer = "{\"errcode\":\"404\",\"description\":\"no endpoint " + req.path + "\"}";
            } else {
                Object r = ep.apply(req, data);
                answer = r instanceof String ? (String) r : JSON.toJSONString(r);
            }
            Host.print("[server] " + ex.getRequestMethod() + " " + req.path + " -> " + status);
        } catch (RuntimeException e) {
            status = 500;
            answer = "{\"errcode\":\"500\",\"description\":\"" + e + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
