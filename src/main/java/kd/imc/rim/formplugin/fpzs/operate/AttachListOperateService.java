/*
 * Opens the personal attachment list as a modal page for the assistant's user and routes its close
 * back under operate_attach_person. There, FpzsMainPlugin.closedCallBack merges any returned
 * attachIds, and this service adds no close handling of its own.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

/**
 * operate_attach_person: opens the user's attachment folder (rim_fpzs_attach_list); the chosen attachments come back as
 * attachIds.
 */
public class AttachListOperateService extends FpzsOperateService {
    public static final String FORM_ID = "rim_fpzs_attach_list";
    public static final String KEY = "operate_attach_person";

    public AttachListOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        Map<String, Object> main = FpzsMainService.getCustomParam(plugin);
        Map<String, Object> params = new HashMap<>(8);
        params.put("isPerson", "1");
        long rimUser = FpzsMainService.getRimUser(main);
        // rim_user is passed only when the assistant's params hold a positive value; otherwise the
        // key is absent rather than 0.
        if (rimUser > 0L) {
            params.put("rim_user", rimUser);
        }
        params.put(InvoiceSaveConstant.OPERATE_USER_ID, FpzsMainService.getUserId(main));
        // Adds the main page's event code, so the child page can reach the data that
        // afterCreateNewData stored under that page id.
        FpzsAnonymousUserService.addEventCode(params, plugin.getView().getPageId());
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("个人附件", "AttachListOperateService_0", "imc-rim-formplugin"));
        param.setFormId(FORM_ID);
        param.setCustomParams(params);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, KEY));
        plugin.getView().showForm(param);
    }
}
