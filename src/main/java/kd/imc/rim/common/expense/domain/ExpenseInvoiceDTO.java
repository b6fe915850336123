/*
 * Holds one invoice used by an expense bill: its serial number and the amount used, as plain
 * mutable fields.
 */
package kd.imc.rim.common.expense.domain;

import java.math.BigDecimal;

/**
 * 报销单使用的一张发票：发票流水号及报销金额（为空时取发票价税合计）。
 */
public class ExpenseInvoiceDTO {

    private String serialNo;
    /**
     * buildExpenseDTO never sets this, so invoices built there leave it null.
     */
    private BigDecimal useAmount;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public BigDecimal getUseAmount() {
        return useAmount;
    }

    public void setUseAmount(BigDecimal useAmount) {
        this.useAmount = useAmount;
    }
}
