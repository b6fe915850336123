/*
 * Validates taxNo and a yyyyMM taxPeriod, resolves the DeductService for the tax number and
 * organisation, and asks it to switch only when the platform's current period differs. Parameter
 * errors are thrown as MsgException. An unsupported channel or an unchanged period is returned as
 * a PARAM_ERROR failure.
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
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 切换所属期：moves the tax number to another tax period (yyyyMM) on the tax platform.
 */
public class ChangeTaxperiodService extends AbstractFpdkService {

    public ChangeTaxperiodService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        String taxNo = reqJson.getString("taxNo");
        // checkSmallScaleTaxpayer runs before the period is read, so it applies even to requests
        // with no period.
        checkSmallScaleTaxpayer(taxNo);
        String taxPeriod = reqJson.getString("taxPeriod");
        if (StringUtils.isEmpty(taxPeriod)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("税款所属期不能为空。", "ChangeTaxperiodService_0", "imc-rim-formplugin"));
        }
        if (!DateUtils.matchyyyyMM(taxPeriod)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:%2$s",
                    "ChangeTaxperiodService_6", "imc-rim-formplugin"), taxPeriod, "yyyyMM"));
        }
        DeductService deductService = getDeductService(taxNo, reqJson.getLong("orgId"));
        if (deductService == null) {
            return ApiResult.fail(ResManager.loadKDString("税号的收票通道不支持切换所属期。", "ChangeTaxperiodService_1", "imc-rim-formplugin"),
                    ErrorType.PARAM_ERROR.getCode());
        }
        // The current period is fetched from the platform on every call, and when it already
        // equals the requested one no change request is sent.
        if (taxPeriod.equals(deductService.syncGetTaxperiod(taxNo))) {
            return ApiResult.fail(String.format(ResManager.loadKDString("当前税款所属期已是%s，无需切换。", "ChangeTaxperiodService_2", "imc-rim-formplugin"), taxPeriod),
                    ErrorType.PARAM_ERROR.getCode());
        }
        // The platform's answer is converted as it is, so its errcode and description reach the
        // caller.
        return RimApiHelper.convertApiResult(deductService.changeTaxperiod(taxNo, taxPeriod));
    }
}
