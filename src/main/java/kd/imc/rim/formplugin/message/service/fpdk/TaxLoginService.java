/*
 * Finds the deduction channel for the tax number and organisation, calls its login with the tax
 * number and turns the answer into an ApiResult; no other request field is used.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 税局登录：logs the tax number in on the deduction channel it belongs to.
 */
public class TaxLoginService extends AbstractFpdkService {

    public TaxLoginService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        String taxNo = reqJson.getString("taxNo");
        DeductService deductService = getDeductService(taxNo, reqJson.getLong("orgId"));
        // When the tax number's channel has no deduction service, the caller gets a failed result
        // with a parameter error code rather than an exception.
        if (deductService == null) {
            return ApiResult.fail(ResManager.loadKDString("税号的收票通道不支持登录。", "TaxLoginService_0", "imc-rim-formplugin"),
                    ErrorType.PARAM_ERROR.getCode());
        }
        return RimApiHelper.convertApiResult(deductService.login(taxNo));
    }
}
