/*
 * Handles the status columns. It reads up to 20 rows of rim_select_account for the clicked
 * invoice's serial number, newest first, and shows them as one message: a heading with the invoice
 * code and number, then one line per record.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 入账状态、勾选状态、农产品处理状态列：显示这张发票在税局异步任务中的处理记录（勾选台账，最近的在前）
 */
public class AsyncStatusHyperLinkService extends AbstractHyperLinkService {

    /**
     * Cap on the records read; older ones are not shown.
     */
    private static final int MAX_RECORDS = 20;

    /**
     * type is kept as given; plugin is the list plugin whose view shows the tip or message.
     */
    public AsyncStatusHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(ListSelectedRow row) {
        // Code and number are loaded only for display; serial_no is the lookup key.
        DynamicObject invoice = loadInvoice(row, "serial_no,invoice_code,invoice_no");
        if (invoice == null) {
            return;
        }
        DynamicObjectCollection records = QueryServiceHelper.query("rim_select_account",
                "batch_no,task_no,handle_status,description,create_time",
                new QFilter[]{new QFilter("serial_no", "=", invoice.getString("serial_no"))}, "create_time desc", MAX_RECORDS);
        // Combined by CommonUtils.getInvoiceCodeNoGroup for both the tip and the heading.
        String codeNo = CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"), invoice.getString("invoice_no"));
        // No record gives a tip rather than an empty message.
        if (records.isEmpty()) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("发票%s没有异步处理记录", "AsyncStatusHyperLinkService_0",
                    "imc-rim-formplugin"), codeNo), 2000);
            return;
        }
        StringBuilder message = new StringBuilder(String.format(ResManager.loadKDString("发票%s的处理记录：",
                "AsyncStatusHyperLinkService_1", "imc-rim-formplugin"), codeNo));
        for (DynamicObject record : records) {
            // Each line holds the create time as yyyy-MM-dd HH:mm:ss (empty if null), then the
            // batch number (empty if null) and the status name, then the description when present.
            message.append(ViewUtil.LINE_SEPARATOR)
                    .append(record.getDate("create_time") == null ? "" : DateUtils.format(record.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"))
                    .append(' ').append(StringUtils.defaultString(record.getString("batch_no")))
                    .append(' ').append(statusName(record.getString("handle_status")));
            if (StringUtils.isNotEmpty(record.getString("description"))) {
                message.append(' ').append(record.getString("description"));
            }
        }
        ViewUtil.showMessage(plugin, message.toString());
    }

    /**
     * 1 maps to success, 2 to failure, and any other value, null included, to in progress.
     */
    private static String statusName(String status) {
        if ("1".equals(status)) {
            return ResManager.loadKDString("成功", "AsyncStatusHyperLinkService_2", "imc-rim-formplugin");
        }
        if ("2".equals(status)) {
            return ResManager.loadKDString("失败", "AsyncStatusHyperLinkService_3", "imc-rim-formplugin");
        }
        return ResManager.loadKDString("处理中", "AsyncStatusHyperLinkService_4", "imc-rim-formplugin");
    }
}
