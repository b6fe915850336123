package kd.imc.rim.deductforms;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.rim.formplugin.query.operate.AgricHandleConfirmOperateService;
import kd.imc.rim.formplugin.query.operate.DeductOperateService;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;
import kd.imc.rim.formplugin.query.operate.DeductionReadySelectCancelService;
import kd.imc.rim.formplugin.query.operate.DeductionReadySelectService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;
import kd.imc.rim.formplugin.query.operate.SelectInvoiceExcelService;
import kd.imc.rim.formplugin.query.operate.impl.DeductSelectLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.DownInvoiceLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.GetAsyncResultLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReadySelectConfirmLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReapplyDownLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReapplySelectLoginOperateService;
import kd.imc.rim.formplugin.recorded.TaxRecordedOperateService;

/**
 * Test stand-in for the invoice list that routes its toolbar keys, callbacks and uploads to the
 * deduction services by key, as the list plugin does through InvoiceOperateFactory.
 */
public class DeductListHost extends AbstractListPlugin {

    static InvoiceOperateService service(String key, AbstractListPlugin plugin) {
        Long orgId = kd.bos.context.RequestContext.get().getOrgId();
        switch (key) {
            case "deduction_select":
            case "deduction_unselect":
                return new DeductOperateService(key, orgId, plugin);
            case "deduction_ready_select":
                return new DeductionReadySelectService(key, plugin);
            case "deduction_ready_select_cancel":
                return new DeductionReadySelectCancelService(key, plugin);
            case "agric_handle":
                return new AgricHandleConfirmOperateService(key, plugin);
            case "deduct_login":
                return new DeductionLoginOperateService(key, orgId, plugin);
            case "deduct_login_select":
                return new DeductSelectLoginOperateService(key, orgId, plugin);
            case "deduct_login_down_invoice":
                return new DownInvoiceLoginOperateService(key, orgId, plugin);
            case "deduct_login_get_async_result":
                return new GetAsyncResultLoginOperateService(key, orgId, plugin);
            case "deduct_login_ready_select":
                return new ReadySelectConfirmLoginOperateService(key, orgId, plugin);
            case "down_reapply_login":
                return new ReapplyDownLoginOperateService(key, orgId, plugin);
            case "select_reapply_login":
                return new ReapplySelectLoginOperateService(key, orgId, plugin);
            case "excel_select":
            case "excel_select_upload":
            case "excel_select_result":
                return new SelectInvoiceExcelService(key, plugin);
            default:
                return new TaxRecordedOperateService(key, plugin);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        service(evt.getItemKey(), this).operate();
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        service(((kd.bos.form.control.Control) evt.getSource()).getKey(), this).afterUpload(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        service(evt.getActionId(), this).closedCallBack(evt);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        service(evt.getCallBackId(), this).confirmCallBack(evt);
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }
}
