/*
 * Decides per call of newInstance where voucher data is written: the local implementation when the
 * split is off, otherwise an anonymous subclass that forwards saveVoucher to the remote tenant's
 * FpzsServiceOpenApiImpl service. Callers work only with the abstract type.
 */
package kd.imc.rim.common.multitenant.service;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.multitenant.service.impl.FpzsLocalService;

/**
 * The invoice-assistant services that run where the invoices are kept: here, or at the remote tenant when the
 * multi-tenant split is on.
 */
public abstract class AbstractFpzsService {

    /**
     * The configuration is read afresh on every call, so a changed setting applies to the next
     * instance.
     */
    public static AbstractFpzsService newInstance() {
        MultiTenantService tenantService = new MultiTenantService();
        if (!tenantService.isMultiTenant()) {
            return new FpzsLocalService();
        }
        return new AbstractFpzsService() {
            @Override
            public Map<String, Object> saveVoucher(Map<String, Object> param) {
                Object data = tenantService.doPost("FpzsServiceOpenApiImpl", "saveVoucher", param);
                // Remote data that is already a JSONObject is returned as it is; anything else is
                // written to JSON text and parsed back into one.
                return data instanceof JSONObject ? (JSONObject) data : JSON.parseObject(JSON.toJSONString(data));
            }
        };
    }

    /**
     * Writes a voucher to the invoices of the given bills and serial numbers; param holds expenseIdArray and/or
     * serialNoArray and voucherInfo {vouchId, vouchNo, businessDate, accountDate, resource}. Returns {errcode,
     * description}.
     */
    public abstract Map<String, Object> saveVoucher(Map<String, Object> param);
}
