/*
 * Opens a modal invoice list for enterprise, personal or supplier invoices. listType and the
 * collection form's custom params choose the caption and the parameters passed to the list.
 * listType itself is also forwarded so the opened list knows its mode.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class InvoiceListOperateService extends FpzsOperateService {

    /**
     * The factory sets this to operate_company_invoice, operate_person_invoice or
     * operate_supplier_invoice. Any other value is treated as the enterprise list.
     */
    private String listType;

    public InvoiceListOperateService(AbstractFormPlugin plugin, String listType) {
        this.plugin = plugin;
        this.listType = listType;
    }

    @Override
    public void operate() {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        // The enterprise caption is the default and is overwritten for personal and supplier
        // lists.
        param.setCaption(ResManager.loadKDString("企业票夹", "InvoiceListOperateService_0", "imc-rim-formplugin"));
        Map<String, Object> map = FpzsMainService.getCustomParam(plugin);
        if ("operate_person_invoice".equals(listType)) {
            // 个人发票列表
            param.setCaption(ResManager.loadKDString("个人票夹", "InvoiceListOperateService_1", "imc-rim-formplugin"));
            // rim_user is forwarded only when positive, so a zero or negative user leaves it out,
            // while isPerson is still set.
            Long rimUser = BigDecimalUtil.transDecimal(map.get("rim_user")).longValue();
            customParams.put("isPerson", "1");
            if (rimUser > 0L) {
                customParams.put("rim_user", rimUser);
            }
        } else if ("operate_supplier_invoice".equals(listType)) {
            param.setCaption(ResManager.loadKDString("供应商票夹", "InvoiceListOperateService_2", "imc-rim-formplugin"));
            customParams.put("orgId", map.get("orgId"));
            customParams.put("salerTaxNo", map.get("saler_tax_no"));
            customParams.put("salerName", map.get("saler_name"));
        } else {
            // 企业发票列表
            customParams.put("orgId", map.get("orgId"));
        }

        // The operator id, too, is added only when it is greater than zero.
        Long operateUser = BigDecimalUtil.transDecimal(map.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
        if (operateUser > 0L) {
            customParams.put(InvoiceSaveConstant.OPERATE_USER_ID, operateUser);
        }

        customParams.put("listType", listType);
        // The event code is added, keyed by this view's page id, before the params are attached to
        // the form.
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // 多租户拆分
        if (new MultiTenantService().isMultiTenant()) {
            param.setFormId("rim_fpzs_ct_invoice_list");
        } else {
            param.setFormId("rim_fpzs_company_invoice");
        }
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_fpzs_company_invoice");
        param.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(param);
    }

    /**
     * Closing the list needs no handling here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }
}
