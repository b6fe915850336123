/*
 * Holds the field and parameter names used when an invoice is saved. This includes the ext_info
 * keys that keep an invoice's earlier deduction flag and deductible tax amount.
 */
package kd.imc.rim.common.constant;

/**
 * 发票保存相关的字段名和参数名。
 */
public class InvoiceSaveConstant {

    /** 是否可抵扣字段 */
    public static final String FIELD_DEDUCTION_FLAG = "deduction_flag";
    /** ext_info 中保存的原是否可抵扣 */
    public static final String EXT_ORIGINAL_DEDUCTION_FLAG = "original_deduction_flag";
    /** ext_info 中保存的原有效抵扣税额 */
    public static final String EXT_ORIGINAL_DEDUCTION_TAX_AMOUNT = "original_deduction_tax_amount";
    /** 页面参数：操作人（发票助手代他人采集时的实际操作用户） */
    public static final String OPERATE_USER_ID = "operate_user_id";

    private InvoiceSaveConstant() {
    }
}
