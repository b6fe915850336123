/*
 * Issues a userKey for a bill: an MD5 hex of clientid followed by bxdKey is passed, with bill
 * type, number, id and resource "eas", to FpzsMainService.createEventCode, and the returned event
 * code, not the hash, is what the caller receives.
 */
package kd.imc.rim.formplugin.message.aws.service;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.formplugin.message.aws.model.AwsApiResult;
import kd.imc.rim.formplugin.message.aws.model.UserKeyRequest;

public class UserKeyService {
    /**
     * Lifetime passed to createEventCode: 24*60*60 = 86400.
     */
    private static final int ITME_OUT = 24 * 60 * 60;

    /**
     * 获取结构化接口的前端跳转key（userKey）
     */
    public AwsApiResult getUserKey(UserKeyRequest request) {
        // The same clientid and bxdKey always give the same hash; a null part is joined as the
        // text "null".
        String userKey = MD5.md5Hex(request.getClientid() + request.getBxdKey());

        JSONObject json = new JSONObject();
        json.put("billType", request.getBillType());
        json.put("billNo", request.getBillNumber());
        json.put("billId", request.getBxdKey());
        json.put("resource", "eas");

        String eventCode = FpzsMainService.createEventCode(json, userKey, ITME_OUT);

        JSONObject result = new JSONObject();
        result.put("userKey", eventCode);
        return AwsApiResult.success(result);
    }
}
