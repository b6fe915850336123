/*
 * Defines the result codes and messages for this interface's replies, each constant pairing a code
 * string with a MultiLangEnumBridge that holds the default Chinese text, a resource key and the
 * project name. AwsApiResult.fail reads both parts through getCode and getName to build a failure
 * reply.
 */
package kd.imc.rim.formplugin.message.aws.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 调用返回错误码汇总
 */
public enum ResultCodeEnum {

    /**
     * 成功
     */
    SUCCESS("0000", new MultiLangEnumBridge("成功", "ResultCodeEnum_0", "imc-rim-formplugin")),
    /**
     * Many constants share code "1200" and differ only in their message, so code alone cannot
     * tell, say, a missing timestamp from a missing sign; callers must compare the constant or its
     * text.
     */
    CLIENTID_EMPTY("1200", new MultiLangEnumBridge("授权ID不能为空", "ResultCodeEnum_1", "imc-rim-formplugin")),
    TIMESTAMP_EMPTH("1200", new MultiLangEnumBridge("时间戳不能为空", "ResultCodeEnum_2", "imc-rim-formplugin")),
    SIGN_EMPTH("1200", new MultiLangEnumBridge("签名不能为空", "ResultCodeEnum_3", "imc-rim-formplugin")),
    EXPENSE_ID_EMPTH("1200", new MultiLangEnumBridge("报销单ID不能为空", "ResultCodeEnum_4", "imc-rim-formplugin")),
    EXPENSE_REPEAT("0424", new MultiLangEnumBridge("该报销单对应多张单据,请确认单据状态", "ResultCodeEnum_68", "imc-rim-formplugin")),
    ERROR_SIGN("3001", new MultiLangEnumBridge("签名认证不通过", "ResultCodeEnum_5", "imc-rim-formplugin")),
    EMPTY_PARAM("1200", new MultiLangEnumBridge("参数不能为空", "ResultCodeEnum_6", "imc-rim-formplugin")),
    BILLID_EMPTY("1200", new MultiLangEnumBridge("单据id不能为空", "ResultCodeEnum_60", "imc-rim-formplugin")),
    BRANCH_ID_EMPTY("1200", new MultiLangEnumBridge("分录id不能为空", "ResultCodeEnum_65", "imc-rim-formplugin")),
    BILLNO_EMPTY("1200", new MultiLangEnumBridge("单据编号不能为空", "ResultCodeEnum_61", "imc-rim-formplugin")),
    SERIALNO_EMPTY("1200", new MultiLangEnumBridge("发票流水号不能为空", "ResultCodeEnum_62", "imc-rim-formplugin")),
    STATUS_EMPTY("1200", new MultiLangEnumBridge("单据状态不能为空", "ResultCodeEnum_63", "imc-rim-formplugin")),
    DATA_EMPTY("1200", new MultiLangEnumBridge("发票数据空", "ResultCodeEnum_64", "imc-rim-formplugin")),
    RELATION_EMPTY("1200", new MultiLangEnumBridge("未查到报销单关联关系，请先进行保存单据操作。", "ResultCodeEnum_67", "imc-rim-formplugin")),
    ERROR_CLIENT_ID("1101", new MultiLangEnumBridge("非法授权ID", "ResultCodeEnum_66", "imc-rim-formplugin"));

    private String code;
    private MultiLangEnumBridge bridge;

    /**
     * Fields are set only here and there are no setters, so each constant's code and bridge stay
     * fixed.
     */
    ResultCodeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * 获取错误码
     */
    @SdkDeprecated
    public String getCode() {
        return this.code;
    }

    /**
     * 获取错误信息
     */
    public String getName() {
        // The text comes from the bridge on every call rather than being stored in the constant.
        return bridge.loadKDString();
    }
}
