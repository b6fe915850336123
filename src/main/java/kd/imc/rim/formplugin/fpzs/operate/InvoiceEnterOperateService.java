/*
 * Opens manual invoice entry as a modal page and supplies businessParams, which the file upload
 * service reuses for its own page. The params carry the bill's business data as JSON text plus the
 * main page's event code. The close routes back under operate_enter, so returned invoiceIds are
 * merged on the main page.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

/**
 * operate_enter: opens manual entry (rim_inv_collect_enter, InvoiceCollectEnterPlugin) with the bill's business
 * parameters; the checked and saved invoice comes back as invoiceIds to the main page.
 */
public class InvoiceEnterOperateService extends FpzsOperateService {
    public static final String FORM_ID = "rim_inv_collect_enter";
    public static final String KEY = "operate_enter";

    public InvoiceEnterOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("手工录入", "InvoiceEnterOperateService_0", "imc-rim-formplugin"));
        param.setFormId(FORM_ID);
        // The caption text doubles as the resource value inside businessParam.
        param.setCustomParams(businessParams(plugin, ResManager.loadKDString("手工录入", "InvoiceEnterOperateService_0", "imc-rim-formplugin")));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, KEY));
        plugin.getView().showForm(param);
    }

    /**
     * The custom params the collecting pages read: "businessParam", the bill's business parameters as JSON text with
     * the given source, and the main page's event code.
     */
    static Map<String, Object> businessParams(AbstractFormPlugin plugin, String resource) {
        Map<String, Object> main = FpzsMainService.getCustomParam(plugin);
        // indexPageId is set to this page only when the assistant's params lack one.
        main.putIfAbsent("indexPageId", plugin.getView().getPageId());
        // getBusinessParam is called with null as its second argument, and the given source text
        // is then put in as resource.
        JSONObject businessParam = FpzsMainService.getBusinessParam(main, null);
        businessParam.put("resource", resource);
        Map<String, Object> params = new HashMap<>(4);
        // Passed as JSON text rather than an object, so the child page has to parse it.
        params.put("businessParam", businessParam.toJSONString());
        FpzsAnonymousUserService.addEventCode(params, plugin.getView().getPageId());
        return params;
    }
}
