/*
 * Opens the expense-report information for the invoice in a clicked expense-number cell. It finds
 * the report through rim_expense_relation by serial number, then checks the expense permission for
 * the invoice's org. Only then does it open rim_add_expense with the report id and the serial. The
 * dialog closes with callback key OPERATE_TYPE_EXPENSE, and the serial is also cached under
 * add_expense_serials for that callback.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 报销单号列：打开发票所在报销单的报销信息（可修改，关闭回调 add_expense 由维护报销信息保存）
 */
public class ExpenseDetailHyperLinkService extends AbstractHyperLinkService {

    public ExpenseDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(ListSelectedRow row) {
        DynamicObject invoice = loadInvoice(row, "serial_no,expense_num,org_id");
        if (invoice == null) {
            return;
        }
        String serialNo = invoice.getString("serial_no");
        // queryOne yields a single relation row, so if several rows share the serial, only one
        // expense_id is used.
        DynamicObject relation = QueryServiceHelper.queryOne("rim_expense_relation", "expense_id",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        // The missing-report check runs before the permission check. A user without permission on
        // such an invoice sees the no-report tip, and no operate log is written.
        if (relation == null || StringUtils.isEmpty(relation.getString("expense_id"))) {
            plugin.getView().showTipNotification(ResManager.loadKDString("该发票没有报销单信息", "ExpenseDetailHyperLinkService_0",
                    "imc-rim-formplugin"), 2000);
            return;
        }
        Pair<String, Boolean> permission = checkMustAllPermission(OPERATE_TYPE_EXPENSE,
                Collections.singletonList(invoice.getLong("org_id")));
        if (!permission.getRight()) {
            if (StringUtils.isNotEmpty(permission.getLeft())) {
                plugin.getView().showTipNotification(permission.getLeft(), 2000);
            }
            saveOperateLog(getItemName(OPERATE_TYPE_EXPENSE), permission.getLeft(), null);
            return;
        }
        plugin.getPageCache().put("add_expense_serials", serialNo + ",");
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("expenseId", relation.getString("expense_id"));
        customParams.put("serials", serialNo + ",");
        ViewUtil.openDialog(plugin, null, customParams, "rim_add_expense", OPERATE_TYPE_EXPENSE);
    }
}
