/*
 * Validates asyncFlag and an optional yyyyMM tax period, then finds the deduction channel for the
 * tax number and organisation. It fills in the current period and a new task number when they are
 * absent, always adds a fresh batch number, and sends the changed request to downInvoice.
 * DktjbbService.withTask joins the answer with the task data.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 发票下载：asks the tax platform for the deductible invoices of a tax period (the current one
 * when none is given). With asyncFlag "1" the caller polls "invoiceDownQuery".
 */
public class InvoiceTableDownService extends AbstractFpdkService {

    public InvoiceTableDownService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        String taxNo = reqJson.getString("taxNo");
        String asyncFlag = reqJson.getString("asyncFlag");
        checkValue(asyncFlag, "asyncFlag");
        String taxPeriod = reqJson.getString("taxPeriod");
        // An empty period passes here and is filled later from the channel; a non-empty value in
        // any other format is refused with a parameter error before the channel is looked up.
        if (StringUtils.isNotEmpty(taxPeriod) && !DateUtils.matchyyyyMM(taxPeriod)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:%2$s",
                    "InvoiceTableDownService_0", "imc-rim-formplugin"), taxPeriod, "yyyyMM"));
        }
        DeductService deductService = getDeductService(taxNo, reqJson.getLong("orgId"));
        if (deductService == null) {
            return ApiResult.fail(ResManager.loadKDString("税号的收票通道不支持发票下载。", "InvoiceTableDownService_1", "imc-rim-formplugin"),
                    ErrorType.PARAM_ERROR.getCode());
        }
        if (StringUtils.isEmpty(taxPeriod)) {
            reqJson.put("taxPeriod", deductService.syncGetTaxperiod(taxNo));
        }
        if (StringUtils.isEmpty(reqJson.getString("taskNo"))) {
            reqJson.put("taskNo", getTaskNo(null));
        }
        // The batch number is always replaced, even when the caller sent one, while a given task
        // number is kept.
        reqJson.put("batchNo", UUID.getBatchNoByTaxNo(taxNo));
        reqJson.put("asyncFlag", "1".equals(asyncFlag) ? "1" : "0");
        JSONObject result = deductService.downInvoice(reqJson);
        return RimApiHelper.convertApiResult(DktjbbService.withTask(result, reqJson));
    }
}
