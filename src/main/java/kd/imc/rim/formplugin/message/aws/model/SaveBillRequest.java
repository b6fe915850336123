/*
 * Holds the parameters for saving a bill: organization, creator and expense-person details, an
 * optional cover file sent as base64, the invoice list in data, and status and bill type, on top
 * of whatever BillOperateBaseRequest supplies. It is marked @CheckSign like the other signed
 * requests. All scalar fields are Strings held as set. The data list is handed back by reference,
 * so a caller that changes the returned list changes the request.
 */
package kd.imc.rim.formplugin.message.aws.model;

import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.imc.rim.formplugin.message.aws.annotation.CheckSign;

/**
 * 保存单据
 */
@ApiModel
@CheckSign
public class SaveBillRequest extends BillOperateBaseRequest {
    
	@ApiParam("提单组织编码，影像环节使用")
    private String applyOrganizationCode;
	@ApiParam("提单组织名称，影像环节使用")
    private String applyOrganizationName;
	@ApiParam("封面文件base64，通知影像使用的封面文件")
    private String coverBase64;
	@ApiParam("封面文件类型，pdf、jpg、png等，传递封面文件base64的时候必填")
    private String coverFileType;
	@ApiParam("封面编号，有封面编号才会通知影像")
    private String coverNumber;
	@ApiParam("第三方制单人邮箱，用于业务系统展示")
    private String creatorEmail;
	@ApiParam("第三方制单人id，用于业务系统展示")
    private String creatorId;
	@ApiParam("第三方制单人名称，用于业务系统展示")
    private String creatorName;
	@ApiParam("第三方制单人手机号，用于业务系统展示")
    private String creatorPhone;
	/**
	 * Null when the caller sends no invoices, so code reading it should guard against null as well
	 * as an empty list.
	 */
	@ApiParam("保存单据的发票")
    private List<SaveBillDataObject> data;
	@ApiParam("报销人ID，用于业务系统展示")
    private String expensePersonId;
	@ApiParam("报销人名称，用于业务系统展示")
    private String expensePersonName;
	@ApiParam("报销系统审核人，用于业务系统展示")
    private String expenseReviewer;
	@ApiParam("报销系统来源，用于业务系统展示")
    private String expenseSystemSource;
	/**
	 * An amount held as a String, not a BigDecimal, so parsing and rounding fall to the code that
	 * uses it.
	 */
	@ApiParam("实际报销金额，用于业务系统展示")
    private String realExpenseAmount;
	/**
	 * Free-form Strings; this class defines no set of allowed status or bill type values.
	 */
	@ApiParam("单据状态")
	private String status;
	@ApiParam("单据类型")
	private String billType;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public String getApplyOrganizationCode() {
		return applyOrganizationCode;
	}

	public void setApplyOrganizationCode(String applyOrganizationCode) {
		this.applyOrganizationCode = applyOrganizationCode;
	}

	public String getApplyOrganizationName() {
		return applyOrganizationName;
	}

	public void setApplyOrganizationName(String applyOrganizationName) {
		this.applyOrganizationName = applyOrganizationName;
	}

	public String getCoverBase64() {
		return coverBase64;
	}

	public void setCoverBase64(String coverBase64) {
		this.coverBase64 = coverBase64;
	}

	public String getCoverFileType() {
		return coverFileType;
	}

	public void setCoverFileType(String coverFileType) {
		this.coverFileType = coverFileType;
	}

	public String getCoverNumber() {
		return coverNumber;
	}

	public void setCoverNumber(String coverNumber) {
		this.coverNumber = coverNumber;
	}

	public String getCreatorEmail() {
		return creatorEmail;
	}

	public void setCreatorEmail(String creatorEmail) {
		this.creatorEmail = creatorEmail;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getCreatorPhone() {
		return creatorPhone;
	}

	public void setCreatorPhone(String creatorPhone) {
		this.creatorPhone = creatorPhone;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<SaveBillDataObject> getData() {
		return data;
	}

	public void setData(List<SaveBillDataObject> data) {
		this.data = data;
	}

	public String getExpensePersonId() {
		return expensePersonId;
	}

	public void setExpensePersonId(String expensePersonId) {
		this.expensePersonId = expensePersonId;
	}

	public String getExpensePersonName() {
		return expensePersonName;
	}

	public void setExpensePersonName(String expensePersonName) {
		this.expensePersonName = expensePersonName;
	}

	public String getExpenseReviewer() {
		return expenseReviewer;
	}

	public void setExpenseReviewer(String expenseReviewer) {
		this.expenseReviewer = expenseReviewer;
	}

	public String getExpenseSystemSource() {
		return expenseSystemSource;
	}

	public void setExpenseSystemSource(String expenseSystemSource) {
		this.expenseSystemSource = expenseSystemSource;
	}

	public String getRealExpenseAmount() {
		return realExpenseAmount;
	}

	public void setRealExpenseAmount(String realExpenseAmount) {
		this.realExpenseAmount = realExpenseAmount;
	}

}
