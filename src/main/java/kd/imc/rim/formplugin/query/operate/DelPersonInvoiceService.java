/*
 * Removes the current user's collection link from the selected invoices after a Yes/No
 * confirmation, leaving the invoice records in place. operate only checks that something is
 * selected and asks the question. confirmCallBack reads the selection again when the answer
 * arrives and loads each invoice. It calls deleteRelation only where the user appears in
 * collect_user_entry, then logs the count, notifies the user and refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

/**
 * 个人票夹删除：确认后去掉当前用户与所选发票的采集关系，发票本身保留
 */
public class DelPersonInvoiceService extends InvoiceOperateService {

    public DelPersonInvoiceService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        if (selected == null || selected.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DelPersonInvoiceService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        // The listener carries this type, so the answer is routed back to confirmCallBack.
        plugin.getView().showConfirm(ResManager.loadKDString("删除后数据无法查看，是否确认删除？", "DelPersonInvoiceService_1",
                "imc-rim-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(type, plugin));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Any answer other than Yes, including closing the box, does nothing.
        if (MessageBoxResult.Yes != evt.getResult()) {
            return;
        }
        // The selection is read again rather than stored, so the rows selected at answer time are
        // the ones processed.
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        long userId = RequestContext.get().getCurrUserId();
        InvoiceSaveService saveService = new InvoiceSaveService();
        int count = 0;
        for (Object pk : selected.getPrimaryKeyValues()) {
            // Each invoice is loaded with its own call.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(pk, "rim_invoice");
            // Invoices that are missing, or that this user did not collect, are skipped silently
            // and not counted. For example, three selected with one collected gives "删除成功1张".
            if (invoice != null && isCollector(invoice, userId)) {
                saveService.deleteRelation(Long.valueOf(pk.toString()), userId, 0L);
                count++;
            }
        }
        // The operate log is written even when the count is 0.
        saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53",
                "imc-rim-formplugin"), count), null);
        if (count == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选发票不在您的个人票夹中。", "DelPersonInvoiceService_2",
                    "imc-rim-formplugin"), 2000);
        } else {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("删除成功%s张", "DelPersonInvoiceService_3",
                    "imc-rim-formplugin"), count));
        }
        BillList billList = plugin.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * collect_user may hold a user object or a raw id, so the pk is taken where needed. Both sides
     * are compared as strings, so a user id of 100 matches a stored 100 whatever its numeric type.
     */
    private static boolean isCollector(DynamicObject invoice, long userId) {
        for (DynamicObject row : invoice.getDynamicObjectCollection("collect_user_entry")) {
            Object user = row.get("collect_user");
            Object id = user instanceof DynamicObject ? ((DynamicObject) user).getPkValue() : user;
            if (id != null && String.valueOf(userId).equals(id.toString())) {
                return true;
            }
        }
        return false;
    }
}
