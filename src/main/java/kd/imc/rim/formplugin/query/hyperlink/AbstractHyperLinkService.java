/*
 * Base for invoice-list hyperlink columns: turns the clicked row's primary key into a rim_invoice
 * id and loads that invoice with the chosen fields, showing a tip when it cannot.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 发票列表超链接列的服务：点击行的主键是发票主表（rim_invoice）的 id
 */
public abstract class AbstractHyperLinkService extends InvoiceOperateService {

    /** 点击行的发票 id，没有时为 null */
    protected static Long mainIdOf(ListSelectedRow row) {
        // A null row, a null key and an empty key all mean no id; a non-numeric key throws
        // NumberFormatException.
        Object pk = row == null ? null : row.getPrimaryKeyValue();
        if (pk == null || pk.toString().isEmpty()) {
            return null;
        }
        return Long.valueOf(pk.toString());
    }

    /**
     * 点击行的发票（给定字段），找不到时提示并返回 null
     */
    protected DynamicObject loadInvoice(ListSelectedRow row, String fields) {
        Long mainId = mainIdOf(row);
        DynamicObject invoice = mainId == null ? null
                : QueryServiceHelper.queryOne("rim_invoice", fields, new QFilter[]{new QFilter("id", "=", mainId)});
        // Subclasses stop when this returns null, and the tip has already shown for 2000, with
        // "null" as the id when the row had none.
        if (invoice == null) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("找不到id为%s的发票信息",
                    "AbstractHyperLinkService_0", "imc-rim-formplugin"), mainId), 2000);
        }
        return invoice;
    }
}
