/*
 * Holds error codes shared by collect and check results.
 */
package kd.imc.rim.common.constant;

/**
 * 采集和查验结果的错误码。
 */
public class ErrorCodeConstant {

    /** 参数格式错误（如无法解析的二维码） */
    public static final String PARAM_FORMAT_ERROR = "1203";

    private ErrorCodeConstant() {
    }
}
