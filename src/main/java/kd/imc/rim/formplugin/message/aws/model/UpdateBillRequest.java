/*
 * Models the request for updating a bill. It adds a status, an empty-bill check flag, an invoice
 * list, compliance settings and a bill type to the fields inherited from BillOperateBaseRequest.
 * Like the other request models, it carries the ApiModel and CheckSign markers.
 */
package kd.imc.rim.formplugin.message.aws.model;

import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.imc.rim.formplugin.message.aws.annotation.CheckSign;

/**
 * 更新单据请求对象
 */
@ApiModel
@CheckSign
public class UpdateBillRequest extends BillOperateBaseRequest {

    /**
     * A boxed Long, so an omitted value stays null, which the description treats as no check; only
     * 1 turns the check on.
     */
    @ApiParam("空单据校验，传1时进行空单据校验，没有发票会返回失败，默认不校验")
    private Long emptyCheck;
    /**
     * The status codes are numeric but stored as a String, so comparisons against 1, 30, 60 or 65
     * must use string equality, not number comparison.
     */
    @ApiParam(value = "单据状态，1未用、30在用、60已用、65已入账", required = true)
    private String expenseStatus;
    @ApiParam("更新单据发票数据")
    private List<InvoiceDataObject> invoiceData ;
    @ApiParam("合规性校验设置，格式如：11011")
    private String ticketParam;
    @ApiParam("默认值为\"\"，即默认费用单据。 Tra 智能差旅行程单据，Pur 智能物品采购单据 ， BizOut |智能对公单据")
    private String billType;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String value) {
        this.billType = value;
    }

    public Long getEmptyCheck() {
        return emptyCheck;
    }

    public void setEmptyCheck(Long value) {
        this.emptyCheck = value;
    }

    public String getExpenseStatus() {
        return expenseStatus;
    }

    public void setExpenseStatus(String value) {
        this.expenseStatus = value;
    }

    public List<InvoiceDataObject> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<InvoiceDataObject> value) {
        this.invoiceData = value;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String value) {
        this.ticketParam = value;
    }
}
