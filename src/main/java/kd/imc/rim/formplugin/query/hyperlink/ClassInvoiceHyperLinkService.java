/*
 * Handles a click on the invoice-tag column for one row. It loads the invoice's serial number and
 * org, and requires the class-invoice permission for that org. It then opens the same tag chooser
 * that ClassInvoiceService uses. Before the chooser opens, the serial is stored in the page cache
 * under SERIALS_CACHE, which is where ClassInvoiceService.closedCallBack reads back the invoices
 * to update.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.operate.ClassInvoiceService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票标签列：为这张发票选择标签；选择结果由 class_invoice 的关闭回调（ClassInvoiceService）保存
 */
public class ClassInvoiceHyperLinkService extends AbstractHyperLinkService {

    public ClassInvoiceHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(ListSelectedRow row) {
        DynamicObject invoice = loadInvoice(row, "serial_no,org_id");
        if (invoice == null) {
            return;
        }
        Pair<String, Boolean> permission = checkMustAllPermission(OPERATE_TYPE_CLASS_INVOICE,
                Collections.singletonList(invoice.getLong("org_id")));
        if (!permission.getRight()) {
            if (StringUtils.isNotEmpty(permission.getLeft())) {
                plugin.getView().showTipNotification(permission.getLeft(), 2000);
            }
            saveOperateLog(getItemName(OPERATE_TYPE_CLASS_INVOICE), permission.getLeft(), null);
            return;
        }
        // The trailing comma matches the comma-terminated list that ClassInvoiceService.operate
        // builds, so serial S1 is cached as "S1,". Unlike the toolbar path, no confirmation is
        // asked when the invoice already has tags.
        String serials = invoice.getString("serial_no") + ",";
        plugin.getPageCache().put(ClassInvoiceService.SERIALS_CACHE, serials);
        ClassInvoiceService.showChooser(plugin, serials);
    }
}
