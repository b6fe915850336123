/*
 * Error codes of the message interfaces; each constant pairs a fixed code with a text that is
 * looked up in the caller's language whenever getName is called.
 */
package kd.imc.rim.common.message.constant;

import kd.imc.rim.common.message.error.OpenAPIErrorContant;
import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 消息服务接口的错误类型。
 */
public enum ErrorType implements OpenAPIErrorContant {

    EMPTY_PARAM("1200", new MultiLangEnumBridge("参数不能为空", "ErrorType_msg_0", "imc-rim-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    ErrorType(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        // Resolved on every call, so the text follows the language current at that moment.
        return name.loadKDString();
    }
}
