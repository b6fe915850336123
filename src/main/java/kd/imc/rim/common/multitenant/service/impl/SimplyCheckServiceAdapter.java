/*
 * Checks and saves an invoice from a collecting page, either through the remote tenant's
 * SimplyCheckServiceOpenApiImpl or locally through InvoiceCollectService, and wraps the reply in a
 * CheckResult. The static method first settles one businessParam from the page params and the org.
 * It then picks the remote or local path, and finally copies mainId from the reply's top level
 * into its data.
 */
package kd.imc.rim.common.multitenant.service.impl;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

/**
 * Checks an invoice and, when it passes, saves it for the page's bill and user: here, or at the remote tenant when
 * the multi-tenant split is on.
 */
public class SimplyCheckServiceAdapter {

    /**
     * Private, so the class is used only through its static method.
     */
    private SimplyCheckServiceAdapter() {
    }

    /**
     * busiParams are the custom params of the collecting page; its "businessParam" (JSON) is used when given, else one
     * is built from them. On success the data is the saved invoice with serialNo and mainId. forceAwsCheck skips the
     * leqi channel.
     */
    public static CheckResult checkInvoiceAndSave(CheckParam checkParam, long orgId, String taxNo, Map<String, Object> busiParams,
            boolean forceAwsCheck) {
        // A null busiParams is read as an empty map.
        Map<String, Object> params = busiParams == null ? new HashMap<>() : busiParams;
        // A supplied businessParam is parsed from its toString form.
        JSONObject businessParam = params.get("businessParam") != null ? JSON.parseObject(params.get("businessParam").toString())
                : FpzsMainService.getBusinessParam(params, null);
        // An orgId of 0 or less leaves any orgId already present in businessParam.
        if (orgId > 0) {
            businessParam.put("orgId", orgId);
        }
        JSONObject result;
        MultiTenantService tenant = new MultiTenantService();
        if (tenant.isMultiTenant()) {
            Map<String, Object> remote = new HashMap<>(8);
            // CheckParam is sent as a JSON tree rather than as the bean itself.
            remote.put("checkParam", JSON.toJSON(checkParam));
            remote.put("orgId", orgId);
            remote.put("taxNo", taxNo);
            remote.put("businessParam", businessParam);
            remote.put("forceAwsCheck", forceAwsCheck);
            Object data = tenant.doPost("SimplyCheckServiceOpenApiImpl", "checkInvoiceAndSave", remote);
            // A String reply is parsed; any other reply is converted with JSON.toJSON and cast.
            result = data instanceof String ? JSON.parseObject((String) data) : (JSONObject) JSON.toJSON(data);
        } else {
            // On the local path digitalSign is fixed to false, and forceAwsCheck is passed through
            // as the last argument.
            result = new InvoiceCollectService().checkInvoice(checkParam.getInvoiceCode(), checkParam.getInvoiceNo(),
                    checkParam.getInvoiceType(), checkParam.getInvoiceDate(), checkParam.getInvoiceAmount(),
                    checkParam.getCheckCode(), businessParam, false, forceAwsCheck);
        }
        // A missing reply gives null rather than a CheckResult.
        if (result == null) {
            return null;
        }
        JSONObject data = result.getJSONObject("data");
        // mainId sits beside data in the reply and is copied into data only when data exists; e.g.
        // {errcode, data:{serialNo}, mainId:9} yields data {serialNo, mainId:9}.
        if (data != null && result.get("mainId") != null) {
            data.put("mainId", result.get("mainId"));
        }
        return new CheckResult(result.getString("errcode"), result.getString("description"), data);
    }
}
