/*
 * Opens rim_view_invoice as a dialog for the clicked invoice. It passes the serial number as a
 * one-element list, together with the source entity, page, a display label and the invoice's org;
 * the close callback id is the operation type.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 稽核结果列：打开发票查看页，显示这张发票的稽核（校验规则）结果
 */
public class AuditResultHyperLinkService extends AbstractHyperLinkService {

    /**
     * Form id of the view page opened here.
     */
    public static final String VIEW_FORM = "rim_view_invoice";

    public AuditResultHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(ListSelectedRow row) {
        // Only serial_no and org_id are needed to build the params.
        DynamicObject invoice = loadInvoice(row, "serial_no,org_id");
        if (invoice == null) {
            return;
        }
        Map<String, Object> customParams = new HashMap<>(8);
        // The view takes a list, so the single invoice is wrapped.
        customParams.put("serialList", Collections.singletonList(invoice.getString("serial_no")));
        customParams.put("entityId", "rim_invoice");
        customParams.put("viewPage", "rim_invoice");
        customParams.put("resource", ResManager.loadKDString("发票列表", "AuditResultHyperLinkService_0", "imc-rim-formplugin"));
        // The invoice's own org, not the current request's.
        customParams.put("orgId", invoice.getLong("org_id"));
        ViewUtil.openDialog(plugin, null, customParams, VIEW_FORM, type);
    }
}
