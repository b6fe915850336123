/*
 * Base class of the message services. Subclasses implement doBusiness and reuse successResult and
 * eachItem to build the host ApiResult. eachItem runs a per-item handler over a JSON array and
 * sorts the items into success and fail lists.
 */
package kd.imc.rim.formplugin.message.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;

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

    /**
     * 逐条处理：handle 返回失败原因，成功为 null。data 为 {success: [serialNo], fail: [{failKeys…, description}]}；
     * 全部失败时结果为失败（failMessage，9999）。
     */
    protected ApiResult eachItem(JSONArray items, Function<JSONObject, String> handle, String failMessage, String... failKeys) {
        // Success holds each item's serialNo, so an item without one adds a null entry. Fail
        // entries copy only the keys named in failKeys plus the reason.
        List<String> success = new ArrayList<>(items.size());
        List<JSONObject> fail = new ArrayList<>(2);
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String error = handle.apply(item);
            if (error == null) {
                success.add(item.getString("serialNo"));
            } else {
                JSONObject failItem = new JSONObject();
                for (String key : failKeys) {
                    failItem.put(key, item.getString(key));
                }
                failItem.put("description", error);
                fail.add(failItem);
            }
        }
        JSONObject data = new JSONObject();
        data.put("success", success);
        data.put("fail", fail);
        // A single success makes the whole result a success. With three items of which one passes,
        // the result is 0000 with one serialNo in success and two entries in fail. An empty items
        // array has no success and therefore fails.
        ApiResult result = success.isEmpty() ? ApiResult.fail(failMessage, MsgException.DEFAULT_ERROR_CODE) : successResult();
        result.setData(data);
        return result;
    }
}
