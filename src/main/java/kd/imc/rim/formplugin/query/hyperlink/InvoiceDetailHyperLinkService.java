/*
 * Opens the invoice detail form for a clicked invoice number, total amount, sequence or e-ticket
 * number cell. The row's main id goes straight to OpenInvoiceDetailService, with no invoice load
 * or permission check here.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;

/**
 * 发票号码、价税合计、序号、电子客票号列：打开发票详情
 */
public class InvoiceDetailHyperLinkService extends AbstractHyperLinkService {

    public InvoiceDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(ListSelectedRow row) {
        OpenInvoiceDetailService.openEditViewByMainId(plugin, mainIdOf(row));
    }
}
