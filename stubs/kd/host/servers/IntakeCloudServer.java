// Stand-in for the outside servers (not the real ones): the invoice-cloud endpoints the intake screens call, computed
// from the request and the scenario's "servers"."fpy" data (tokens are those InvoiceCloudServer issued):
//   "taxLinks": {"<tax-bureau link>": [ {fileName, downloadUrl | localUrl, invoiceFiles: [{fileName, downloadUrl, updateTime}]} ]}
//   "global": {"encrypt_key": "..."}   the key the AI customer-service body is encrypted with
package kd.host.servers;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.host.OutsideServer;

public final class IntakeCloudServer {

    static {
        OutsideServer.endpoint("/m18/msg/parseLink", (req, data) -> {
            if (InvoiceCloudServer.clientOf(req, data) == null) {
                return fail("A0220", "access_token无效");
            }
            String url = req.json().getString("url");
            JSONObject links = cloud(data).getJSONObject("taxLinks");
            JSONArray records = links == null || url == null ? null : links.getJSONArray(url);
            return records == null ? fail("A0404", "链接无法解析：" + url) : ok(records);
        });
        OutsideServer.endpoint("/m18/ai/customer/sendInfo", (req, data) -> {
            if (InvoiceCloudServer.clientOf(req, data) == null) {
                return fail("A0220", "access_token无效");
            }
            JSONObject global = cloud(data).getJSONObject("global");
            JSONObject user;
            try {
                user = JSON.parseObject(decrypt(req.body, global == null ? null : global.getString("encrypt_key")));
            } catch (Exception e) {
                return fail("A0400", "报文无法解密");
            }
            JSONObject answer = new JSONObject(true);
            answer.put("customerName", user.getString("name"));
            answer.put("companyName", user.getString("companyName"));
            answer.put("page", user.getString("appName") + "/" + user.getString("caption"));
            answer.put("sessionKey", DigestUtils.md5Hex(String.valueOf(user.getString("key"))));
            return ok(answer);
        });
    }

    private IntakeCloudServer() {
    }

    /** touched by Servers.start so the endpoints are registered */
    public static void register() {
        // the static block registers the endpoints
    }

    private static String decrypt(String body, String key) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
            keyBytes = DigestUtils.md5(keyBytes);
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        return new String(cipher.doFinal(Base64.decodeBase64(body.trim())), StandardCharsets.UTF_8);
    }

    private static JSONObject cloud(JSONObject data) {
        JSONObject cloud = data.getJSONObject(InvoiceCloudServer.NAME);
        return cloud == null ? new JSONObject() : cloud;
    }

    static JSONObject ok(Object payload) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", "0000");
        answer.put("description", "成功");
        answer.put("data", payload);
        return answer;
    }

    static JSONObject fail(String code, String description) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", code);
        answer.put("description", description);
        return answer;
    }
}
