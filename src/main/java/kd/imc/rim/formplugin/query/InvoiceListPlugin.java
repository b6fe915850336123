/*
 * Drives the invoice list. After binding, it builds the toolbar from the querytype and invoicetype
 * params and the current org, and records a query log. Every interaction (toolbar click, hyperlink
 * column, upload, confirm and close callbacks) is mapped by its key to an operation service from
 * InvoiceOperateFactory. When no service comes back, the event is left to the base handling.
 */
package kd.imc.rim.formplugin.query;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 发票列表（rim_invoice）：按查询类型和发票类型生成工具栏，记录列表查询日志；按钮、超链接列、上传和回调按 key
 * （回调标识即操作 key）交给 InvoiceOperateFactory 给出的操作服务。
 */
public class InvoiceListPlugin extends LicenseListPlugin {

    private static final String TOOLBAR = "toolbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers item clicks for the toolbar so itemClick receives its buttons.
        addItemClickListeners(TOOLBAR);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String queryType = (String) getView().getFormShowParameter().getCustomParam("querytype");
        String invoiceType = (String) getView().getFormShowParameter().getCustomParam("invoicetype");
        Toolbar toolbar = getControl(TOOLBAR);
        // Toolbar items depend on both params, so the bar is rebuilt each time data is bound; the
        // org goes in as a one-element list.
        InvoiceOperateService.addToolItems(queryType, invoiceType, toolbar, Collections.singletonList(currentOrgId()));
        // A query log entry is written on every bind, for this query type and the current org.
        InvoiceOperateService.saveQueryLog(this, queryType, currentOrgId());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The button key doubles as the operation key.
        InvoiceOperateService service = service(evt.getItemKey());
        if (service != null) {
            service.operate();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // For hyperlink columns the field name is the key, so only columns that have a service are
        // intercepted.
        InvoiceOperateService service = service(args.getFieldName());
        if (service != null) {
            // Cancelling suppresses the list's default hyperlink handling only when a service
            // takes over; other columns keep it.
            args.setCancel(true);
            BillList billList = getControl("billlistap");
            // The service gets the clicked row, not the whole selection.
            service.operate(billList.getCurrentSelectedRowInfo());
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        super.afterUpload(evt);
        // The upload control's key picks the service.
        InvoiceOperateService service = service(((Control) evt.getSource()).getKey());
        if (service != null) {
            service.afterUpload(evt);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Works only if the confirm was opened with the operation key as its callback id, as
        // OpenVoucherDetailService does with type.
        InvoiceOperateService service = service(evt.getCallBackId());
        if (service != null) {
            service.confirmCallBack(evt);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Same lookup for closed forms, by action id.
        InvoiceOperateService service = service(evt.getActionId());
        if (service != null) {
            service.closedCallBack(evt);
        }
    }

    private InvoiceOperateService service(String key) {
        // A null key short-circuits; otherwise the factory is called again for each event with the
        // current org.
        return key == null ? null : InvoiceOperateFactory.newInstance(key, currentOrgId(), this);
    }

    private static Long currentOrgId() {
        // Org of the current request, not of the listed invoices.
        return RequestContext.get().getOrgId();
    }
}
