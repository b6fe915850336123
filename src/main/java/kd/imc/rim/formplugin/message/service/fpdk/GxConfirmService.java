/*
 * Fills in what the confirm call needs and passes the request to the deduction channel of the tax
 * number and organisation. It adds the current tax period and a new task number when the caller
 * left them out, and always a fresh batch number. The request object itself is changed and sent,
 * and DktjbbService.withTask joins the channel's answer with the task data before conversion.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 确认抵扣统计：confirms the statistics of the current tax period, with the taxpayer's confirm
 * secret when the channel asks for one. With asyncFlag "1" the caller polls "statisticConfirmQuery".
 */
public class GxConfirmService extends AbstractFpdkService {

    public GxConfirmService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        String taxNo = reqJson.getString("taxNo");
        checkSmallScaleTaxpayer(taxNo);
        String asyncFlag = reqJson.getString("asyncFlag");
        checkValue(asyncFlag, "asyncFlag");
        DeductService deductService = getDeductService(taxNo, reqJson.getLong("orgId"));
        if (deductService == null) {
            return ApiResult.fail(ResManager.loadKDString("税号的收票通道不支持确认统计。", "GxConfirmService_0", "imc-rim-formplugin"),
                    ErrorType.PARAM_ERROR.getCode());
        }
        // The period is looked up from the channel, so this can only run after the null check has
        // found one.
        if (StringUtils.isEmpty(reqJson.getString("taxPeriod"))) {
            reqJson.put("taxPeriod", deductService.syncGetTaxperiod(taxNo));
        }
        if (StringUtils.isEmpty(reqJson.getString("taskNo"))) {
            reqJson.put("taskNo", getTaskNo(null));
        }
        reqJson.put("batchNo", UUID.getBatchNoByTaxNo(taxNo));
        // Any value other than "1", including an empty one, is sent as "0", so only "1" runs
        // asynchronously.
        reqJson.put("asyncFlag", "1".equals(asyncFlag) ? "1" : "0");
        JSONObject result = deductService.confirmStatistic(reqJson);
        return RimApiHelper.convertApiResult(DktjbbService.withTask(result, reqJson));
    }
}
