/*
 * Bean for per-invoice values keyed by serialNo: a deductible flag, two BigDecimal amounts, and a
 * transfer-out amount and reason. Unlike the request classes beside it, it carries no @CheckSign
 * and no sign or timestamp fields.
 */
package kd.imc.rim.formplugin.message.aws.model;

import java.math.BigDecimal;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class InvoiceDataObject {
	@ApiParam(value="是否可抵扣，0不可 1 可以 。由业务方决定发票是否可抵扣")
	private Long canBeDeduction;
	@ApiParam(value="入账税额")
	private BigDecimal entryAmount;
	@ApiParam(value="使用金额（报销金额），不传则保持原值")
	private BigDecimal useAmount;
	/**
	 * A String, unlike the two BigDecimal amounts above, so callers must parse it before any
	 * arithmetic.
	 */
	@ApiParam(value="转出金额")
	private String outputAmount;
	@ApiParam(value="转出原因")
	private String outputReason;
	@ApiParam(value="发票流水号")
	private String serialNo;

	public Long getCanBeDeduction() {
		return canBeDeduction;
	}

	public void setCanBeDeduction(Long canBeDeduction) {
		this.canBeDeduction = canBeDeduction;
	}

	public BigDecimal getEntryAmount() {
		return entryAmount;
	}

	public void setEntryAmount(BigDecimal entryAmount) {
		this.entryAmount = entryAmount;
	}

	public BigDecimal getUseAmount() {
		return useAmount;
	}

	public void setUseAmount(BigDecimal useAmount) {
		this.useAmount = useAmount;
	}

	public String getOutputAmount() {
		return outputAmount;
	}

	public void setOutputAmount(String outputAmount) {
		this.outputAmount = outputAmount;
	}

	public String getOutputReason() {
		return outputReason;
	}

	public void setOutputReason(String outputReason) {
		this.outputReason = outputReason;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

}
