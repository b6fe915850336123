/*
 * Decides whether a collected invoice JSON may still be edited, using only its expenseStatus,
 * invoiceType and checkCode-related checkStatus fields; the class only holds this static rule, so
 * its constructor is private.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 采集发票的编辑规则，与发票编辑页面相同。
 */
public class InvoiceCollectPluginService {

    private InvoiceCollectPluginService() {
    }

    /**
     * 发票（发票JSON，invoiceType 为发票云类型或系统类型）能否修改：报销状态有值且不是未报销（1）的不能修改；
     * 增值税发票和金融机构代开发票只有查验状态有值且不是已查验（1）时能修改；其他类型都能修改。
     */
    public static boolean canEdit(JSONObject invoice) {
        if (invoice == null) {
            return false;
        }
        String expenseStatus = invoice.getString("expenseStatus");
        // An empty expenseStatus counts as not yet reimbursed; for example "1" lets the checks
        // continue, while "2" blocks editing at once.
        if (StringUtils.isNotEmpty(expenseStatus) && !"1".equals(expenseStatus)) {
            return false;
        }
        // toTypeCode accepts either the invoice-cloud type or the system type text and yields the
        // system code used by the two type tests below.
        Long type = InvoiceSaveService.toTypeCode(invoice.getString("invoiceType"));
        if (!InvoiceConvertUtils.isVatInvoiceType(type) && !InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(type)) {
            return true;
        }
        String checkStatus = invoice.getString("checkStatus");
        // For VAT and financial-institution invoices an empty checkStatus also blocks editing, so
        // such an invoice is editable only after a check has left a status other than "1", such as
        // "2".
        return StringUtils.isNotEmpty(checkStatus) && !"1".equals(checkStatus);
    }
}
