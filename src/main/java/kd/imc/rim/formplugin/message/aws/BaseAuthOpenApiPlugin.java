/*
 * Exposes two POST endpoints under /base that check a TokenRequest with ApiParamService and, for
 * /oauth/token, log in for the calling client and return an access token. A failed check ends
 * either call with the check's result. On the token path, the client record found by clientid and
 * the current RequestContext together fill a MultiTenantConfig. TokenService.login runs with that
 * config, and the token-to-clientid pair is cached for 7200 seconds under a key built from the
 * token.
 */
package kd.imc.rim.formplugin.message.aws;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.service.ResultCodeEnum;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.multitenant.service.TokenService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.formplugin.message.aws.model.AwsApiResult;
import kd.imc.rim.formplugin.message.aws.model.TokenRequest;
import kd.imc.rim.formplugin.message.aws.service.ApiParamService;
import kd.imc.rim.formplugin.message.aws.service.AwsOpenApiReultUtils;
import kd.imc.rim.formplugin.message.aws.service.SignCreateUtils;

/**
 * 获取token类
 *
 */
@ApiController(value = "imc", desc = "Aws接口兼容")
@ApiMapping(value = "/base")
public class BaseAuthOpenApiPlugin implements Serializable {

    /**
     * Services are created once per plugin instance and shared by every request the instance
     * serves.
     */
    private ApiParamService apiParamService = new ApiParamService();

    private TokenService tokenService = new TokenService();

    private static final long serialVersionUID = 5569730943299362932L;

    @ApiPostMapping(value = "/oauth/code", desc = "oauthCode")
    public CustomApiResult<AwsApiResult> oauthCode(@ApiRequestBody(value = "入参") TokenRequest request) {
        // 检查入参，返回错误码
        AwsApiResult checkreuslt = apiParamService.check(request);
        // A failed parameter check is wrapped by AwsOpenApiReultUtils and returned before any
        // other work.
        if ( !checkreuslt.isSuccess() ) {
            return AwsOpenApiReultUtils.createReult(checkreuslt);
        }
        return null;
    }

    @ApiPostMapping(value = "/oauth/token", desc = "oauthToken")
    public CustomApiResult<Object> oauthToken(@ApiRequestBody(value = "入参") TokenRequest request) {
        // 检查入参，返回错误码
        AwsApiResult checkreuslt = apiParamService.check(request);
        // Unlike oauthCode, the failure is built here by hand: the check result is the data, and
        // its errcode and description become the error code and message.
        if ( !checkreuslt.isSuccess() ) {
              CustomApiResult<Object> returnResult = new CustomApiResult<>();
              returnResult.setData(checkreuslt);
              returnResult.setErrorCode(checkreuslt.getErrcode());
              returnResult.setMessage(checkreuslt.getDescription());
              // Status is true only when the check's errcode is exactly "0000", so any other code
              // marks the response as failed.
              returnResult.setStatus("0000".equals(checkreuslt.getErrcode()));
              return returnResult;
        }
        // The appid, appsecret, user and usertype read below all come from this client record,
        // looked up by the request's clientid.
        DynamicObject clients = SignCreateUtils.queryClientid(request.getClientid());
        MultiTenantConfig tenantConfig = new MultiTenantConfig();
        RequestContext context = RequestContext.get();
        // Base URL and account id come from the incoming request's context, so login targets the
        // same address and account the call arrived on.
        tenantConfig.setBaseUrl(context.getClientFullContextPath());
        tenantConfig.setAccountId(context.getAccountId());
        tenantConfig.setAppId(clients.getString("appid"));
        tenantConfig.setAppSecuret(clients.getString("appsecret"));
        tenantConfig.setUser(clients.getString("user"));
        tenantConfig.setUsertype(clients.getString("usertype"));

        CustomApiResult<Object> returnResult = new CustomApiResult<>();
        JSONObject result = new JSONObject();

        try {
            String token = tokenService.login(tenantConfig);
            // 缓存token对应的clientid，有效期7200秒
            CacheHelper.put("AwsToken:"+ token, request.getClientid(), 7200);

            result.put("access_token", token);
            result.put("token_type", "bearer");
            result.put("expires_in", 7200);
            result.put("errcode", "0000");
            result.put("description", token);

            returnResult.setData(result);
            returnResult.setErrorCode(ResultCodeEnum.SUCCESS.getCode());
            returnResult.setMessage(ResultCodeEnum.SUCCESS.getMessage());
            returnResult.setStatus(true);
        }catch (KDBizException e) {
            result.put("errcode", ResultCodeEnum.LIST_FAILED_APPID_NULL.getCode());
            result.put("description", e.getMessage());
            returnResult.setData(result);
        }


        return returnResult;
    }

}
