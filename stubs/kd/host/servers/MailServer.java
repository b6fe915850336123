// Stand-in for the outside servers (not the real ones): the invoice cloud's mail service, computed from the request and
// the scenario's "servers"."mail" data:
//   {"mailboxes": [{"mailAddress", "authCode", "imapAddress", "smtpAddress",
//                   "messages": [{"uuid", "subject", "from", "receivedTime" (yyyy-MM-dd HH:mm:ss),
//                                 "attachments": [{"name", "content" (text), "invoice": {"invoiceType" (cloud type),
//                                                  "invoiceNo", "invoiceCode", "invoiceDate", "totalAmount", "salerName"}}]}]}],
//    "configs": [{"mailAddress", "orgId", "authCode", "imapAddress", "port", "enable" (1/0), "filterTag"}]}
// A config is kept per mail address once the mailbox accepts its login (IMAP address and auth code); a pull logs in with
// the config and hands out the messages received after the start time (a filterTag "field op value" on mail_title,
// send_address or file_type is applied); a task id names each message; its attachments are handed out by task id (content
// Base64); a send logs in to SMTP and is recorded in the mailbox's "sent" list and printed. Calls must carry an invoice
// cloud access token.
package kd.host.servers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.host.Host;
import kd.host.OutsideServer;

public final class MailServer {
    public static final String NAME = "mail";
    private static final Pattern FILTER = Pattern.compile("^(\\w+)\\s+(=|!=|<>|like|not like)\\s+'?(.*?)'?$");

    static {
        OutsideServer.endpoint("/m17/mail/config", (req, data) -> withToken(req, data, () -> config(req.json(), data)));
        OutsideServer.endpoint("/m17/mail/enable", (req, data) -> withToken(req, data, () -> enable(req.json(), data)));
        OutsideServer.endpoint("/m17/mail/pull", (req, data) -> withToken(req, data, () -> pull(req.json(), data)));
        OutsideServer.endpoint("/m17/mail/files", (req, data) -> withToken(req, data, () -> files(req.json(), data)));
        OutsideServer.endpoint("/m17/mail/send", (req, data) -> withToken(req, data, () -> send(req.json(), data)));
    }

    private MailServer() {
    }

    /** touched by Servers.start so the endpoints are registered */
    public static void register() {
        // the static block registers the endpoints
    }

    private static synchronized Object config(JSONObject body, JSONObject data) {
        String address = body.getString("mailAddress");
        JSONObject box = mailbox(data, address);
        if (box == null || !same(box.getString("authCode"), body.getString("authCode"))
                || box.getString("imapAddress") != null && !same(box.getString("imapAddress"), body.getString("imapAddress"))) {
            return OutsideServer.fail("M0401", "邮箱登录失败，请检查收票邮箱、IMAP服务器和授权码：" + address);
        }
        JSONObject config = configOf(data, address);
        if (config == null) {
            config = new JSONObject(true);
            config.put("enable", 1);
            list(mail(data), "configs").add(config);
        }
        for (String k : new String[]{"orgId", "mailName", "mailAddress", "imapAddress", "port", "authCode", "pullEncrypt",
                "invoiceRegion", "filterTag"}) {
            config.put(k, body.get(k));
        }
        Host.print("[mail] config " + address + " org " + body.get("orgId") + " filterTag " + body.get("filterTag"));
        JSONObject done = new JSONObject(true);
        done.put("mailAddress", address);
        done.put("enable", config.get("enable"));
        return OutsideServer.ok(done);
    }

    private static synchronized Object enable(JSONObject body, JSONObject data) {
        JSONArray addresses = body.getJSONArray("mailAddressList");
        if (addresses == null || addresses.isEmpty()) {
            return OutsideServer.fail("M0400", "邮箱地址不能为空");
        }
        for (int i = 0; i < addresses.size(); i++) {
            if (configOf(data, addresses.getString(i)) == null) {
                return OutsideServer.fail("M0404", "邮箱配置不存在：" + addresses.getString(i));
            }
        }
        boolean delete = body.getIntValue("deleteFlag") == 1;
        Host.print("[mail] " + (delete ? "delete " : body.getIntValue("enable") == 1 ? "enable " : "disable ") + addresses);
        for (int i = 0; i < addresses.size(); i++) {
            JSONObject config = configOf(data, addresses.getString(i));
            if (delete) {
                list(mail(data), "configs").remove(config);
            } else {
                config.put("enable", body.getIntValue("enable"));
            }
        }
        JSONObject done = new JSONObject(true);
        done.put("mailAddressList", addresses);
        done.put(delete ? "deleted" : "enable", delete ? addresses.size() : body.getIntValue("enable"));
        return OutsideServer.ok(done);
    }

    private static synchronized Object pull(JSONObject body, JSONObject data) {
        String address = body.getString("mailAddress");
        JSONObject config = configOf(data, address);
        if (config == null || config.getIntValue("enable") != 1) {
            return OutsideServer.fail("M0404", "邮箱未配置或未启用：" + address);
        }
        JSONObject box = mailbox(data, address);
        if (box == null || !same(box.getString("authCode"), config.getString("authCode"))) {
            return OutsideServer.fail("M0401", "邮箱登录失败：" + address);
        }
        String since = body.getString("startTime");
        String synTime = since;
        JSONArray mails = new JSONArray();
        for (Object o : list(box, "messages")) {
            JSONObject m = (JSONObject) o;
            String received = String.valueOf(m.getString("receivedTime"));
            if (since != null && received.compareTo(since) <= 0 || !matches(config.getString("filterTag"), m)) {
                continue;
            }
            JSONObject mail = new JSONObject(true);
            mail.put("mailUuid", m.getString("uuid"));
            mail.put("taskId", taskId(address, m));
            mail.put("subject", m.getString("subject"));
            mail.put("from", m.getString("from"));
            mail.put("receivedTime", received);
            mail.put("fileNum", list(m, "attachments").size());
            mail.put("fileTypes", fileTypes(m));
            mails.add(mail);
            synTime = synTime == null || received.compareTo(synTime) > 0 ? received : synTime;
        }
        JSONObject result = new JSONObject(true);
        result.put("mails", mails);
        result.put("synTime", synTime);
        return OutsideServer.ok(result);
    }

    private static synchronized Object files(JSONObject body, JSONObject data) {
        String taskId = body.getString("taskId");
        for (Object b : list(mail(data), "mailboxes")) {
            JSONObject box = (JSONObject) b;
            for (Object o : list(box, "messages")) {
                JSONObject m = (JSONObject) o;
                if (!taskId(box.getString("mailAddress"), m).equals(taskId)) {
                    continue;
                }
                JSONArray files = new JSONArray();
                for (Object a : list(m, "attachments")) {
                    JSONObject att = (JSONObject) a;
                    JSONObject file = new JSONObject(true);
                    file.put("fileName", att.getString("name"));
                    file.put("fileType", type(att.getString("name")));
                    file.put("content", Base64.getEncoder().encodeToString(
                            String.valueOf(att.getString("content")).getBytes(StandardCharsets.UTF_8)));
                    if (att.getJSONObject("invoice") != null) {
                        file.putAll(att.getJSONObject("invoice"));
                    }
                    files.add(file);
                }
                JSONObject result = new JSONObject(true);
                result.put("taskId", taskId);
                result.put("files", files);
                return OutsideServer.ok(result);
            }
        }
        return OutsideServer.fail("M0404", "邮件任务不存在：" + taskId);
    }

    private static synchronized Object send(JSONObject body, JSONObject data) {
        String from = body.getString("mailAddress");
        JSONObject box = mailbox(data, from);
        if (box == null || !same(box.getString("smtpAddress"), body.getString("smtpAddress"))
                || !same(box.getString("authCode"), body.getString("authCode")) || body.getIntValue("sendPort") <= 0) {
            return OutsideServer.fail("M0401", "SMTP登录失败：" + from);
        }
        String to = body.getString("to");
        if (to == null || to.trim().isEmpty()) {
            return OutsideServer.fail("M0400", "收件人不能为空");
        }
        JSONArray sent = list(box, "sent");
        JSONObject mail = new JSONObject(true);
        mail.put("messageId", from + "#" + (sent.size() + 1));
        mail.put("to", to);
        mail.put("subject", body.getString("subject"));
        mail.put("content", body.getString("content"));
        mail.put("inReplyTo", body.getString("inReplyTo"));
        sent.add(mail);
        Host.print("[mail] sent " + from + " -> " + to + " \"" + body.getString("subject") + "\" " + body.getString("content"));
        JSONObject result = new JSONObject(true);
        result.put("messageId", mail.getString("messageId"));
        return OutsideServer.ok(result);
    }

    /** a message's task id: the mailbox and the message's uuid */
    private static String taskId(String address, JSONObject message) {
        return address + '/' + message.getString("uuid");
    }

    private static String fileTypes(JSONObject message) {
        List<String> types = new ArrayList<>();
        for (Object a : list(message, "attachments")) {
            String t = type(((JSONObject) a).getString("name"));
            if (!types.contains(t)) {
                types.add(t);
            }
        }
        return String.join(",", types);
    }

    private static String type(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** a filterTag of one condition on mail_title, send_address or file_type; none or another form lets every mail pass */
    private static boolean matches(String filterTag, JSONObject message) {
        Matcher f = filterTag == null ? null : FILTER.matcher(filterTag.trim());
        if (f == null || !f.matches()) {
            return true;
        }
        String field = f.group(1);
        String value = "mail_title".equals(field) ? message.getString("subject")
                : "send_address".equals(field) ? message.getString("from") : "file_type".equals(field) ? fileTypes(message) : null;
        if (value == null) {
            return true;
        }
        String want = f.group(3);
        boolean hit = f.group(2).endsWith("like") ? value.contains(want.replace("%", "")) : value.equals(want);
        return f.group(2).startsWith("=") || "like".equals(f.group(2)) ? hit : !hit;
    }

    private static JSONObject mailbox(JSONObject data, String address) {
        for (Object b : list(mail(data), "mailboxes")) {
            if (address != null && address.equalsIgnoreCase(((JSONObject) b).getString("mailAddress"))) {
                return (JSONObject) b;
            }
        }
        return null;
    }

    private static JSONObject configOf(JSONObject data, String address) {
        for (Object c : list(mail(data), "configs")) {
            if (address != null && address.equalsIgnoreCase(((JSONObject) c).getString("mailAddress"))) {
                return (JSONObject) c;
            }
        }
        return null;
    }

    private static JSONObject mail(JSONObject data) {
        JSONObject mail = data.getJSONObject(NAME);
        if (mail == null) {
            mail = new JSONObject(true);
            data.put(NAME, mail);
        }
        return mail;
    }

    private static JSONArray list(JSONObject owner, String key) {
        JSONArray list = owner.getJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            owner.put(key, list);
        }
        return list;
    }

    private static boolean same(String a, String b) {
        return a != null && a.equals(b);
    }

    private static Object withToken(OutsideServer.Request req, JSONObject data, java.util.function.Supplier<Object> answer) {
        return InvoiceCloudServer.clientOf(req, data) == null ? OutsideServer.fail("A0220", "access_token无效") : answer.get();
    }
}
