/*
 * Carries one reply of this interface: an error code, a description, a trace id and an optional
 * payload. The static success and fail factories build replies and read the trace id from
 * RequestContext.get() at build time, so it reflects the request on the calling thread. The two
 * ResultCodeEnum overloads of fail only unpack the code and message and delegate to the string
 * overloads. isSuccess tests the code against the same "0000" literal that success writes.
 */
package kd.imc.rim.formplugin.message.aws.model;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.imc.rim.formplugin.message.aws.constant.ResultCodeEnum;

public class AwsApiResult implements Serializable {

    /**
     * Changing this value stops previously serialized replies from deserializing into this class.
     */
    private static final long serialVersionUID = 7056617183580359772L;
    /**
     * 0000-成功，其他为错误
     */
    private String errcode;
    /**
     * 描述
     */
    private String description;
    /**
     * 链路追踪id，方便异常排查
     */
    private String traceId;
    /**
     * 承载数据等
     */
    private Object data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * 是否成功
     */
    public boolean isSuccess() {
        // The literal is compared first, so a null errcode yields false instead of throwing;
        // success(x) gives true, fail(ResultCodeEnum.ERROR_SIGN) gives code "3001" and so false.
        return "0000".equals(this.getErrcode());
    }

    /**
     * 返回失败
     *
     * @param resultCodeEnum 结果码
     */
    public static AwsApiResult fail(ResultCodeEnum resultCodeEnum) {
        // Data is left null; only the enum's code and current message text are copied.
        return fail(resultCodeEnum.getCode(), resultCodeEnum.getName());
    }

    /**
     * 返回失败
     *
     * @param resultCodeEnum 结果码
     * @param data           错误数据
     */
    public static AwsApiResult fail(ResultCodeEnum resultCodeEnum, Object data) {
        return fail(resultCodeEnum.getCode(), resultCodeEnum.getName(), data);
    }

    /**
     * 返回失败
     *
     * @param errorCode 错误码
     * @param errorMsg  错误消息
     */
    public static AwsApiResult fail(String errorCode, String errorMsg) {
        // No data is set, so getData returns null on replies built by this overload.
        AwsApiResult result = new AwsApiResult();
        result.setErrcode(errorCode);
        result.setDescription(errorMsg);
        result.setTraceId(RequestContext.get().getTraceId());
        return result;
    }

    /**
     * 返回失败
     *
     * @param errorCode 错误码
     * @param errorMsg  错误消息
     * @param data      错误数据
     */
    public static AwsApiResult fail(String errorCode, String errorMsg, Object data) {
        AwsApiResult result = new AwsApiResult();
        result.setErrcode(errorCode);
        result.setDescription(errorMsg);
        result.setData(data);
        result.setTraceId(RequestContext.get().getTraceId());
        return result;
    }

    /**
     * 返回成功-携带返回数据
     *
     * @param data 返回数据
     */
    public static AwsApiResult success(Object data) {
        AwsApiResult result = new AwsApiResult();
        // The code is written as a literal while the description comes from SUCCESS, so this
        // "0000" and SUCCESS's code must be kept equal by hand.
        result.setErrcode("0000");
        result.setData(data);
        result.setDescription(ResultCodeEnum.SUCCESS.getName());
        result.setTraceId(RequestContext.get().getTraceId());
        return result;
    }
}
