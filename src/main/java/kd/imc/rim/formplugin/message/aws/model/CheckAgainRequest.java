/*
 * Request to check invoices again for one expense bill, named by expenseId instead of bxdKey, with
 * a buyer name and tax number to compare against and a list of CheckInvoiceData items. It has no
 * sign, timestamp or encType fields and no CheckSign marker, so clientid is its only caller
 * identity.
 */
package kd.imc.rim.formplugin.message.aws.model;

import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class CheckAgainRequest {

    /**
     * The field is required, so a caller skips this comparison by sending an empty string, not by
     * leaving the field out; the same holds for checkBuyerTaxNo.
     */
    @ApiParam(value = "拦截抬头不一致的名称，不校验可填空字符串", required = true)
    private String checkBuyerName;

    @ApiParam(value = "拦截税号不一致的税号，不校验可填空字符串", required = true)
    private String checkBuyerTaxNo;

    @ApiParam(value = "发票云授权客户ID，随着激活邮件下发", required = true)
    private String clientid;

    @ApiParam(value = "单据ID，同bxd_key，用于区分单据唯一，可以使用一些唯一算法生成，每个单据务必不重复，重复则视为同一个单据", required = true)
    private String expenseId;

    @ApiParam("需要查验的发票数据")
    private List<CheckInvoiceData> invoiceData;

    /**
     * Kept as a raw digit string; this class does not interpret the individual digits.
     */
    @ApiParam("合规性校验设置，格式如：11011")
    private String ticketParam;

    public String getCheckBuyerName() {
        return checkBuyerName;
    }

    public void setCheckBuyerName(String checkBuyerName) {
        this.checkBuyerName = checkBuyerName;
    }

    public String getCheckBuyerTaxNo() {
        return checkBuyerTaxNo;
    }

    public void setCheckBuyerTaxNo(String checkBuyerTaxNo) {
        this.checkBuyerTaxNo = checkBuyerTaxNo;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getExpenseId() { return expenseId; }

    public void setExpenseId(String expenseId) { this.expenseId = expenseId; }

    public List<CheckInvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<CheckInvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public String getTicketParam() { return ticketParam; }

    public void setTicketParam(String ticketParam) { this.ticketParam = ticketParam; }
}
