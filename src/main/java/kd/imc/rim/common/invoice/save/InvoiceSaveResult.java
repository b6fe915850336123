/*
 * Carries the outcome of one InvoiceSaveService save back to callers: record ids, serial number,
 * tenant, type and the saved invoice JSON, plus flags for a repeat capture and for a result read
 * from existing data.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONObject;

/**
 * 发票保存结果：主表id、类型表id、流水号及保存后的发票数据。
 */
public class InvoiceSaveResult {

    /**
     * Primary key of the rim_invoice main record.
     */
    private Object mainId;

    /**
     * Primary key of the type-table record, not of the main record.
     */
    private Object invoiceId;

    private String serialNo;

    /**
     * Tenant of the request context at save time.
     */
    private String tenantNo;

    private Long invoiceType;

    /**
     * The main record's invoice_info value.
     */
    private String invoiceInfo;

    /**
     * The caller's invoice plus serialNo, mainId, invoiceType, checkStatus, expenseStatus and, for
     * unchecked saves, unCheckId.
     */
    private JSONObject invoiceJson;

    /** 发票已存在（按代码号码命中其他流水号） */
    private boolean repeat;

    /** 结果取自数据库中已有的发票，未重新保存 */
    private Boolean returnDBFlag = Boolean.FALSE;

    public InvoiceSaveResult() {
    }

    public Object getMainId() {
        return mainId;
    }

    public void setMainId(Object mainId) {
        this.mainId = mainId;
    }

    public Object getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Object invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTenantNo() {
        return tenantNo;
    }

    public void setTenantNo(String tenantNo) {
        this.tenantNo = tenantNo;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Object getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(String invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public JSONObject getInvoiceJson() {
        return invoiceJson;
    }

    public void setInvoiceJson(JSONObject invoiceJson) {
        this.invoiceJson = invoiceJson;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public Boolean getReturnDBFlag() {
        return returnDBFlag;
    }

    public void setReturnDBFlag(Boolean returnDBFlag) {
        this.returnDBFlag = returnDBFlag;
    }
}
