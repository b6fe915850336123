/*
 * Two entry points open the same modal invoice detail view. One looks up the serial number of a
 * local invoice id; the other asks the remote tenant service for the whole invoice. Both end in
 * show(), which sets caption, params and a close callback carrying the view's form id, so the
 * opening plugin's closedCallBack can recognise it.
 */
package kd.imc.rim.formplugin.query;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

/**
 * Opens the invoice edit view (rim_inv_collect_edit) of one invoice.
 */
public class OpenInvoiceDetailService {
    /**
     * Also used as the close callback's action id.
     */
    public static final String EDIT_FORM = "rim_inv_collect_edit";

    /**
     * Only static entry points; no instances.
     */
    private OpenInvoiceDetailService() {
    }

    /**
     * The invoice of rim_invoice id mainId, by its serial number; an unknown id only shows a tip.
     */
    public static void openEditViewByMainId(AbstractFormPlugin plugin, Long mainId) {
        // A null id skips the query and takes the not-found path, and the message then shows
        // "null" in place of the id.
        DynamicObject invoice = mainId == null ? null
                : QueryServiceHelper.queryOne("rim_invoice", "serial_no", new QFilter[]{new QFilter("id", "=", mainId)});
        if (invoice == null) {
            plugin.getView().showTipNotification(String.format(
                    ResManager.loadKDString("找不到id为%s的发票信息", "OpenInvoiceDetailService_0", "imc-rim-formplugin"), mainId));
            return;
        }
        Map<String, Object> params = new HashMap<>(2);
        // Only the serial number goes to the view on this path, unlike the multitenant one, which
        // also passes the data.
        params.put("serialNo", invoice.getString("serial_no"));
        show(plugin, params);
    }

    /**
     * The invoice kept at the remote tenant: its data is fetched there and handed to the view as "invoice".
     */
    public static void openEditViewByMultitenantMainId(AbstractFormPlugin plugin, Long mainId) {
        Map<String, Object> query = new HashMap<>(2);
        query.put("mainId", mainId);
        // The invoice is fetched by id through the multi-tenant service's queryInvoice call.
        Object data = new MultiTenantService().doPost("RimInvoiceListServiceOpenApiImpl", "queryInvoice", query);
        // A string reply is parsed as JSON and any other object is converted with JSON.toJSON;
        // null stays null.
        JSONObject invoice = data == null ? null : data instanceof String ? JSON.parseObject((String) data) : (JSONObject) JSON.toJSON(data);
        // An empty object also counts as not found.
        if (invoice == null || invoice.isEmpty()) {
            plugin.getView().showTipNotification(String.format(
                    ResManager.loadKDString("找不到id为%s的发票信息", "OpenInvoiceDetailService_0", "imc-rim-formplugin"), mainId));
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        // Passed as serialized JSON text, alongside the serial number read from the reply's
        // serialNo key.
        params.put("invoice", invoice.toJSONString());
        params.put("serialNo", invoice.getString("serialNo"));
        show(plugin, params);
    }

    private static void show(AbstractFormPlugin plugin, Map<String, Object> params) {
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("发票详情", "OpenInvoiceDetailService_1", "imc-rim-formplugin"));
        param.setCustomParams(params);
        param.setFormId(EDIT_FORM);
        // Modal, so the user returns to the list when it closes.
        param.getOpenStyle().setShowType(ShowType.Modal);
        // Action id EDIT_FORM, so the opener's closedCallBack receives rim_inv_collect_edit.
        param.setCloseCallBack(new CloseCallBack(plugin, EDIT_FORM));
        plugin.getView().showForm(param);
    }
}
