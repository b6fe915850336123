// Stand-in for the outside servers (not the real ones): the invoice cloud's three-way match service, computed from the
// request and the scenario's "servers"."fpy"."billMatch" data: {"minDegree": 95, "pendingPolls": 0}.
// /billmatch/apply takes a batch {batchNo, invoices:[{serialNo, items:[{seq, showSeq, discountType, goodsName, num,
// amount}]}], instockBills:[{billId, items:[{uniqueid, materialName, num, amount}]}]} and matches it at once: each
// non-discount invoice line (its amount plus its discount lines') takes the free in-stock line of the same name (the
// goods name without its leading "*category*") and quantity with the highest degree = 100 * (1 - |difference| / larger
// amount), when that is at least minDegree; an invoice is matched only when all its lines are. /billmatch/result
// answers "processing" for the first pendingPolls asks of a batch, then "finished" with the results. Calls must carry an
// access token the cloud issued.
package kd.host.servers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.host.OutsideServer;

public final class BillMatchServer {
    private static final Map<String, JSONArray> BATCHES = new HashMap<>();
    private static final Map<String, Integer> POLLS = new HashMap<>();
    private static Object batchesOf;

    static {
        OutsideServer.endpoint("/billmatch/apply", BillMatchServer::apply);
        OutsideServer.endpoint("/billmatch/result", BillMatchServer::result);
    }

    private BillMatchServer() {
    }

    /** touched by Servers.start so the endpoints are registered */
    public static void register() {
        // the static block registers the endpoints
    }

    private static synchronized Object apply(OutsideServer.Request req, JSONObject data) {
        if (InvoiceCloudServer.clientOf(req, data) == null) {
            return answer("A0220", "access_token无效", null);
        }
        reset(data);
        JSONObject body = req.json();
        String batchNo = body.getString("batchNo");
        if (batchNo == null || body.getJSONArray("invoices") == null || body.getJSONArray("instockBills") == null) {
            return answer("A0400", "batchNo、invoices、instockBills不能为空", null);
        }
        BATCHES.put(batchNo, match(body, settings(data).getBigDecimal("minDegree") == null ? new BigDecimal("95")
                : settings(data).getBigDecimal("minDegree")));
        POLLS.put(batchNo, 0);
        JSONObject accepted = new JSONObject(true);
        accepted.put("batchNo", batchNo);
        accepted.put("invoiceCount", body.getJSONArray("invoices").size());
        return answer("0000", "成功", accepted);
    }

    private static synchronized Object result(OutsideServer.Request req, JSONObject data) {
        if (InvoiceCloudServer.clientOf(req, data) == null) {
            return answer("A0220", "access_token无效", null);
        }
        reset(data);
        String batchNo = req.json().getString("batchNo");
        JSONArray results = BATCHES.get(batchNo);
        if (results == null) {
            return answer("A0404", "批次不存在：" + batchNo, null);
        }
        int polls = POLLS.merge(batchNo, 1, Integer::sum);
        JSONObject state = new JSONObject(true);
        state.put("batchNo", batchNo);
        if (polls <= settings(data).getIntValue("pendingPolls")) {
            state.put("status", "processing");
        } else {
            state.put("status", "finished");
            state.put("results", results);
        }
        return answer("0000", "成功", state);
    }

    private static JSONArray match(JSONObject body, BigDecimal minDegree) {
        Set<String> taken = new HashSet<>();
        JSONArray results = new JSONArray();
        JSONArray invoices = body.getJSONArray("invoices");
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONArray items = invoice.getJSONArray("items") == null ? new JSONArray() : invoice.getJSONArray("items");
            JSONArray relations = new JSONArray();
            Set<String> takenHere = new HashSet<>();
            String missing = null;
            for (int j = 0; j < items.size() && missing == null; j++) {
                JSONObject line = items.getJSONObject(j);
                if ("1".equals(line.getString("discountType"))) {
                    continue;
                }
                BigDecimal amount = amount(line);
                for (int k = 0; k < items.size(); k++) {
                    JSONObject other = items.getJSONObject(k);
                    if ("1".equals(other.getString("discountType")) && line.getString("showSeq").equals(other.getString("showSeq"))) {
                        amount = amount.add(amount(other));
                    }
                }
                JSONObject best = null;
                BigDecimal bestDegree = null;
                JSONArray bills = body.getJSONArray("instockBills");
                for (int b = 0; b < bills.size(); b++) {
                    JSONArray lines = bills.getJSONObject(b).getJSONArray("items");
                    for (int k = 0; lines != null && k < lines.size(); k++) {
                        JSONObject stock = lines.getJSONObject(k);
                        String key = bills.getJSONObject(b).getString("billId") + "/" + stock.getString("uniqueid");
                        if (taken.contains(key) || !name(line.getString("goodsName")).equals(name(stock.getString("materialName")))
                                || !sameNum(line.getBigDecimal("num"), stock.getBigDecimal("num"))) {
                            continue;
                        }
                        BigDecimal degree = degree(amount, amount(stock));
                        if (degree.compareTo(minDegree) >= 0 && (bestDegree == null || degree.compareTo(bestDegree) > 0)) {
                            bestDegree = degree;
                            best = new JSONObject(true);
                            best.put("invoiceSeq", line.getString("seq"));
                            best.put("billId", bills.getJSONObject(b).getLong("billId"));
                            best.put("uniqueid", stock.getString("uniqueid"));
                            best.put("degree", degree);
                            best.put("key", key);
                        }
                    }
                }
                if (best == null) {
                    missing = "第" + line.getString("showSeq") + "行" + line.getString("goodsName") + "没有可匹配的入库单明细";
                } else {
                    String key = (String) best.remove("key");
                    taken.add(key);
                    takenHere.add(key);
                    relations.add(best);
                }
            }
            JSONObject result = new JSONObject(true);
            result.put("serialNo", invoice.getString("serialNo"));
            if (missing == null && !relations.isEmpty()) {
                result.put("matched", true);
                result.put("relations", relations);
            } else {
                taken.removeAll(takenHere);
                result.put("matched", false);
                result.put("description", missing == null ? "发票没有明细" : missing);
            }
            results.add(result);
        }
        return results;
    }

    private static String name(String text) {
        String name = text == null ? "" : text.trim();
        if (name.startsWith("*") && name.indexOf('*', 1) > 0) {
            name = name.substring(name.indexOf('*', 1) + 1).trim();
        }
        return name;
    }

    private static boolean sameNum(BigDecimal a, BigDecimal b) {
        return a == null || b == null || a.compareTo(b) == 0;
    }

    private static BigDecimal amount(JSONObject line) {
        return line.getBigDecimal("amount") == null ? BigDecimal.ZERO : line.getBigDecimal("amount");
    }

    private static BigDecimal degree(BigDecimal a, BigDecimal b) {
        BigDecimal larger = a.abs().max(b.abs());
        if (larger.signum() == 0) {
            return new BigDecimal("100.00");
        }
        return BigDecimal.ONE.subtract(a.subtract(b).abs().divide(larger, 6, RoundingMode.HALF_UP))
                .multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
    }

    private static void reset(JSONObject data) {
        if (data != batchesOf) {
            BATCHES.clear();
            POLLS.clear();
            batchesOf = data;
        }
    }

    private static JSONObject settings(JSONObject data) {
        JSONObject cloud = data.getJSONObject(InvoiceCloudServer.NAME);
        JSONObject settings = cloud == null ? null : cloud.getJSONObject("billMatch");
        return settings == null ? new JSONObject() : settings;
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
