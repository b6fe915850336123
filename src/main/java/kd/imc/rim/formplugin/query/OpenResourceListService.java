/*
 * Shows where an invoice came from: it looks up the invoice by id, then reads the invoice log rows
 * that share its serial number and opens the "invoice_resource_record" dialog listing them.
 * openResourceListByMainId only runs the lookup, and openView does the rest. If there is no
 * invoice or it has no serial number, nothing happens. If no log rows match, a tip is shown for
 * 2000 ms instead of the dialog.
 */
package kd.imc.rim.formplugin.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

public class OpenResourceListService {

    public static void openResourceListByMainId(AbstractFormPlugin plugin, Long mainId, String type) {
        QFilter filter = new QFilter("id", "=", mainId);
        // A null result, when no invoice has this id, is passed on and makes openView do nothing.
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,invoice_no,invoice_code",
                new QFilter[]{filter});
        openView(plugin, invoice, type);
    }

    private static void openView(AbstractFormPlugin plugin, DynamicObject invoice, String type) {
        if (invoice != null) {
            String serialNo = invoice.getString("serial_no");
            if (StringUtils.isNotEmpty(serialNo)) {
                QFilter filter = new QFilter("serial_no", "=", serialNo);
                // skip log entries whose resource is empty or blank
                List<String> resourceList = new ArrayList<>(2);
                resourceList.add("");
                resourceList.add(" ");
                filter.and(new QFilter("resource", "not in", resourceList));
                // Rows are sorted newest first and capped at 500, so only the 500 most recent
                // entries can reach the dialog.
                DynamicObjectCollection list = QueryServiceHelper.query("rim_invoice_log",
                        "serial_no, create_time, creater, log_type, resource, collect_type",
                        filter.toArray(),
                        "create_time desc", 500);
                if (CollectionUtils.isEmpty(list)) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("该发票没有来源历史记录", "OpenResourceListService_0", "imc-rim-formplugin", new Object[0]), 2000);
                    return;
                }

                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("serials", serialNo);
                // The log rows have no invoice number or code, so both are copied from the invoice
                // onto every row map. The dialog can then show them per row.
                List<Map<String, Object>> resourceMapList = DynamicObjectUtil.dynamicObjectColletction2ListMap(list);
                for (Map<String, Object> map : resourceMapList) {
                    map.put("invoice_no", invoice.getString("invoice_no"));
                    map.put("invoice_code", invoice.getString("invoice_code"));
                }
                // The dialog's plugin reads this key back to build its grid, so the key name must
                // match on both sides.
                customParams.put("resourceList", resourceMapList);
                ViewUtil.openDialog(plugin, null, customParams, "invoice_resource_record", type);
            }
        }

    }
}
