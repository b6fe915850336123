/*
 * Decides whether an invoice's expense status means a reimbursement document already uses it.
 */
package kd.imc.rim.common.constant;

/**
 * 报销相关常量。
 */
public class ExpenseConstant {

    private ExpenseConstant() {
    }

    /**
     * 发票是否已被报销单使用：报销状态不为空且不是“未报销”
     */
    public static boolean isUsed(Object expenseStatus) {
        if (expenseStatus == null) {
            return false;
        }
        // Any object is compared by its trimmed text; e.g. null, "" and " 1 " give false, while
        // "30" or the number 60 give true.
        String status = expenseStatus.toString().trim();
        return !status.isEmpty() && !ExpenseStatusEnum.NOT_REIMBURSED.getCode().equals(status);
    }
}
