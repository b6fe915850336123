/*
 * Lists the invoice collect methods, each with its stored collect_type code and a localized name
 * resolved through MultiLangEnumBridge.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 发票采集方式（rim_invoice.collect_type）。
 */
public enum CollectTypeEnum {

    /**
     * Codes run from "1" to "9"; the last two are the overseas sources that CollectTypeConstant
     * groups together.
     */
    MANUAL("1", new MultiLangEnumBridge("手工录入", "CollectTypeEnum_1", "imc-rim-common")),
    SCANNER("2", new MultiLangEnumBridge("扫描仪采集", "CollectTypeEnum_2", "imc-rim-common")),
    MAIL("3", new MultiLangEnumBridge("邮箱采集", "CollectTypeEnum_3", "imc-rim-common")),
    FILE_UPLOAD("4", new MultiLangEnumBridge("文件上传", "CollectTypeEnum_4", "imc-rim-common")),
    H5_SCAN("5", new MultiLangEnumBridge("扫码采集", "CollectTypeEnum_5", "imc-rim-common")),
    MSG_SERVICE("6", new MultiLangEnumBridge("接口采集", "CollectTypeEnum_6", "imc-rim-common")),
    TAX_DOWNLOAD("7", new MultiLangEnumBridge("税局下载", "CollectTypeEnum_7", "imc-rim-common")),
    OVERSEA_UPLOAD("8", new MultiLangEnumBridge("海外发票上传", "CollectTypeEnum_8", "imc-rim-common")),
    OVERSEA_MAIL("9", new MultiLangEnumBridge("海外邮箱采集", "CollectTypeEnum_9", "imc-rim-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    CollectTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The display name is loaded on every call, so it follows the current language.
        return name.loadKDString();
    }
}
