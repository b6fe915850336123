/*
 * Opens the scan-gun dialog modally with the bill's business parameters and a close callback under
 * KEY. Unlike the scanner and QR services it has a single fixed mode and never reads the page
 * cache.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * operate_san_gun: opens the scan-gun page (rim_san_gun, FpzsScanGunPlugin); every scanned invoice is checked and
 * saved for the bill, and on finish the page hands back invoiceIds and checkResults.
 */
public class ScanGunOperateService extends FpzsOperateService {
    public static final String FORM_ID = "rim_san_gun";
    public static final String KEY = "operate_san_gun";

    public ScanGunOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("扫码枪采集", "ScanGunOperateService_0", "imc-rim-formplugin"));
        param.setFormId(FORM_ID);
        // The caption is loaded a second time with the same resource key, so the title and the
        // business parameters carry the same text.
        param.setCustomParams(InvoiceEnterOperateService.businessParams(plugin,
                ResManager.loadKDString("扫码枪采集", "ScanGunOperateService_0", "imc-rim-formplugin")));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, KEY));
        plugin.getView().showForm(param);
    }
}
