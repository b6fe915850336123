/*
 * Opens the phone-upload QR dialog for whichever operation the page cache recorded, and picks
 * attachment or invoice upload from that key. The bill's business parameters are re-read as a JSON
 * object and tagged with the upload type. They are then registered through
 * FpzsMainService.createEventCode with a 30-minute lifetime, and the event code goes into the
 * dialog parameters. The close callback reuses the recorded key so the caller can route the
 * result.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.formplugin.fpzs.FpzsMainPlugin;

/**
 * operate_qrcode / operate_attach_qrcode / pc_oversea_phone_upload: upload from a phone. The bill's business
 * parameters are kept under a new event code for 30 minutes; the QR page (rim_fpzs_qrcode) shows that code for the
 * phone, and what the phone uploaded comes back as invoiceIds / attachIds.
 */
public class QrCodeOperateService extends FpzsOperateService {
    public static final String FORM_ID = "rim_fpzs_qrcode";
    /**
     * Thirty minutes counted in seconds: 30 * 60 = 1800.
     */
    private static final int PHONE_TIMEOUT = 30 * 60;

    public QrCodeOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        String key = plugin.getPageCache().get(FpzsMainPlugin.OPERATE_KEY);
        // Only operate_attach_qrcode uploads attachments; pc_oversea_phone_upload, operate_qrcode
        // and a missing key all upload invoices.
        String uploadType = "operate_attach_qrcode".equals(key) ? "attach" : "invoice";
        String caption = ResManager.loadKDString("手机上传", "QrCodeOperateService_0", "imc-rim-formplugin");
        Map<String, Object> params = InvoiceEnterOperateService.businessParams(plugin, caption);
        // Relies on businessParams holding a JSON object string under businessParam. The parsed
        // copy gets uploadType, while the string left in params keeps its original content.
        JSONObject phoneData = JSON.parseObject((String) params.get("businessParam"));
        phoneData.put("uploadType", uploadType);
        params.put("qrEventCode", FpzsMainService.createEventCode(phoneData, null, PHONE_TIMEOUT));
        params.put("uploadType", uploadType);
        FormShowParameter param = new FormShowParameter();
        param.setCaption(caption);
        param.setFormId(FORM_ID);
        param.setCustomParams(params);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, key == null ? "operate_qrcode" : key));
        plugin.getView().showForm(param);
    }
}
