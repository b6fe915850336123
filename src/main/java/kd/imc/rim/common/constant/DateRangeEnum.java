/*
 * Lists date range choices, each with its stored code and localized name; fromCode maps a stored
 * code back to its constant.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 日期范围选项（如匹配规则的入库日期 store_date）。
 */
public enum DateRangeEnum {

    LAST_MONTH("1", new MultiLangEnumBridge("近1个月", "DateRangeEnum_1", "imc-rim-common")),
    LAST_THREE_MONTHS("2", new MultiLangEnumBridge("近3个月", "DateRangeEnum_2", "imc-rim-common")),
    LAST_HALF_YEAR("3", new MultiLangEnumBridge("近6个月", "DateRangeEnum_3", "imc-rim-common")),
    LAST_YEAR("4", new MultiLangEnumBridge("近1年", "DateRangeEnum_4", "imc-rim-common")),
    /**
     * CUSTOMIZE carries no span of its own; the other constants state their span only in the
     * label.
     */
    CUSTOMIZE("5", new MultiLangEnumBridge("自定义", "DateRangeEnum_5", "imc-rim-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    DateRangeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * 未知代码返回 null
     */
    public static DateRangeEnum fromCode(String code) {
        // A null or unknown code matches no constant and returns null.
        for (DateRangeEnum range : values()) {
            if (range.code.equals(code)) {
                return range;
            }
        }
        return null;
    }
}
