/*
 * Resolves the DeductService for the tax number and organisation and returns the platform's
 * current period together with the tax number as data. Unlike switching or statistics, it does not
 * run checkSmallScaleTaxpayer.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 当期所属期查询：the tax period the tax platform currently holds for the tax number.
 */
public class DqtjcxService extends AbstractFpdkService {

    public DqtjcxService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        String taxNo = reqJson.getString("taxNo");
        DeductService deductService = getDeductService(taxNo, reqJson.getLong("orgId"));
        if (deductService == null) {
            return ApiResult.fail(ResManager.loadKDString("税号的收票通道不支持所属期查询。", "DqtjcxService_0", "imc-rim-formplugin"),
                    ErrorType.PARAM_ERROR.getCode());
        }
        String taxPeriod = deductService.syncGetTaxperiod(taxNo);
        // An empty answer from the platform is treated as a failure rather than a success with an
        // empty period.
        if (StringUtils.isEmpty(taxPeriod)) {
            return ApiResult.fail(ResManager.loadKDString("获取当前税款所属期失败。", "DqtjcxService_1", "imc-rim-formplugin"),
                    ErrorType.PARAM_ERROR.getCode());
        }
        JSONObject data = new JSONObject();
        data.put("taxNo", taxNo);
        data.put("taxPeriod", taxPeriod);
        // The data is wrapped as a success JSON result and sent through the same conversion as the
        // other services, so the output has the same shape as theirs.
        return RimApiHelper.convertApiResult(ResultContant.createSuccessJSONObject(data));
    }
}
