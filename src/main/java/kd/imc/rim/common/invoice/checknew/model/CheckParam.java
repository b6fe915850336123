/*
 * Holds the key fields of one check, normalized on construction and not changeable afterwards,
 * plus two mutable extras: the etax number and an extension map.
 */
package kd.imc.rim.common.invoice.checknew.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 发票查验参数：发票代码、号码、类型、开票日期、金额、校验码及业务参数。
 */
public class CheckParam {

    private final String invoiceCode;

    private final String invoiceNo;

    private final Long invoiceType;

    private final String invoiceDate;

    private final BigDecimal invoiceAmount;

    private final String checkCode;

    private final Object businessParam;

    /** 数电纸质发票的电子发票号码（代码+号码） */
    private String etaxInvoiceNo;

    /**
     * Starts as an empty map, and setExtMap replaces null with a fresh empty map, so getExtMap
     * never returns null.
     */
    private Map<String, Object> extMap = new HashMap<>(4);

    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate, BigDecimal invoiceAmount,
            String checkCode, Object businessParam) {
        // Text fields are never null: null becomes empty and other values are trimmed. The date
        // also loses its hyphens, so yyyy-MM-dd turns into yyyyMMdd. invoiceType, invoiceAmount
        // and businessParam are kept exactly as given and may be null.
        this.invoiceCode = invoiceCode == null ? "" : invoiceCode.trim();
        this.invoiceNo = invoiceNo == null ? "" : invoiceNo.trim();
        this.invoiceType = invoiceType;
        this.invoiceDate = invoiceDate == null ? "" : invoiceDate.replace("-", "").trim();
        this.invoiceAmount = invoiceAmount;
        this.checkCode = checkCode == null ? "" : checkCode.trim();
        this.businessParam = businessParam;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public Object getBusinessParam() {
        return businessParam;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap == null ? new HashMap<>(4) : extMap;
    }

    @Override
    public String toString() {
        // Lists only type, code, number, date, amount and check code; businessParam, etaxInvoiceNo
        // and extMap are left out of log lines.
        return "CheckParam{" + invoiceType + "," + invoiceCode + "," + invoiceNo + "," + invoiceDate + "," + invoiceAmount + ","
                + checkCode + "}";
    }
}
