/*
 * Fills in defaults for taxPeriod and taskNo, stamps a batch number derived from the tax number,
 * and normalizes asyncFlag. The enriched request then goes to DeductService.createStatistic.
 * withTask copies taskNo and asyncFlag into a successful answer before RimApiHelper converts it.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 生成抵扣统计表：asks the tax platform to build the statistics of the current tax period.
 * With asyncFlag "1" the caller polls "statisticCreateQuery" with the returned taskNo.
 */
public class DktjbbService extends AbstractFpdkService {

    public DktjbbService(String type) {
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
            return ApiResult.fail(ResManager.loadKDString("税号的收票通道不支持生成统计表。", "DktjbbService_0", "imc-rim-formplugin"),
                    ErrorType.PARAM_ERROR.getCode());
        }
        // An empty taxPeriod means the period the platform currently holds, fetched synchronously.
        if (StringUtils.isEmpty(reqJson.getString("taxPeriod"))) {
            reqJson.put("taxPeriod", deductService.syncGetTaxperiod(taxNo));
        }
        if (StringUtils.isEmpty(reqJson.getString("taskNo"))) {
            // A taskNo supplied by the caller is kept, so the caller can poll with its own number.
            reqJson.put("taskNo", getTaskNo(null));
        }
        reqJson.put("batchNo", UUID.getBatchNoByTaxNo(taxNo));
        // Any value that passes checkValue but is not "1" is sent as "0"; for example, "2" and
        // "true" both become synchronous.
        reqJson.put("asyncFlag", "1".equals(asyncFlag) ? "1" : "0");
        JSONObject result = deductService.createStatistic(reqJson);
        return RimApiHelper.convertApiResult(withTask(result, reqJson));
    }

    /**
     * Makes sure a successful answer carries the task number and the async flag of the request, so
     * the caller can poll for an asynchronous task.
     */
    static JSONObject withTask(JSONObject result, JSONObject reqJson) {
        // Failures are returned untouched, without the task fields.
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject data = result.getJSONObject("data");
        if (data == null) {
            data = new JSONObject();
            result.put("data", data);
        }
        // A taskNo in the platform's answer wins over the request's, while asyncFlag is always
        // overwritten with the normalized request value.
        if (StringUtils.isEmpty(data.getString("taskNo"))) {
            data.put("taskNo", reqJson.getString("taskNo"));
        }
        data.put("asyncFlag", reqJson.getString("asyncFlag"));
        return result;
    }
}
