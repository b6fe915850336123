/*
 * Static helpers shared by the message services. convertApiResult adapts the project's JSON result
 * to ApiResult, and getOrgId resolves an organisation id in three steps.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * Shared helpers of the message services: the result conversion and the organisation lookup.
 */
public class RimApiHelper {

    /**
     * Turns a result in the project's {errcode, description, data} form into the host's ApiResult.
     * Errcode "0000" is a success carrying data and the description; anything else, or no result at
     * all, is a failure with that errcode and description.
     */
    public static ApiResult convertApiResult(JSONObject result) {
        // A null result is reported as PARAM_NULL rather than under an errcode of its own.
        if (result == null) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        if (ResultContant.isSuccess(result)) {
            ApiResult apiResult = ApiResult.success(result.get("data"));
            apiResult.setMessage(result.getString("description"));
            return apiResult;
        }
        return ApiResult.fail(result.getString("description"), result.getString("errcode"));
    }

    /**
     * A positive numeric orgId wins. Otherwise the organisation is looked up by number or tax number,
     * and the organisation of the request context is the last fallback.
     */
    public static Long getOrgId(Object orgId, String orgNumber, String taxNo) {
        if (orgId != null && StringUtils.isNotBlank(orgId.toString())) {
            try {
                // Whitespace is trimmed before parsing: ' 123 ' gives 123, while '0', '-5' or
                // 'abc' fall through to the lookup.
                long id = Long.parseLong(orgId.toString().trim());
                if (id > 0L) {
                    return id;
                }
            } catch (NumberFormatException e) {
                // not an id: fall through to the lookup by number or tax number
            }
        }
        if (StringUtils.isNotBlank(orgNumber) || StringUtils.isNotBlank(taxNo)) {
            // A lookup result of null or zero is ignored, so the request context's organisation is
            // used instead.
            Long found = TenantUtils.getOrgByNumberOrTaxNo(orgNumber, taxNo);
            if (found != null && found > 0L) {
                return found;
            }
        }
        // When both the number and the tax number are blank, the lookup is skipped and control
        // lands here directly.
        return RequestContext.get().getOrgId();
    }
}
