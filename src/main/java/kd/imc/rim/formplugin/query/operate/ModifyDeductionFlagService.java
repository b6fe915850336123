/*
 * Changes the deductible flag on invoices selected in the list, through a modal form. operate
 * checks the selection, the permission for each invoice's org and that all invoices share one
 * type. It then opens the form with the ids and that type, registering a close callback under the
 * same key. closedCallBack reads what the modal returns: a string means success, and a list holds
 * the invoices it could not change. A summary follows, with the success count taken from the
 * cached selection size. operate must run first, because closedCallBack parses the "operateSum"
 * value that operate caches.
 */
package kd.imc.rim.formplugin.query.operate;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>
 * 描述：采集/勾选--修改是否可抵扣标识
 * </p>
 */
public class ModifyDeductionFlagService extends InvoiceOperateService {

    public ModifyDeductionFlagService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // Any other key makes this a no-op.
        if ("modify_deduction_flag".equals(type)) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(ResManager.loadKDString( "请先选择发票", "RelayInvoiceService_0", "imc-rim-formplugin", new Object[]{}), 2000);
                return;
            }
            Object[] primaryKeyValues = selectCollection.getPrimaryKeyValues();
            // The selection size is cached as a string so closedCallBack can work out how many
            // invoices succeeded.
            plugin.getPageCache().put("operateSum", primaryKeyValues.length + "");
            DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", "invoice_type,org_id",
                    new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            // Orgs come from the rows the query found, so ids missing from rim_invoice add no org
            // to the permission check.
            long[] orgIds = invoices.stream().mapToLong(m -> m.getLong("org_id")).toArray();
            List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
            Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
            if (permissionPair.getRight()) {
                // 判断所选发票是否同一种发票类型
                long[] invoiceTypes = invoices.stream().mapToLong(m -> m.getLong("invoice_type")).distinct().toArray();
                if (invoiceTypes.length > 1) {
                    plugin.getView()
                            .showTipNotification(ResManager.loadKDString("所选发票有多种发票类型，单次操作只支持同一种发票类型，请重新选择", "ModifyDeductionFlagService_0", "imc-rim-formplugin", new Object[]{}), 2000);
                    return;
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("rim_modify_deduction_flag");
                showParameter.setParentPageId(plugin.getView().getPageId());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The key is used as the callback action id, so closing the modal routes back to
                // closedCallBack.
                CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(2);
                param.put("ids", primaryKeyValues);
                param.put("invoiceType", invoiceTypes[0]);
                showParameter.setCustomParam("param", param);
                showParameter.setCloseCallBack(closeCallBack);
                plugin.getView().showForm(showParameter);
            } else {
                if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                    plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
                }
                // Denied attempts are logged using the permission message, even when that message
                // is empty and no tip was shown.
                saveOperateLog(getItemName(type), permissionPair.getLeft(), null);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data, for example when the modal closes without returning a value, leaves
        // the list selection and view untouched.
        if (returnData == null) {
            return;
        }
        if (returnData instanceof String) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功",
                    "InvoiceVouchListPlugin_1", "imc-rim-formplugin", new Object[]{}), Integer.valueOf(2000));
            saveOperateLog(getItemName(type), (String)returnData, null);
        } else {
            // Any non-string return is cast to a list of code/number strings that could not be
            // changed.
            List<String> cannotModifyList = (List<String>)returnData;
            StringBuilder message = new StringBuilder();
            if (cannotModifyList.size() > 0) {
                for (String invoiceCodeNo : cannotModifyList) {
                    message.append(invoiceCodeNo).append(ResManager.loadKDString("状态非未勾选或者发票状态非正常或部分红冲，不允许修改是否可抵扣标识",
                            "ModifyDeductionFlagService_2", "imc-rim-formplugin", new Object[]{})).append(ViewUtil.LINE_SEPARATOR);
                }
            }
            String operateSum = plugin.getPageCache().get("operateSum");
            // Successes are the cached total minus failures; for example, operateSum "5" with 2
            // blocked invoices shows 3 succeeded and 2 failed.
            int sum = Integer.parseInt(operateSum);
            ViewUtil.showMessage(plugin, ResManager.loadKDString("修改是否可抵扣", "ModifyDeductionFlagService_1", "imc-rim-formplugin", new Object[]{}), message.toString(), sum - cannotModifyList.size(), cannotModifyList.size());
        }
        // On both the success and list paths, the selection is cleared and the list reloaded so
        // that the changed flags appear.
        BillList billlist = (BillList) this.plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }
}
