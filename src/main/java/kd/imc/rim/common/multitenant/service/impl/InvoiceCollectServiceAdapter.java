/*
 * Routes invoice collection either to a remote tenant or to the local InvoiceCollectService. Each
 * call builds a fresh MultiTenantService and asks isMultiTenant. When that is true, the arguments
 * are packed into a map keyed by the local parameter names and posted to the InvoiceCollectService
 * endpoint, and toJson normalizes the reply. Otherwise the call goes straight to the local
 * service.
 */
package kd.imc.rim.common.multitenant.service.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

/**
 * 发票采集服务：多租户拆分时调用发票所在租户的服务，否则本租户处理。
 */
public class InvoiceCollectServiceAdapter {

    /**
     * Remote service name passed to doPost; the remote method names are the same as the local
     * ones.
     */
    private static final String REMOTE_SERVICE = "InvoiceCollectService";

    /**
     * One local service per adapter, used only when the multi-tenant split is off.
     */
    private final InvoiceCollectService localService = new InvoiceCollectService();

    public JSONObject checkAndSaveInvoice(JSONObject invoice, boolean unchanged) {
        MultiTenantService tenant = new MultiTenantService();
        if (tenant.isMultiTenant()) {
            Map<String, Object> params = new HashMap<>(4);
            params.put("invoice", invoice);
            params.put("unchanged", unchanged);
            return toJson(tenant.doPost(REMOTE_SERVICE, "checkAndSaveInvoice", params));
        }
        return localService.checkAndSaveInvoice(invoice, unchanged);
    }

    /**
     * Defaults digitalSign to false.
     */
    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate, BigDecimal amount,
            String checkCode, JSONObject businessParam) {
        return checkInvoice(invoiceCode, invoiceNo, invoiceType, invoiceDate, amount, checkCode, businessParam, false);
    }

    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate, BigDecimal amount,
            String checkCode, JSONObject businessParam, boolean digitalSign) {
        MultiTenantService tenant = new MultiTenantService();
        if (tenant.isMultiTenant()) {
            Map<String, Object> params = new HashMap<>(12);
            params.put("invoiceCode", invoiceCode);
            params.put("invoiceNo", invoiceNo);
            params.put("invoiceType", invoiceType);
            params.put("invoiceDate", invoiceDate);
            params.put("amount", amount);
            params.put("checkCode", checkCode);
            params.put("businessParam", businessParam);
            params.put("digitalSign", digitalSign);
            return toJson(tenant.doPost(REMOTE_SERVICE, "checkInvoice", params));
        }
        // The local call adds a final false argument that has no key in the remote map.
        return localService.checkInvoice(invoiceCode, invoiceNo, invoiceType, invoiceDate, amount, checkCode, businessParam,
                digitalSign, false);
    }

    /**
     * Normalizes a remote reply: a JSONObject is returned as is, a String is parsed, and anything
     * else is serialized and parsed again. A null reply, or text that parses to null, gives an
     * empty JSONObject instead of null.
     */
    static JSONObject toJson(Object data) {
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        JSONObject json = data == null ? null : JSON.parseObject(data instanceof String ? (String) data : JSON.toJSONString(data));
        return json == null ? new JSONObject() : json;
    }
}
