// Stand-in for the outside servers (not the real ones): the invoice cloud's message long-poll for invoices collected in its
// mini program, its asynchronous AI-recognition results, and a customer's callback receiver, computed from the request and
// the scenario's "servers" data:
//   "fpy": {"miniProgram": {"<tenant key>": [ {"msgId", "data": [ {...invoice as the cloud holds it, userPhoneList} ]} ]},
//           "aiTasks": {"<taskId>": {"taskStatus", "errorCode", "errorMessage", "items": [...]}}}
//   "callback": {"<path>": {"headers": {"<name>": "<value the receiver requires>"}}}
// A poll hands out the key's next message not handed out yet, and an empty body when none is left (the long poll ends
// with nothing); a receipt acknowledges a message handed out to that key. A result query answers every task asked for
// (an unknown task as FAILED 2004). The receiver accepts a post to a configured path carrying the required headers.
// A scenario names a receiver in rim_cb_config.callback_address as "outside:<path>"; once the server runs, register() turns
// that into the server's address. Cloud calls must carry a token the cloud issued.
package kd.host.servers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Host;
import kd.host.OutsideServer;

public final class MessageCloudServer {
    private static final String OUTSIDE = "outside:";
    /** messages handed out and acknowledged, per key + msgId, for the data they came from */
    private static final Set<String> HANDED_OUT = new HashSet<>();
    private static final Map<String, Boolean> ACKED = new HashMap<>();
    private static Object stateOf;

    static {
        OutsideServer.endpoint("/m18/msg/polling", MessageCloudServer::poll);
        OutsideServer.endpoint("/m18/msg/receipt", MessageCloudServer::receipt);
        OutsideServer.endpoint("/m5/recognition/ai/result", MessageCloudServer::aiResult);
    }

    private MessageCloudServer() {
    }

    /** touched by Servers.start once the server runs: registers the endpoints and binds "outside:" callback addresses */
    public static void register() {
        if (OutsideServer.url() == null) {
            return;
        }
        for (DynamicObject cb : Host.STORE.table("rim_cb_config").values()) {
            String address = cb.getString("callback_address");
            if (address != null && address.startsWith(OUTSIDE)) {
                String path = address.substring(OUTSIDE.length());
                OutsideServer.endpoint(path, (req, d) -> receive(path, req, d));
                cb.set("callback_address", OutsideServer.url() + path);
            }
        }
    }

    private static synchronized Object poll(OutsideServer.Request req, JSONObject data) {
        if (InvoiceCloudServer.clientOf(req, data) == null) {
            return OutsideServer.fail("A0220", "access_token无效");
        }
        reset(data);
        String key = req.query.get("key");
        JSONArray messages = messages(data, key);
        for (int i = 0; i < messages.size(); i++) {
            JSONObject msg = messages.getJSONObject(i);
            if (HANDED_OUT.add(key + '|' + msg.getString("msgId"))) {
                return OutsideServer.ok(msg);
            }
        }
        return "";
    }

    private static synchronized Object receipt(OutsideServer.Request req, JSONObject data) {
        if (InvoiceCloudServer.clientOf(req, data) == null) {
            return OutsideServer.fail("A0220", "access_token无效");
        }
        reset(data);
        String id = req.query.get("key") + '|' + req.query.get("msgId");
        if (!HANDED_OUT.contains(id)) {
            return OutsideServer.fail("A0404", "消息不存在：" + req.query.get("msgId"));
        }
        if (ACKED.put(id, Boolean.TRUE) != null) {
            return OutsideServer.fail("A0409", "消息已确认：" + req.query.get("msgId"));
        }
        return OutsideServer.ok(new JSONObject());
    }

    private static Object aiResult(OutsideServer.Request req, JSONObject data) {
        if (InvoiceCloudServer.clientOf(req, data) == null) {
            return OutsideServer.fail("A0220", "access_token无效");
        }
        JSONArray taskIds = req.json().getJSONArray("taskIds");
        if (taskIds == null || taskIds.isEmpty()) {
            return OutsideServer.fail("1200", "taskIds不能为空");
        }
        JSONObject fpy = data.getJSONObject(InvoiceCloudServer.NAME);
        JSONObject tasks = fpy == null || fpy.getJSONObject("aiTasks") == null ? new JSONObject() : fpy.getJSONObject("aiTasks");
        JSONArray answers = new JSONArray();
        for (int i = 0; i < taskIds.size(); i++) {
            String taskId = taskIds.getString(i);
            JSONObject task = tasks.getJSONObject(taskId);
            JSONObject answer = new JSONObject(true);
            answer.put("taskId", taskId);
            if (task == null) {
                answer.put("taskStatus", "FAILED");
                answer.put("errorCode", "2004");
                answer.put("errorMessage", "任务不存在");
            } else {
                answer.putAll(task);
            }
            answers.add(answer);
        }
        return OutsideServer.ok(answers);
    }

    private static Object receive(String path, OutsideServer.Request req, JSONObject data) {
        JSONObject receivers = data.getJSONObject("callback");
        JSONObject receiver = receivers == null ? null : receivers.getJSONObject(path);
        JSONObject answer = new JSONObject(true);
        if (receiver == null || req.json().getString("taskId") == null) {
            answer.put("errorCode", "1002");
            answer.put("errorMessage", receiver == null ? "未知的回调地址" : "缺少taskId");
            return answer;
        }
        JSONObject required = receiver.getJSONObject("headers");
        for (String name : required == null ? new HashSet<String>() : required.keySet()) {
            if (!required.getString(name).equals(req.headers.get(name.toLowerCase()))) {
                answer.put("errorCode", "1001");
                answer.put("errorMessage", "认证失败：" + name);
                return answer;
            }
        }
        Host.print("[server] callback " + path + " received " + req.json().getString("taskId") + " errorCode="
                + req.json().getString("errorCode") + " data=" + req.json().getJSONArray("data"));
        answer.put("errorCode", "0000");
        answer.put("errorMessage", "成功");
        return answer;
    }

    private static JSONArray messages(JSONObject data, String key) {
        JSONObject fpy = data.getJSONObject(InvoiceCloudServer.NAME);
        JSONObject mini = fpy == null ? null : fpy.getJSONObject("miniProgram");
        JSONArray messages = mini == null || key == null ? null : mini.getJSONArray(key);
        return messages == null ? new JSONArray() : messages;
    }

    private static void reset(JSONObject data) {
        if (data != stateOf) {
            HANDED_OUT.clear();
            ACKED.clear();
            stateOf = data;
        }
    }
}
