/*
 * Plain data holder for one entry of the selection operation log. Each property has a getter and a
 * setter with no logic, validation or defaults, so every property reads null until it is set.
 * Nothing here reads or writes the database, and callers fill and read the values themselves.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

/**
 * 勾选操作日志（rim_select_log）
 */
public class SelectLog {

    private String taskNo;
    private String batchNo;
    private String selectType;
    private String operateType;
    private String selectOperaType;
    /**
     * Boxed, so an unset organization reads as null rather than zero, and unboxing it without a
     * null check throws.
     */
    private Long orgId;
    private String taxNo;
    /**
     * The setter stores the Date it is given, so a caller that later changes that Date object also
     * changes what this object holds.
     */
    private Date taxPeriod;
    private String handleStatus;
    private String deductibleMode;
    private String billType;
    private String asyncFlag;
    /**
     * The setter stores the reference it is given, so edits made through the JSONObject returned
     * by the getter change this object's result as well.
     */
    private JSONObject resultJson;

    public String getTaskNo() {
        return taskNo;
    }

    public void setTaskNo(String taskNo) {
        this.taskNo = taskNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getSelectOperaType() {
        return selectOperaType;
    }

    public void setSelectOperaType(String selectOperaType) {
        this.selectOperaType = selectOperaType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public Date getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(Date taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public String getHandleStatus() {
        return handleStatus;
    }

    public void setHandleStatus(String handleStatus) {
        this.handleStatus = handleStatus;
    }

    public String getDeductibleMode() {
        return deductibleMode;
    }

    public void setDeductibleMode(String deductibleMode) {
        this.deductibleMode = deductibleMode;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getAsyncFlag() {
        return asyncFlag;
    }

    public void setAsyncFlag(String asyncFlag) {
        this.asyncFlag = asyncFlag;
    }

    public JSONObject getResultJson() {
        return resultJson;
    }

    public void setResultJson(JSONObject resultJson) {
        this.resultJson = resultJson;
    }
}
