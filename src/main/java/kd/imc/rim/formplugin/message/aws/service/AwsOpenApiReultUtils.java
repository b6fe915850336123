/*
 * Wraps an AwsApiResult in the platform's CustomApiResult, copying its code and description and
 * keeping the whole result as data.
 */
package kd.imc.rim.formplugin.message.aws.service;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.imc.rim.formplugin.message.aws.model.AwsApiResult;

public class AwsOpenApiReultUtils {
    public static CustomApiResult<AwsApiResult> createReult(AwsApiResult result) {
        CustomApiResult<AwsApiResult> returnResult = new CustomApiResult<>();
        returnResult.setData(result);
        returnResult.setErrorCode(result.getErrcode());
        returnResult.setMessage(result.getDescription());
        // Status is true only for errcode "0000"; any other code, including null, gives false.
        returnResult.setStatus("0000".equals(result.getErrcode()));
        return returnResult;
    }
}
