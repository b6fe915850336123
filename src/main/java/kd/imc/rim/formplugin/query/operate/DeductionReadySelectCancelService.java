/*
 * Cancels pre-selection in two steps. operate loads the chosen invoices and checks them with the
 * parent's selectedInvoices and permitted, then rejects the whole set if any invoice is not in a
 * pre-selected state. It caches the ids and asks for confirmation. confirmCallBack re-reads the
 * invoices, resets ordinary ones through readyDeductSelect and transport ones through
 * readyDeductTransport under one shared batch number, then logs the action and refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 撤销预勾选 on the invoice list: invoices pre-selected for deduction (flag 4) or for transport
 * deduction (flag 2) go back to unselected after a confirmation.
 */
public class DeductionReadySelectCancelService extends DeductionReadySelectService {

    /**
     * Page-cache key holding the confirmed ids, as a JSON array string, between operate and
     * confirmCallBack.
     */
    private static final String CACHE_IDS = "ready_select_cancel_ids";

    public DeductionReadySelectCancelService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    public void operate() {
        DynamicObjectCollection rows = selectedInvoices(plugin);
        // Nothing happens without rows or without permission for them.
        if (rows == null || !permitted(rows)) {
            return;
        }
        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        StringBuilder message = new StringBuilder();
        List<Object> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            String flag = selectSerive.getAuthenticateFlag(row);
            // Every row is checked, adding one line per invoice that is not pre-selected. Any such
            // invoice blocks the whole set.
            if (!"4".equals(flag) && !"2".equals(flag)) {
                message.append(String.format(ResManager.loadKDString("发票：%s为非“预勾选”状态，不允许撤销预勾选。", "DeductionReadySelectCancelService_0", "imc-rim-formplugin"),
                        CommonUtils.getInvoiceCodeNoGroup(row.getString("invoice_code"), row.getString("invoice_no")))).append(ViewUtil.LINE_SEPARATOR);
            }
            ids.add(row.get("id"));
        }
        if (message.length() > 0) {
            ViewUtil.showMessage(plugin, message.toString());
            return;
        }
        // The ids are cached only when every row passed the check, and confirmCallBack reads them
        // back.
        plugin.getPageCache().put(CACHE_IDS, JSONArray.toJSONString(ids));
        plugin.getView().showConfirm(String.format(ResManager.loadKDString("确定撤销所选%s张发票的预勾选吗？", "DeductionReadySelectCancelService_1", "imc-rim-formplugin"), rows.size()),
                "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(type), null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the Yes answer to this service's own confirmation continues.
        if (!StringUtils.equals(type, messageBoxClosedEvent.getCallBackId()) || !MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        String ids = plugin.getPageCache().get(CACHE_IDS);
        // The ids are removed from the cache before use, so a second confirmation finds nothing.
        plugin.getPageCache().remove(CACHE_IDS);
        if (StringUtils.isEmpty(ids)) {
            return;
        }
        // The rows are queried again, but their flags are not checked a second time. Any row not
        // flagged "2" at this moment goes into the entry list.
        DynamicObjectCollection rows = QueryServiceHelper.query("rim_invoice", READY_FIELDS,
                new QFilter[]{new QFilter("id", "in", JSONArray.parseArray(ids).toArray())});
        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        JSONArray deductRows = new JSONArray();
        List<String> transportSerialNos = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Transport invoices were pre-selected by serial number (flag 2); the rest as entries.
            if ("2".equals(selectSerive.getAuthenticateFlag(row))) {
                transportSerialNos.add(row.getString("serial_no"));
            } else {
                JSONObject entry = new JSONObject();
                entry.put("serial_no", row.getString("serial_no"));
                entry.put("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(row.get("invoice_type")));
                entry.put("invoice_code", row.getString("invoice_code"));
                entry.put("invoice_no", row.getString("invoice_no"));
                entry.put("effective_tax_amount", row.get("effective_tax_amount"));
                // "0" is the target state, the same value passed to both reset calls below.
                entry.put("authenticate_flag", "0");
                deductRows.add(entry);
            }
        }
        // One batch number covers both calls, which ties the two resets together as one action.
        String batchNo = UUID.getBatchNo("READY");
        // Both calls are made even when their list is empty.
        selectSerive.readyDeductSelect(deductRows, "0", null, batchNo);
        selectSerive.readyDeductTransport(transportSerialNos, "0", null, batchNo);
        // The count in the notification and the log is the number of rows found at confirmation
        // time.
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已撤销%s张发票的预勾选。", "DeductionReadySelectCancelService_2", "imc-rim-formplugin"), rows.size()));
        saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin"), rows.size()), null);
        refresh(plugin);
    }
}
