package kd.imc.rim.formplugin.message.service;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;

/**
 * 消息服务的基类：消息分发按服务调用 doBusiness，请求为业务方传来的报文（JSON 或其对象）。
 */
public abstract class AbstractMessageServie {

    /**
     * 处理一个请求
     *
     * @param reqObject 业务方的请求报文
     * @return 处理结果；参数错误等可抛出 MsgException，由消息分发转为失败结果
     */
    public abstract ApiResult doBusiness(Object reqObject);

    /** 成功的结果（0000），数据由子类设置 */
    public ApiResult successResult() {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage(ErrorType.SUCCESS.getName());
        return result;
    }
}
