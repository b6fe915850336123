/*
 * Validates a select or unselect request, looks up each listed invoice in rim_invoice within all
 * organisations of the tax number, and checks it with InvoiceOperateService.verifySelectParam.
 * Invoices that fail go into a local fail list with the reason; those that pass become selection
 * rows. When none pass, a success result with an empty success list is returned and the platform
 * is never called. Otherwise asyncSelect sends the rows and the local failures are merged into the
 * platform's fail list. asyncSelect is public so other callers can send rows they have prepared
 * themselves.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.formplugin.message.service.RimApiHelper;
import kd.imc.rim.formplugin.query.operate.DeductOperateService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 发票勾选/撤销勾选：selects (selectType 1) or unselects (0) invoices of the tax number for
 * deduction (deductionPurpose 1), non-deduction (2) or drawback (3). Each invoice is checked here
 * with the same rules as the invoice list; the ones that pass go to the tax platform in one batch.
 */
public class GxInvoiceService extends AbstractFpdkService {

    public GxInvoiceService() {
        this.type = MSG_INVOICE_SELECT;
    }

    public GxInvoiceService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        String taxNo = reqJson.getString("taxNo");
        checkSmallScaleTaxpayer(taxNo);
        String asyncFlag = reqJson.getString("asyncFlag");
        checkValue(asyncFlag, "asyncFlag");
        // Missing selectType, deductionPurpose and billType default to "1", "1" and "0"; a value
        // that is given must be one of the listed ones for checkValue to accept it.
        String selectType = StringUtils.isEmpty(reqJson.getString("selectType")) ? "1" : reqJson.getString("selectType");
        checkValue(selectType, "selectType");
        String purpose = StringUtils.isEmpty(reqJson.getString("deductionPurpose")) ? "1" : reqJson.getString("deductionPurpose");
        checkValue(purpose, "deductionPurpose", new String[]{"1", "2", "3"});
        String billType = StringUtils.isEmpty(reqJson.getString("billType")) ? "0" : reqJson.getString("billType");
        checkValue(billType, "billType", new String[]{"0", "1", "2"});
        JSONArray invoices = reqJson.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("发票数据不能为空", "GxInvoiceService_0", "imc-rim-formplugin"));
        }
        Long orgId = reqJson.getLong("orgId");
        // checkStatisticsStatus runs before any invoice is read, so anything it throws ends the
        // request before a lookup.
        checkStatisticsStatus(taxNo, orgId);
        // Lookups cover every organisation that shares the tax number, not only orgId.
        List<Long> orgIds = getAllOrgIdByTaxNo(taxNo);

        // The list's own checks decide per invoice; "drawback" adds the drawback rules.
        String operateType = "1".equals(selectType) ? InvoiceOperateService.OPERATE_TYPE_SELECT : InvoiceOperateService.OPERATE_TYPE_UNSELECT;
        InvoiceOperateService checker = new InvoiceOperateService();
        JSONArray selectRows = new JSONArray();
        JSONArray fail = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // Null entries are skipped and appear in neither list.
            if (invoice == null) {
                continue;
            }
            DynamicObject row = queryInvoice(invoice, orgIds);
            String msg;
            if (row == null) {
                msg = ResManager.loadKDString("票据不存在。", "GxInvoiceService_1", "imc-rim-formplugin");
            } else {
                StringBuilder message = new StringBuilder();
                // Purpose "3" is checked with the drawback rules, both "1" and "2" with the
                // deduction rules; any text appended to message means the invoice is refused.
                checker.verifySelectParam(operateType, "3".equals(purpose) ? "drawback" : "deduction", message, row);
                msg = message.toString();
            }
            if (StringUtils.isNotEmpty(msg)) {
                JSONObject failItem = new JSONObject();
                // The fail item keeps every field the caller sent and adds the reason, so the
                // caller can match it to its input.
                failItem.putAll(invoice);
                failItem.put("description", msg);
                fail.add(failItem);
            } else {
                selectRows.add(DeductionConstant.createSelectJson(row));
            }
        }
        // Example: two invoices, both unknown, give success [] and a fail list of two items.
        if (selectRows.isEmpty()) {
            JSONObject data = new JSONObject();
            data.put("success", new JSONArray());
            data.put("fail", fail);
            return RimApiHelper.convertApiResult(ResultContant.createSuccessJSONObject(data));
        }

        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("orgId", orgId);
        param.put("taxPeriod", reqJson.getString("taxPeriod"));
        param.put("taskNo", reqJson.getString("taskNo"));
        param.put("asyncFlag", "1".equals(asyncFlag) ? "1" : "0");
        // selectOperaType is always "2" on this path. Because selectType and deductionPurpose are
        // both set here, the mode-based defaults in asyncSelect never change them.
        param.put("selectOperaType", "2");
        param.put("billType", billType);
        param.put("selectType", selectType);
        param.put("deductionPurpose", purpose);
        param.put("deductibleMode", DeductionConstant.getDeductibleMode(purpose, selectType));
        param.put("invoices", selectRows);
        // getDeductService may return null; asyncSelect turns that into a failed result.
        ApiResult apiResult = asyncSelect(param, taxNo, getDeductService(taxNo, orgId));
        // Local failures go after the platform's own only when the call succeeded and its data is
        // a JSON object; a missing platform fail list is created first.
        if (apiResult.getSuccess() && apiResult.getData() instanceof JSONObject && !fail.isEmpty()) {
            JSONObject data = (JSONObject) apiResult.getData();
            JSONArray platformFail = data.getJSONArray("fail");
            if (platformFail == null) {
                platformFail = new JSONArray();
            }
            platformFail.addAll(fail);
            data.put("fail", platformFail);
        }
        return apiResult;
    }

    /**
     * Sends prepared selection rows (DeductionConstant.createSelectJson) to the tax platform. A
     * missing task number, batch number or tax period is filled in here.
     */
    public ApiResult asyncSelect(JSONObject param, String taxNo, DeductService deductService) {
        if (deductService == null) {
            return ApiResult.fail(ResManager.loadKDString("税号的收票通道不支持发票勾选。", "GxInvoiceService_2", "imc-rim-formplugin"),
                    ErrorType.PARAM_ERROR.getCode());
        }
        param.put("taxNo", taxNo);
        // Without orgId the organisation is resolved from the tax number alone.
        if (param.get("orgId") == null) {
            param.put("orgId", TenantUtils.getOrgByNumberOrTaxNo(null, taxNo));
        }
        // Each missing value is filled on its own, so anything the caller supplies is kept; the
        // tax period costs a channel call and is fetched only when absent.
        if (StringUtils.isEmpty(param.getString("taskNo"))) {
            param.put("taskNo", getTaskNo(null));
        }
        if (StringUtils.isEmpty(param.getString("batchNo"))) {
            param.put("batchNo", getBatchNo(null, taxNo));
        }
        if (StringUtils.isEmpty(param.getString("taxPeriod"))) {
            param.put("taxPeriod", deductService.syncGetTaxperiod(taxNo));
        }
        // Callers that give only the deduction mode (1 deduct, 2 not deduct, 3 drawback, 6 transport;
        // negative for cancelling) get the select type and purpose from it.
        String mode = param.getString("deductibleMode");
        // The regex admits only an optional minus sign and digits; a digit string too long for int
        // still makes parseInt throw NumberFormatException.
        if (StringUtils.isNotEmpty(mode) && mode.matches("-?\\d+")) {
            int value = Integer.parseInt(mode);
            if (StringUtils.isEmpty(param.getString("selectType"))) {
                // Worked example: mode "-3" gives selectType "0" and purpose "3"; mode "6" gives
                // "1" and "4"; mode "16" also gives purpose "4", since only the last digit of the
                // absolute value counts. Values already present are never overwritten.
                param.put("selectType", value < 0 ? "0" : "1");
            }
            if (StringUtils.isEmpty(param.getString("deductionPurpose"))) {
                param.put("deductionPurpose", Math.abs(value) % 10 == 6 ? "4" : String.valueOf(Math.abs(value) % 10));
            }
        }
        JSONObject result = deductService.selectInvoice(param);
        return RimApiHelper.convertApiResult(DktjbbService.withTask(result, param));
    }

    /**
     * By serial number when given, otherwise by code and number (number alone for the electronic
     * types that carry no code); always within the tax number's organisations.
     */
    private DynamicObject queryInvoice(JSONObject invoice, List<Long> orgIds) {
        // The organisation scope and the delete condition apply to every lookup, whichever key is
        // used.
        QFilter filter = new QFilter("org", "in", orgIds).and("delete", "=", "1");
        String serialNo = invoice.getString("serialNo");
        // A serial number wins, and any code and number in the same item are then ignored.
        if (StringUtils.isNotEmpty(serialNo)) {
            filter.and("serial_no", "=", serialNo);
        } else {
            String invoiceNo = invoice.getString("invoiceNo");
            if (StringUtils.isEmpty(invoiceNo)) {
                // With neither a serial number nor an invoice number the result is null, which the
                // caller reports as not found.
                return null;
            }
            filter.and("invoice_no", "=", invoiceNo);
            String invoiceCode = invoice.getString("invoiceCode");
            // Without a code the match is on the invoice number alone.
            if (StringUtils.isNotEmpty(invoiceCode)) {
                filter.and("invoice_code", "=", invoiceCode);
            }
        }
        return QueryServiceHelper.queryOne("rim_invoice", DeductOperateService.INVOICE_FIELDS, filter.toArray());
    }
}
