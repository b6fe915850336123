// Stand-in for the outside servers (not the real ones): the invoice cloud's tax-authority document pool, computed from the
// request and the scenario's "servers"."fpy"."taxPool" data:
//   [{"invoiceId", "ouNo", "invoiceNo", "invoiceDate", "currency", "totalAmount", "totalTaxAmount", "salerName",
//     "salerTaxNo", "buyerName", "buyerTaxNo", "pdfUrl", "status" ("Valid", "Rejected", "Cancelled"), "updateTime"}]
// Documents are listed for the buyer tax no that has a client at the cloud; a reject or cancel changes a "Valid"
// document's status (kept for the rest of the run). Calls must carry an access token the cloud issued.
package kd.host.servers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.host.OutsideServer;

public final class TaxPoolServer {

    static {
        OutsideServer.endpoint("/base/taxpool/documents", TaxPoolServer::documents);
        OutsideServer.endpoint("/base/taxpool/state", TaxPoolServer::state);
    }

    private TaxPoolServer() {
    }

    /** touched by Servers.start so the endpoints are registered */
    public static void register() {
        // the static block registers the endpoints
    }

    private static Object documents(OutsideServer.Request req, JSONObject data) {
        if (InvoiceCloudServer.clientOf(req, data) == null) {
            return answer("A0220", "access_token无效", null);
        }
        JSONObject body = req.json();
        String taxNo = body.getString("taxNo");
        if (!hasClient(data, taxNo)) {
            return answer("A0404", "税号未开通发票云：" + taxNo, null);
        }
        String since = body.getString("startTime");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject doc : pool(data)) {
            if (taxNo.equals(doc.getString("buyerTaxNo"))
                    && (since == null || String.valueOf(doc.getString("updateTime")).compareTo(since) >= 0)) {
                found.add(doc);
            }
        }
        found.sort(Comparator.comparing(d -> String.valueOf(d.getString("updateTime"))));
        int size = Math.max(body.getIntValue("pageSize"), 1);
        int from = Math.max(body.getIntValue("pageNo") - 1, 0) * size;
        JSONObject page = new JSONObject(true);
        page.put("total", found.size());
        page.put("documents", found.subList(Math.min(from, found.size()), Math.min(from + size, found.size())));
        return answer("0000", "成功", page);
    }

    private static Object state(OutsideServer.Request req, JSONObject data) {
        if (InvoiceCloudServer.clientOf(req, data) == null) {
            return answer("A0220", "access_token无效", null);
        }
        JSONObject body = req.json();
        JSONObject doc = null;
        for (JSONObject d : pool(data)) {
            if (d.getString("invoiceId") != null && d.getString("invoiceId").equals(body.getString("invoiceId"))) {
                doc = d;
            }
        }
        if (doc == null || !String.valueOf(doc.getString("ouNo")).equals(body.getString("ouNo"))) {
            return answer("A0404", "单据不存在：" + body.getString("invoiceId"), null);
        }
        String operation = body.getString("operation");
        String target = "reject".equals(operation) ? "Rejected" : "cancel".equals(operation) ? "Cancelled" : null;
        if (target == null) {
            return answer("A0400", "不支持的操作：" + operation, null);
        }
        JSONObject result = new JSONObject(true);
        result.put("invoiceId", doc.getString("invoiceId"));
        String reason = body.getString("reason");
        if (reason == null || reason.trim().isEmpty()) {
            result.put("status", "Failure");
            result.put("errorMessage", "原因不能为空");
        } else if (!"Valid".equals(doc.getString("status"))) {
            result.put("status", "Failure");
            result.put("errorMessage", "单据状态为" + doc.getString("status") + "，不能" + ("reject".equals(operation) ? "拒绝" : "取消"));
        } else {
            doc.put("status", target);
            doc.put("reason", reason);
            doc.put("updateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            result.put("status", target);
        }
        return answer("0000", "成功", result);
    }

    private static List<JSONObject> pool(JSONObject data) {
        JSONObject cloud = data.getJSONObject(InvoiceCloudServer.NAME);
        JSONArray docs = cloud == null ? null : cloud.getJSONArray("taxPool");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; docs != null && i < docs.size(); i++) {
            list.add(docs.getJSONObject(i));
        }
        return list;
    }

    private static boolean hasClient(JSONObject data, String taxNo) {
        JSONObject cloud = data.getJSONObject(InvoiceCloudServer.NAME);
        JSONArray clients = cloud == null ? null : cloud.getJSONArray("clients");
        for (int i = 0; taxNo != null && clients != null && i < clients.size(); i++) {
            if (taxNo.equals(clients.getJSONObject(i).getString("taxNo"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject answer(String code, String description, Object payload) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", code);
        answer.put("description", description);
        if (payload != null) {
            answer.put("data", payload);
        }
        return answer;
    }
}
