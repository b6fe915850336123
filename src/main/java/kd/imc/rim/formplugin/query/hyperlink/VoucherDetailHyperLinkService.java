/*
 * Opens the invoice's posting information for a clicked voucher-number cell. It passes the row's
 * main id and this service's type to OpenVoucherDetailService, and loads or checks nothing here.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.OpenVoucherDetailService;

/**
 * 凭证号列：打开发票的入账信息
 */
public class VoucherDetailHyperLinkService extends AbstractHyperLinkService {

    public VoucherDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(ListSelectedRow row) {
        OpenVoucherDetailService.openVouchDetail(plugin, mainIdOf(row), type);
    }
}
