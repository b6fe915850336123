/*
 * Default after-save hook, which a subclass named in rim_config can replace. It writes one invoice
 * log entry for the saved invoice through InvoiceLog.insert, keyed by its serial number.
 */
package kd.imc.rim.common.ek.service;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.service.InvoiceLog;

/**
 * 发票保存扩展点：每次保存（或取到库中已有发票）之后调用。扩展类继承本类并在 rim_config 的 ek_invoice_save 中配置。
 * 默认记一条发票日志：采集（collect）、人工修改（edit）或重复采集取库中已有发票（recollect），来源为发票的 resource。
 */
public class InvoiceSaveEkService {

    public void afterSave(InvoiceSaveResult saveResult) {
        // Without a serial number there is nothing to log against, so the call does nothing.
        if (saveResult == null || saveResult.getSerialNo() == null || saveResult.getSerialNo().isEmpty()) {
            return;
        }
        JSONObject invoice = saveResult.getInvoiceJson();
        String logType = "collect";
        // Returning an existing record wins over the hand-update flag. For example, a recollected
        // invoice with handUpdateFlag "1" is logged as recollect.
        if (Boolean.TRUE.equals(saveResult.getReturnDBFlag())) {
            logType = "recollect";
        } else if (invoice != null && "1".equals(invoice.getString("handUpdateFlag"))) {
            logType = "edit";
        }
        // A missing invoice or resource logs an empty source instead of null.
        String resource = invoice == null || invoice.getString("resource") == null ? "" : invoice.getString("resource");
        InvoiceLog.insert(logType, Collections.singletonList(saveResult.getSerialNo()), resource);
    }
}
