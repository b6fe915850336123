/*
 * Carries one expense bill with its invoice and attachment links as plain mutable fields. Nothing
 * is validated or copied: the list and set are kept as the caller passed them, so later changes to
 * them show through. ExpenseSaveHelper.buildExpenseDTO fills it from a bill.
 */
package kd.imc.rim.common.expense.domain;

import java.util.List;
import java.util.Set;

/**
 * 报销单及其发票、附件关联（rim_expense、rim_expense_relation、rim_attach_relation）。
 * invoiceList 为 null 时保留报销单原有的发票关联，只更新状态；attachIds 为 null 时保留原附件关联。
 */
public class ExpenseDTO {

    /**
     * The bill's primary key held as text. updateHisExpenseBillStatus matches
     * rim_expense.expense_id against the bill id in string form.
     */
    private String expenseId;
    private String expenseNum;
    private String expenseType;
    /**
     * Null, not zero, when the bill has no organisation, as buildExpenseDTO sets it.
     */
    private Long orgId;
    /**
     * Status code chosen by the caller of buildExpenseDTO; this class does not check it.
     */
    private String status;
    /**
     * Source of the bill; bills built by ExpenseSaveHelper always carry rim_expense_manage.
     */
    private String resource;
    private String creatorName;
    /**
     * Null and an empty list differ: only null keeps the existing invoice links, while an empty
     * list is an ordinary value.
     */
    private List<ExpenseInvoiceDTO> invoiceList;
    /**
     * Null keeps the existing attachment links; buildExpenseDTO passes its argument through
     * unchanged.
     */
    private Set<Long> attachIds;

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getExpenseNum() {
        return expenseNum;
    }

    public void setExpenseNum(String expenseNum) {
        this.expenseNum = expenseNum;
    }

    public String getExpenseType() {
        return expenseType;
    }

    public void setExpenseType(String expenseType) {
        this.expenseType = expenseType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public List<ExpenseInvoiceDTO> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<ExpenseInvoiceDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public Set<Long> getAttachIds() {
        return attachIds;
    }

    public void setAttachIds(Set<Long> attachIds) {
        this.attachIds = attachIds;
    }
}
