/*
 * Opens the scanner dialog in one of two modes, chosen by the operation key cached on the page.
 * operate_attach_scanner scans attachments, and every other key scans invoices. The mode picks the
 * caption and is passed as scanType beside the bill's business parameters, and the close callback
 * reuses the key.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.fpzs.FpzsMainPlugin;

/**
 * operate_scanner / pc_oversea_scanner / operate_attach_scanner: opens the scanner page (rim_fpzs_scanner) that
 * scans invoices, or attachments for operate_attach_scanner; what was scanned comes back as invoiceIds / attachIds.
 */
public class ScannerOperateService extends FpzsOperateService {
    public static final String FORM_ID = "rim_fpzs_scanner";

    public ScannerOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        String key = plugin.getPageCache().get(FpzsMainPlugin.OPERATE_KEY);
        boolean attach = "operate_attach_scanner".equals(key);
        FormShowParameter param = new FormShowParameter();
        String caption = attach ? ResManager.loadKDString("扫描附件", "ScannerOperateService_0", "imc-rim-formplugin")
                : ResManager.loadKDString("扫描仪采集", "ScannerOperateService_1", "imc-rim-formplugin");
        param.setCaption(caption);
        param.setFormId(FORM_ID);
        Map<String, Object> params = InvoiceEnterOperateService.businessParams(plugin, caption);
        params.put("scanType", attach ? "attach" : "invoice");
        param.setCustomParams(params);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // A missing key falls back to operate_scanner, so the callback always has an action id;
        // pc_oversea_scanner keeps its own id while scanning invoices.
        param.setCloseCallBack(new CloseCallBack(plugin, key == null ? "operate_scanner" : key));
        plugin.getView().showForm(param);
    }
}
