/*
 * Describes one invoice to be checked: code, number, date, serial number and two amounts. Amounts
 * use BigDecimal so decimal values keep their exact scale, and the date stays a yyyy-MM-dd string
 * that is not parsed or validated here. The required flags only describe the API; this class does
 * not enforce them.
 */
package kd.imc.rim.formplugin.message.aws.model;

import java.math.BigDecimal;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class CheckInvoiceData {

    /**
     * Not marked required, so the rule for special invoices in its description is not enforced by
     * the annotation.
     */
    @ApiParam("不含税金额，专票必填")
    private BigDecimal invoiceAmount;

    @ApiParam(value = "发票代码", required = true)
    private String invoiceCode;

    @ApiParam(value = "发票日期，yyyy-MM-dd", required = true)
    private String invoiceDate;

    @ApiParam(value = "发票号码", required = true)
    private String invoiceNo;

    @ApiParam(value = "发票流水号", required = true)
    private String serialNo;

    @ApiParam(value = "价税合计，全电票必填", required = true)
    private BigDecimal totalAmount;

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
