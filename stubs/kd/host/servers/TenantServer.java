// Stand-in for the outside servers (not the real ones): the remote tenant of the multi-tenant split and the image
// system, computed from the request and the scenario's "servers" data:
//   "tenant": {"apps": [{"appId", "appSecret", "user"}], "rim_invoice": [ {id, serial_no, saler_name, expense_status, ...} ]}
//   "image":  {"bills": ["<bill id the image system knows>", ...]}
// /api/login issues a token to a known app; the open-API calls must carry it in the access_token header.
package kd.host.servers;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.host.OutsideServer;

/**
 * Answers the remote tenant's open API, which lists, deletes and reads the tenant's rim_invoice
 * rows, and the image system's notify call. Login gives a known app an MD5 token and records it in
 * a static set that outlives a single run; withToken answers only calls whose access_token header
 * is in that set. matches filters the list, and queryInvoice turns the snake_case keys of a row
 * into camelCase.
 */
public final class TenantServer {
    private static final String API = "/kapi/app/rim/RimInvoiceListServiceOpenApiImpl/";
    private static final Set<String> TOKENS = new HashSet<>();

    static {
        OutsideServer.endpoint("/api/login", TenantServer::login);
        OutsideServer.endpoint(API + "queryFpzsInvoiceList", (req, data) -> withToken(req, data, () -> {
            JSONObject p = req.json();
            JSONArray rows = new JSONArray();
            for (Object o : invoices(data)) {
                JSONObject row = (JSONObject) o;
                if (matches(row, p)) {
                    rows.add(row);
                }
            }
            return IntakeCloudServer.ok(rows.toJSONString());
        }));
        OutsideServer.endpoint(API + "deleteRelation", (req, data) -> withToken(req, data, () -> {
            String id = req.json().getString("primaryKeyValue");
            for (Iterator<Object> it = invoices(data).iterator(); it.hasNext();) {
                if (((JSONObject) it.next()).getString("id").equals(id)) {
                    it.remove();
                    return IntakeCloudServer.ok(Boolean.TRUE);
                }
            }
            return IntakeCloudServer.fail("0404", "发票不存在：" + id);
        }));
        OutsideServer.endpoint(API + "queryInvoice", (req, data) -> withToken(req, data, () -> {
            String id = req.json().getString("mainId");
            for (Object o : invoices(data)) {
                JSONObject row = (JSONObject) o;
                if (row.getString("id").equals(id)) {
                    JSONObject invoice = new JSONObject(true);
                    row.forEach((k, v) -> invoice.put(camel(k), v));
                    return IntakeCloudServer.ok(invoice);
                }
            }
            return IntakeCloudServer.ok(new JSONObject());
        }));
        OutsideServer.endpoint("/image/notify", (req, data) -> {
            JSONObject body = req.json();
            JSONObject image = data.getJSONObject("image");
            List<Object> bills = image == null ? null : image.getJSONArray("bills");
            if (bills == null || !bills.contains(body.getString("billId"))) {
                return IntakeCloudServer.fail("0404", "影像系统没有单据：" + body.getString("billId"));
            }
            JSONObject answer = new JSONObject(true);
            answer.put("billId", body.getString("billId"));
            answer.put("received", body.getJSONArray("attachments") == null ? 0 : body.getJSONArray("attachments").size());
            return IntakeCloudServer.ok(answer);
        });
    }

    private TenantServer() {
    }

    /** touched by Servers.start so the endpoints are registered */
    public static void register() {
        // the static block registers the endpoints
    }

    private static synchronized Object login(OutsideServer.Request req, JSONObject data) {
        JSONObject body = req.json();
        JSONObject tenant = data.getJSONObject("tenant");
        JSONArray apps = tenant == null ? null : tenant.getJSONArray("apps");
        for (int i = 0; apps != null && i < apps.size(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.getString("appId").equals(body.getString("appId")) && app.getString("appSecret").equals(body.getString("appSecret"))
                    && app.getString("user").equals(body.getString("user"))) {
                String token = DigestUtils.md5Hex(body.getString("appId") + ':' + body.getString("user") + ':' + TOKENS.size());
                TOKENS.add(token);
                JSONObject answer = new JSONObject(true);
                answer.put("status", true);
                answer.put("data", new JSONObject().fluentPut("access_token", token));
                return answer;
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("status", false);
        answer.put("message", "应用认证失败：" + body.getString("appId"));
        return answer;
    }

    /** the answer of an open-API call of the remote tenant, when it carries a token the tenant issued */
    public static Object withTenantToken(OutsideServer.Request req, JSONObject data, java.util.function.Supplier<Object> answer) {
        return withToken(req, data, answer);
    }

    /** the remote tenant's invoices (servers.tenant.rim_invoice), which its open API may add to */
    public static JSONArray tenantInvoices(JSONObject data) {
        JSONObject tenant = data.getJSONObject("tenant");
        if (tenant != null && tenant.getJSONArray("rim_invoice") == null) {
            tenant.put("rim_invoice", new JSONArray());
        }
        return invoices(data);
    }

    private static synchronized Object withToken(OutsideServer.Request req, JSONObject data, java.util.function.Supplier<Object> answer) {
        return TOKENS.contains(req.headers.get("access_token")) ? answer.get() : IntakeCloudServer.fail("401", "access_token无效");
    }

    private static JSONArray invoices(JSONObject data) {
        JSONObject tenant = data.getJSONObject("tenant");
        JSONArray rows = tenant == null ? null : tenant.getJSONArray("rim_invoice");
        return rows == null ? new JSONArray() : rows;
    }

    /** the folder filters the tenant applies: sellers (supplier folder), unused / used status, seller name search */
    private static boolean matches(JSONObject row, JSONObject p) {
        String saler = String.valueOf(row.getString("saler_name"));
        if ("operate_supplier_invoice".equals(p.getString("listType"))) {
            JSONArray names = p.getJSONArray("salerName");
            JSONArray taxNos = p.getJSONArray("salerTaxNo");
            boolean byName = names != null && !names.isEmpty();
            if (byName ? !names.contains(saler) : taxNos == null || !taxNos.contains(row.getString("saler_tax_no"))) {
                return false;
            }
        } else if (p.getString("search_text") != null && !p.getString("search_text").isEmpty() && !saler.contains(p.getString("search_text"))) {
            return false;
        }
        String status = p.getString("status");
        boolean unused = "1".equals(row.getString("expense_status"));
        return status == null || status.isEmpty() || ("0".equals(status) == unused);
    }

    private static String camel(String field) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : field.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
