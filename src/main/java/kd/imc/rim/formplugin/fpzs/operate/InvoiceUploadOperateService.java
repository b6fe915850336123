/*
 * Opens the file upload page in the upload mode fixed at construction, reusing the manual-entry
 * businessParams. The key cached by FpzsMainPlugin.click picks both the oversea flag and the
 * callback id.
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
 * operate_upload / pc_oversea_file_upload: opens the file upload page (rim_fpzs_upload) in the given upload mode with
 * the bill's business parameters; the recognised and saved invoices come back as invoiceIds.
 */
public class InvoiceUploadOperateService extends FpzsOperateService {
    public static final String FORM_ID = "rim_fpzs_upload";
    private final String uploadType;

    public InvoiceUploadOperateService(AbstractFormPlugin plugin, String uploadType) {
        this.plugin = plugin;
        this.uploadType = uploadType;
    }

    @Override
    public void operate() {
        String key = plugin.getPageCache().get(FpzsMainPlugin.OPERATE_KEY);
        FormShowParameter param = new FormShowParameter();
        String caption = ResManager.loadKDString("上传文件", "InvoiceUploadOperateService_0", "imc-rim-formplugin");
        param.setCaption(caption);
        param.setFormId(FORM_ID);
        Map<String, Object> params = InvoiceEnterOperateService.businessParams(plugin, caption);
        params.put("uploadType", uploadType);
        // oversea is "1" only for pc_oversea_file_upload; operate_upload and any other key give
        // "0".
        params.put("oversea", "pc_oversea_file_upload".equals(key) ? "1" : "0");
        param.setCustomParams(params);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is the clicked key, so the main page routes the close back by it; when
        // nothing is cached it falls back to operate_upload.
        param.setCloseCallBack(new CloseCallBack(plugin, key == null ? "operate_upload" : key));
        plugin.getView().showForm(param);
    }
}
