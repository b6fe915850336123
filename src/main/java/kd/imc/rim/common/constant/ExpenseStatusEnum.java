/*
 * Lists the expense statuses of an invoice, each with its stored code and a localized name; the
 * codes are not contiguous, so no code can be derived from a constant's position.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 发票报销状态（rim_invoice.expense_status）。
 */
public enum ExpenseStatusEnum {

    NOT_REIMBURSED("1", new MultiLangEnumBridge("未报销", "ExpenseStatusEnum_1", "imc-rim-common")),
    UNDER_REVIEW("30", new MultiLangEnumBridge("审核中", "ExpenseStatusEnum_30", "imc-rim-common")),
    REIMBURSED("60", new MultiLangEnumBridge("已报销", "ExpenseStatusEnum_60", "imc-rim-common")),
    RECORDED("65", new MultiLangEnumBridge("已入账", "ExpenseStatusEnum_65", "imc-rim-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    ExpenseStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }
}
