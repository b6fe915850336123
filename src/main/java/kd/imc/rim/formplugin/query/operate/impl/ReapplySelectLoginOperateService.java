/*
 * Resubmits failed selection logs once their tax number has logged in to the tax platform. Only
 * the ids of the cached rows are used: each log is reloaded from rim_select_log. Its batch's
 * serial numbers are read from rim_select_account, and those invoices are loaded from rim_invoice.
 * They are sent through GxInvoiceService.asyncSelect with the deduct service of the tax number's
 * channel. Each log yields one cached outcome counted as 1: a success, or a failure that names the
 * batch number. A login failure is stored once, counted against every cached row.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.formplugin.message.service.fpdk.GxInvoiceService;
import kd.imc.rim.formplugin.query.operate.DeductOperateService;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 登录后重新勾选：the cached rows of a tax number ({data:[rim_select_log rows]}) are selection
 * logs that failed; once logged in, the invoices of each log's batch (rim_select_account) are sent
 * again with the log's bill type and deduction mode.
 */
public class ReapplySelectLoginOperateService extends DeductionLoginOperateService {

    public ReapplySelectLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        if (StringUtils.isNotEmpty(failMsg)) {
            // dataSize makes the failure count match the number of cached log rows.
            setOperationResult2Cache(failResult(taxNo, failMsg, dataSize(configObj)));
            return;
        }
        JSONArray data = configObj == null ? null : configObj.getJSONArray("data");
        if (data == null || data.isEmpty()) {
            // An empty list stores no result at all, unlike the login-failure path.
            return;
        }
        // Only ids are taken from the cache, so bill type, deduction mode and batch number come
        // from the stored log, not from the cached copy.
        List<Object> ids = data.toJavaList(JSONObject.class).stream().map(t -> t.get("id")).collect(Collectors.toList());
        // Ids with no matching log are skipped without any result being stored.
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_select_log",
                "id,tax_no,org,batch_no,bill_type,deductible_mode,select_opera_type", new QFilter[]{new QFilter("id", "in", ids)});
        // One service instance serves every log of this tax number.
        GxInvoiceService gxInvoiceService = new GxInvoiceService();
        for (DynamicObject log : logs) {
            String batchNo = log.getString("batch_no");
            // Each log costs up to three queries: accounts, then invoices, then the send.
            DynamicObjectCollection accounts = QueryServiceHelper.query("rim_select_account", "serial_no",
                    new QFilter[]{new QFilter("batch_no", "=", batchNo)});
            List<String> serialNos = accounts.stream().map(a -> a.getString("serial_no")).collect(Collectors.toList());
            // When the batch has no serial numbers the rim_invoice query is skipped and an empty
            // collection is used instead, which leads to the failure below.
            DynamicObjectCollection invoices = serialNos.isEmpty() ? new DynamicObjectCollection()
                    : QueryServiceHelper.query("rim_invoice", DeductOperateService.INVOICE_FIELDS, new QFilter[]{new QFilter("serial_no", "in", serialNos)});
            if (invoices.isEmpty()) {
                // Counted as one failure per batch, not per invoice.
                setOperationResult2Cache(failResult(taxNo, String.format(ResManager.loadKDString("批次号：%s，没有可重新勾选的发票。",
                        "ReapplySelectLoginOperateService_0", "imc-rim-formplugin"), batchNo), 1));
                continue;
            }
            JSONArray rows = new JSONArray();
            for (DynamicObject invoice : invoices) {
                rows.add(JSON.toJSON(DeductionConstant.createSelectJson(invoice)));
            }
            // The log's own org is used both in the request and to build the deduct service, not
            // currentOrgId; the tax number is the logged-in one, not the log's tax_no.
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(log.get("org"));
            JSONObject param = new JSONObject();
            param.put("orgId", orgId);
            // The request always carries asyncFlag "1", with each invoice converted to its select
            // JSON by DeductionConstant.createSelectJson.
            param.put("asyncFlag", "1");
            param.put("selectOperaType", log.getString("select_opera_type"));
            param.put("billType", log.getString("bill_type"));
            param.put("deductibleMode", log.getString("deductible_mode"));
            param.put("invoices", rows);
            ApiResult result = gxInvoiceService.asyncSelect(param, taxNo,
                    DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo), orgId));
            if (result.getSuccess()) {
                JSONObject success = new JSONObject();
                // A successful batch counts as one success, however many invoices it held.
                success.put("successNum", 1);
                success.put("failNum", 0);
                setOperationResult2Cache(success);
            } else {
                setOperationResult2Cache(failResult(taxNo, String.format(ResManager.loadKDString("批次号：%1$s，%2$s",
                        "ReapplySelectLoginOperateService_1", "imc-rim-formplugin"), batchNo, result.getMessage()), 1));
            }
        }
    }
}
