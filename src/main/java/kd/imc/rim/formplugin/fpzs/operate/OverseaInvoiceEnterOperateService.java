/*
 * Opens the overseas-invoice entry form as a modal dialog over the calling plugin's view. It
 * passes the bill's business parameters, built by InvoiceEnterOperateService.businessParams, under
 * the same caption the dialog shows.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * pc_oversea_enter: opens manual entry of an overseas invoice (rim_inv_oversea_enter,
 * OverseaInvoiceCollectEnterPlugin) with the bill's business parameters; the saved invoice comes back as invoiceIds.
 */
public class OverseaInvoiceEnterOperateService extends FpzsOperateService {
    public static final String FORM_ID = "rim_inv_oversea_enter";
    public static final String KEY = "pc_oversea_enter";

    public OverseaInvoiceEnterOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        FormShowParameter param = new FormShowParameter();
        String caption = ResManager.loadKDString("海外发票录入", "OverseaInvoiceEnterOperateService_0", "imc-rim-formplugin");
        param.setCaption(caption);
        param.setFormId(FORM_ID);
        // The same caption string is used for the dialog title and is also handed to
        // businessParams.
        param.setCustomParams(InvoiceEnterOperateService.businessParams(plugin, caption));
        param.getOpenStyle().setShowType(ShowType.Modal);
        // When the modal closes, the callback reaches the plugin with KEY as its action id, which
        // is how its invoiceIds are told apart from other dialogs' results.
        param.setCloseCallBack(new CloseCallBack(plugin, KEY));
        plugin.getView().showForm(param);
    }
}
