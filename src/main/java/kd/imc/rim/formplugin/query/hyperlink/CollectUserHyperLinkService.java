/*
 * Opens a dialog that lists who collected an invoice and when, for a clicked collector or creator
 * cell. The first load only confirms that the row resolves to an invoice. The full rim_invoice
 * object is then loaded by main id to read its collect_user_entry rows. Those rows become plain
 * maps, which are passed to COLLECT_USER_FORM as the collectUserList parameter.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 采集人、创建人列：打开发票的采集人列表（采集人及采集时间）
 */
public class CollectUserHyperLinkService extends AbstractHyperLinkService {

    public static final String COLLECT_USER_FORM = "rim_collect_user_detail";

    public CollectUserHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(ListSelectedRow row) {
        if (loadInvoice(row, "id") == null) {
            return;
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(mainIdOf(row), "rim_invoice");
        List<Map<String, Object>> users = new ArrayList<>(4);
        for (DynamicObject entry : invoice.getDynamicObjectCollection("collect_user_entry")) {
            Object user = entry.get("collect_user");
            // The reference may arrive as a loaded object or as a raw id; both are reduced to the
            // id.
            if (user instanceof DynamicObject) {
                user = ((DynamicObject) user).getPkValue();
            }
            // Entries whose user is null or whose id prints as "0" are skipped. An invoice with
            // only such entries therefore gets the tip below instead of an empty dialog.
            if (user == null || "0".equals(user.toString())) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(2);
            map.put("collect_user", user);
            map.put("collect_user_time", entry.get("collect_user_time"));
            users.add(map);
        }
        if (users.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("该发票没有采集人信息", "CollectUserHyperLinkService_0",
                    "imc-rim-formplugin"), 2000);
            return;
        }
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("collectUserList", users);
        ViewUtil.openDialog(plugin, null, customParams, COLLECT_USER_FORM, type);
    }
}
