/*
 * Lists the match statuses of invoices and inbound bills, each pairing the stored code with a
 * localized display name; fromCode maps a stored code back to its constant.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 发票、入库单的匹配状态（match_status）。
 */
public enum BillMatchStatusEnum {

    /**
     * There is no constant with code "6", so fromCode("6") returns null.
     */
    UNMATCHED("1", new MultiLangEnumBridge("未匹配", "BillMatchStatusEnum_1", "imc-rim-common")),
    MATCHING("2", new MultiLangEnumBridge("匹配中", "BillMatchStatusEnum_2", "imc-rim-common")),
    MATCHED("3", new MultiLangEnumBridge("已匹配", "BillMatchStatusEnum_3", "imc-rim-common")),
    PART_MATCHED("4", new MultiLangEnumBridge("部分匹配", "BillMatchStatusEnum_4", "imc-rim-common")),
    MATCH_FAILED("5", new MultiLangEnumBridge("匹配失败", "BillMatchStatusEnum_5", "imc-rim-common")),
    CONFIRMED("7", new MultiLangEnumBridge("已确认", "BillMatchStatusEnum_7", "imc-rim-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    BillMatchStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The name is resolved from the bridge on every call, so it follows the current language.
        return name.loadKDString();
    }

    /**
     * 未知状态返回 null
     */
    public static BillMatchStatusEnum fromCode(String code) {
        for (BillMatchStatusEnum status : values()) {
            // The stored code is compared against the argument, so a null argument matches nothing
            // and returns null.
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
