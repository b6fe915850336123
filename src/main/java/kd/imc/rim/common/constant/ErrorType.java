/*
 * Lists the error types returned by interfaces and business checks, each a code plus a localized
 * message, exposed through the OpenAPIErrorContant getters so they can be passed wherever that
 * interface is expected.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.message.error.OpenAPIErrorContant;
import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 接口和业务校验的错误类型：错误码加错误信息。参数为空的错误与开放接口一致，统一用 1200。
 */
public enum ErrorType implements OpenAPIErrorContant {

    /**
     * Codes are grouped by prefix: "0000" for success, "12xx" for parameter and tax-number errors,
     * "13xx" for channel and taxpayer restrictions, and "14xx" for match results already being
     * saved.
     */
    SUCCESS("0000", new MultiLangEnumBridge("成功", "ErrorType_0", "imc-rim-common")),
    PARAM_NULL("1200", new MultiLangEnumBridge("参数不能为空", "ErrorType_1", "imc-rim-common")),
    PARAM_ERROR("1201", new MultiLangEnumBridge("参数错误", "ErrorType_2", "imc-rim-common")),
    TAX_NO_NULL("1202", new MultiLangEnumBridge("组织未维护税号，请先维护组织的税号。", "ErrorType_3", "imc-rim-common")),
    ALl_E_LOGIN_FAIL("1301", new MultiLangEnumBridge("电子税局账号登录失败。", "ErrorType_4", "imc-rim-common")),
    LQ_NONSUPPORT("1302", new MultiLangEnumBridge("乐企通道暂不支持此操作。", "ErrorType_5", "imc-rim-common")),
    SMALL_SCALE_TAXPAYER_DEDUCT("1303",
            new MultiLangEnumBridge("小规模纳税人不支持勾选抵扣。", "ErrorType_6", "imc-rim-common")),
    SMALL_SCALE_TAXPAYER_DOWN("1304",
            new MultiLangEnumBridge("小规模纳税人不支持下载待处理农产品发票。", "ErrorType_7", "imc-rim-common")),
    STATISTICS_STATUS_LOCKED("1305",
            new MultiLangEnumBridge("当前税款所属期已统计锁定，请先撤销统计后再操作。", "ErrorType_8", "imc-rim-common")),
    REPEAT_MATCH_INSTOCK("1401",
            new MultiLangEnumBridge("入库单正在保存匹配结果，请稍后再试。", "ErrorType_9", "imc-rim-common")),
    REPEAT_SAVE_INVOICE("1402",
            new MultiLangEnumBridge("发票正在保存匹配结果，请稍后再试。", "ErrorType_10", "imc-rim-common"));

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
        // The message is loaded on each call, so it follows the current language.
        return name.loadKDString();
    }
}
