// Stand-in for the outside servers (not the real ones): the source ERP's purchase in-stock bills, computed from the
// request and the scenario's "servers"."instock" data: {"token": "…" (optional), "bills": [{billno, biztime, …,
// billentry: […]}]}. /purchase/instock/query {startDate, endDate, pageNo, pageSize} lists the bills whose biztime day
// lies in the range, ordered by billno, one page at a time: {status, message, data {rows, lastPage, totalCount}}.
// When a token is given, the request header accessToken must carry it.
package kd.host.servers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.host.OutsideServer;

public final class InStockServer {
    public static final String NAME = "instock";

    static {
        OutsideServer.endpoint("/purchase/instock/query", InStockServer::query);
    }

    private InStockServer() {
    }

    /** touched by Servers.start so the endpoint is registered */
    public static void register() {
        // the static block registers the endpoint
    }

    private static Object query(OutsideServer.Request req, JSONObject data) {
        JSONObject erp = data.getJSONObject(NAME) == null ? new JSONObject() : data.getJSONObject(NAME);
        JSONObject answer = new JSONObject(true);
        String token = erp.getString("token");
        if (token != null && !token.equals(req.headers.get("accesstoken"))) {
            answer.put("status", false);
            answer.put("message", "accessToken无效");
            return answer;
        }
        JSONObject body = req.json();
        String start = body.getString("startDate");
        String end = body.getString("endDate");
        List<JSONObject> found = new ArrayList<>();
        JSONArray bills = erp.getJSONArray("bills");
        for (int i = 0; bills != null && i < bills.size(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            String day = String.valueOf(bill.getString("biztime"));
            day = day.length() > 10 ? day.substring(0, 10) : day;
            if ((start == null || day.compareTo(start) >= 0) && (end == null || day.compareTo(end) <= 0)) {
                found.add(bill);
            }
        }
        found.sort(Comparator.comparing(b -> String.valueOf(b.getString("billno"))));
        int size = Math.max(body.getIntValue("pageSize"), 1);
        int from = Math.max(body.getIntValue("pageNo") - 1, 0) * size;
        JSONObject page = new JSONObject(true);
        page.put("rows", found.subList(Math.min(from, found.size()), Math.min(from + size, found.size())));
        page.put("lastPage", from + size >= found.size());
        page.put("totalCount", found.size());
        answer.put("status", true);
        answer.put("message", "");
        answer.put("data", page);
        return answer;
    }
}
