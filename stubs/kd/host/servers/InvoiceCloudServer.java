// Stand-in for the outside servers (not the real ones): the invoice cloud's access token, global and org settings and
// tax-pool initialisation, computed from the request and the scenario's "servers"."fpy" data:
//   {"clients": [{"client_id", "client_secret", "taxNo" (optional: the org client of that tax no), "expires_in"}],
//    "global": {...settings every client may read...}}
// A token is issued for a client whose sign md5(client_id + client_secret + timestamp) matches, and later calls must
// carry one it issued (?access_token=...). Other endpoints can check tokens with clientOf(request, data).
package kd.host.servers;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.host.OutsideServer;

public final class InvoiceCloudServer {
    public static final String NAME = "fpy";
    private static final Map<String, JSONObject> TOKENS = new HashMap<>();
    private static Object tokensOf;

    static {
        OutsideServer.endpoint("/base/oauth/token", InvoiceCloudServer::token);
        OutsideServer.endpoint("/base/config/global", (req, data) -> withClient(req, data, client -> ok(cloud(data).getJSONObject("global"))));
        OutsideServer.endpoint("/base/config/org", (req, data) -> withClient(req, data, client -> {
            JSONObject org = clientByTaxNo(data, req.json().getString("taxNo"));
            if (org == null) {
                return OutsideServer.fail("A0404", "税号未开通发票云：" + req.json().getString("taxNo"));
            }
            JSONObject settings = new JSONObject(true);
            settings.put("client_id", org.getString("client_id"));
            settings.put("client_secret", org.getString("client_secret"));
            settings.put("taxNo", org.getString("taxNo"));
            return ok(settings);
        }));
        OutsideServer.endpoint("/base/taxpool/config", (req, data) -> withClient(req, data, client -> {
            String taxNo = req.json().getString("taxNo");
            if (clientByTaxNo(data, taxNo) == null) {
                return OutsideServer.fail("A0404", "税号未开通发票云：" + taxNo);
            }
            JSONObject done = new JSONObject(true);
            done.put("taxNo", taxNo);
            done.put("orgId", req.json().get("orgId"));
            return ok(done);
        }));
    }

    private InvoiceCloudServer() {
    }

    /** touched by Servers.start so the endpoints are registered */
    public static void register() {
        // the static block registers the endpoints
    }

    /** the client a request's access_token was issued to, or null */
    public static synchronized JSONObject clientOf(OutsideServer.Request req, JSONObject data) {
        return data == tokensOf ? TOKENS.get(req.query.get("access_token")) : null;
    }

    private static synchronized Object token(OutsideServer.Request req, JSONObject data) {
        if (data != tokensOf) {
            TOKENS.clear();
            tokensOf = data;
        }
        JSONObject body = req.json();
        String clientId = body.getString("client_id");
        JSONObject client = null;
        JSONArray clients = cloud(data).getJSONArray("clients");
        for (int i = 0; clients != null && i < clients.size(); i++) {
            if (clientId != null && clientId.equals(clients.getJSONObject(i).getString("client_id"))) {
                client = clients.getJSONObject(i);
            }
        }
        if (client == null || !DigestUtils.md5Hex(clientId + client.getString("client_secret") + body.getString("timestamp"))
                .equals(body.getString("sign"))) {
            return OutsideServer.fail("A0201", "签名认证不通过");
        }
        String token = DigestUtils.md5Hex(clientId + ':' + body.getString("timestamp") + ':' + TOKENS.size());
        TOKENS.put(token, client);
        JSONObject answer = new JSONObject(true);
        answer.put("access_token", token);
        answer.put("expires_in", client.getIntValue("expires_in") > 0 ? client.getIntValue("expires_in") : 7200);
        return ok(answer);
    }

    private static Object withClient(OutsideServer.Request req, JSONObject data,
            java.util.function.Function<JSONObject, Object> answer) {
        JSONObject client = clientOf(req, data);
        return client == null ? OutsideServer.fail("A0220", "access_token无效") : answer.apply(client);
    }

    private static JSONObject clientByTaxNo(JSONObject data, String taxNo) {
        JSONArray clients = cloud(data).getJSONArray("clients");
        for (int i = 0; taxNo != null && clients != null && i < clients.size(); i++) {
            if (taxNo.equals(clients.getJSONObject(i).getString("taxNo"))) {
                return clients.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject cloud(JSONObject data) {
        JSONObject cloud = data.getJSONObject(NAME);
        return cloud == null ? new JSONObject() : cloud;
    }

    /** a success answer; no payload gives an empty data object */
    public static JSONObject ok(Object payload) {
        return OutsideServer.ok(payload == null ? new JSONObject() : payload);
    }
}
