/*
 * Sends one file to the tenant that holds the invoice and returns its recognition result.
 * recognize reads the bytes from fileUrl and packs them as Base64 with the page and business
 * parameters. It posts them to the RecognitionCheckService endpoint through MultiTenantService.
 * The reply is normalised to a JSONObject, and the parent's execute turns a null reply into the
 * no-invoice result.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.recognition.RecognitionCheckParentTask;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

/**
 * 多租户拆分时的识别查验：文件内容发到发票所在租户，由它识别、查验、保存。
 */
public class RecognitionCheckRemoteTask extends RecognitionCheckParentTask {

    public RecognitionCheckRemoteTask(RequestContext requestContext, String source, String pageId, JSONObject businessParam,
            Object pageNo, String fileUrl, String fileName) {
        super(requestContext, source, pageId, businessParam, pageNo, fileUrl, fileName);
    }

    @Override
    protected JSONObject recognize() {
        byte[] bytes = RecognitionCheckHelper.readFile(fileUrl);
        // Thrown as MsgException, so execute reports code 1001 with the file name instead of
        // logging a generic failure.
        if (bytes == null) {
            throw new MsgException("1001", String.format(ResManager.loadKDString("文件不存在或已过期：%s", "RecognitionCheckHelper_0",
                    "imc-rim-common"), fileName));
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("fileName", fileName);
        params.put("file", Base64.getEncoder().encodeToString(bytes));
        params.put("pageNo", pageNo);
        params.put("source", source);
        params.put("pageId", pageId);
        params.put("businessParam", businessParam);
        Object data = new MultiTenantService().doPost("RecognitionCheckService", "recognitionCheckInvoice", params);
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        // A String reply is parsed as JSON; any other non-null reply is serialised and parsed
        // back. If the parse fails, the runtime exception ends in the parent's generic failure
        // result.
        return data == null ? null : JSON.parseObject(data instanceof String ? (String) data : JSON.toJSONString(data));
    }
}
