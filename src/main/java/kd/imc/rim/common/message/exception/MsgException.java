/*
 * Unchecked business error carrying a code, a message and optional data, all fixed at
 * construction; the message is also handed to RuntimeException so getMessage and logs show it.
 */
package kd.imc.rim.common.message.exception;

/**
 * 业务消息异常：带错误码和错误信息，由接口和界面转成返回结果或提示。
 */
public class MsgException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 未指定错误码时使用的通用失败码 */
    public static final String DEFAULT_ERROR_CODE = "9999";

    private final String errorCode;
    private final String errorMsg;
    private final String errorData;

    /**
     * Falls back to DEFAULT_ERROR_CODE with no data.
     */
    public MsgException(String errorMsg) {
        this(DEFAULT_ERROR_CODE, errorMsg);
    }

    public MsgException(String errorCode, String errorMsg) {
        this(errorCode, errorMsg, null);
    }

    /**
     * @param errorData 出错的业务数据，例如加锁失败的单据键
     */
    public MsgException(String errorCode, String errorMsg, String errorData) {
        // getMessage and getErrorMsg therefore return the same text.
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.errorData = errorData;
    }

    /**
     * Keeps the underlying failure as the cause; the code is DEFAULT_ERROR_CODE and errorData
     * stays null.
     */
    public MsgException(Throwable cause, String errorMsg) {
        super(errorMsg, cause);
        this.errorCode = DEFAULT_ERROR_CODE;
        this.errorMsg = errorMsg;
        this.errorData = null;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getErrorData() {
        return errorData;
    }
}
