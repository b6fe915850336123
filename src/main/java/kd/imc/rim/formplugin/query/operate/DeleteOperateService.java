/*
 * Runs a two-step removal from the invoice pool. operate loads the selected invoices, checks org
 * permission, stores their ids in the page cache and asks for confirmation. confirmCallBack takes
 * and removes those ids, reloads the invoices and tests each with refuseReason. It marks the
 * passing invoices, and their rows in any type-specific entity, with delete "3", saves them all in
 * one call, writes the invoice log and operate log, and shows a success and failure summary. The
 * page cache is the only state shared between the two steps.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 全票池删除发票：确认后把未报销、未勾选、未入账的发票移出全票池（delete 标为已删除），其余的逐张说明原因
 */
public class DeleteOperateService extends InvoiceOperateService {

    /** 发票的删除标识：1 在全票池中，3 已删除 */
    public static final String DELETED = "3";
    /**
     * Page-cache key holding the JSON id array between the confirmation prompt and its answer.
     */
    private static final String IDS_CACHE = "delete_invoice_ids";
    /**
     * load is used instead of query because these objects are modified and saved, so delete must
     * be among the fields.
     */
    private static final String FIELDS = "id,serial_no,invoice_code,invoice_no,invoice_type,expense_status,authenticate_flag,vouch_no,delete,org_id";

    public DeleteOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        if (selected == null || selected.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DeleteOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", FIELDS,
                new QFilter[]{new QFilter("id", "in", selected.getPrimaryKeyValues())});
        // De-duplicated org ids. One denial from checkMustAllPermission stops the whole operation.
        List<Long> orgIds = Arrays.stream(invoices).map(i -> i.getLong("org_id")).distinct().collect(Collectors.toList());
        Pair<String, Boolean> permission = checkMustAllPermission(type, orgIds);
        if (!permission.getRight()) {
            if (StringUtils.isNotEmpty(permission.getLeft())) {
                plugin.getView().showTipNotification(permission.getLeft(), 2000);
            }
            saveOperateLog(getItemName(type), permission.getLeft(), null);
            return;
        }
        // Stores the ids of the invoices actually loaded, not the raw selection, so the answer
        // acts on the same set the prompt counted.
        plugin.getPageCache().put(IDS_CACHE, JSON.toJSONString(Arrays.stream(invoices).map(DynamicObject::getPkValue).toArray()));
        // The count shown is the number of loaded invoices, which can be less than the number
        // selected.
        plugin.getView().showConfirm(String.format(ResManager.loadKDString("确认删除所选的%s张发票？删除后发票将移出全票池。",
                "DeleteOperateService_1", "imc-rim-formplugin"), invoices.length), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(type, plugin));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String ids = plugin.getPageCache().get(IDS_CACHE);
        // A missing cache entry means there is no pending request, so a stray callback does
        // nothing.
        if (MessageBoxResult.Yes != evt.getResult() || StringUtils.isEmpty(ids)) {
            return;
        }
        // Removed before processing so that a repeated answer cannot run the batch twice.
        plugin.getPageCache().remove(IDS_CACHE);
        // Reloaded so that refuseReason sees the current status, not the status when the prompt
        // was shown.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", FIELDS,
                new QFilter[]{new QFilter("id", "in", JSON.parseArray(ids).toArray())});
        StringBuilder failMessage = new StringBuilder();
        int fail = 0;
        // Doubled capacity because each invoice may add one detail row from its type entity.
        List<DynamicObject> saves = new ArrayList<>(invoices.length * 2);
        List<String> deleted = new ArrayList<>(invoices.length);
        Map<String, List<String>> entitySerials = new HashMap<>(4);
        for (DynamicObject invoice : invoices) {
            // Refused invoices are counted and skipped. The reason text is formatted with the
            // invoice's code and number.
            String reason = refuseReason(invoice);
            if (reason != null) {
                fail++;
                failMessage.append(String.format(reason, CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"),
                        invoice.getString("invoice_no")))).append(ViewUtil.LINE_SEPARATOR);
                continue;
            }
            invoice.set("delete", DELETED);
            saves.add(invoice);
            deleted.add(invoice.getString("serial_no"));
            // Maps the invoice type to its entity. When that entity is not rim_invoice, the serial
            // is recorded so the matching detail row can be marked as well.
            String entity = InputInvoiceTypeEnum.getEntity(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type")));
            if (StringUtils.isNotEmpty(entity) && !"rim_invoice".equals(entity)) {
                entitySerials.computeIfAbsent(entity, k -> new ArrayList<>()).add(invoice.getString("serial_no"));
            }
        }
        for (Map.Entry<String, List<String>> entry : entitySerials.entrySet()) {
            // One load per entity, matched by serial_no. Every row with a collected serial is
            // marked.
            for (DynamicObject detail : BusinessDataServiceHelper.load(entry.getKey(), "id,serial_no,delete",
                    new QFilter[]{new QFilter("serial_no", "in", entry.getValue())})) {
                detail.set("delete", DELETED);
                saves.add(detail);
            }
        }
        // When every invoice is refused, nothing is saved or logged, but the summary is still
        // shown.
        if (!saves.isEmpty()) {
            // Invoices and detail rows are saved together in a single call.
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            InvoiceLog.insert("delete", deleted, ResManager.loadKDString("全票池删除", "DeleteOperateService_2", "imc-rim-formplugin"));
            saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53",
                    "imc-rim-formplugin"), deleted.size()), null);
        }
        // Shows the failure text with the success count (deleted serials) and the failure count.
        ViewUtil.showMessage(plugin, ResManager.loadKDString("删除发票", "DeleteOperateService_3", "imc-rim-formplugin"),
                failMessage.toString(), deleted.size(), fail);
        BillList billList = plugin.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    /** 不能删除的原因（%s 为发票代码号码），可以删除时为 null */
    private static String refuseReason(DynamicObject invoice) {
        // Checks run in order, and the first match wins: already deleted, used by an expense,
        // checked or deducted, then posted.
        if (DELETED.equals(invoice.getString("delete"))) {
            return ResManager.loadKDString("发票%s已删除。", "DeleteOperateService_4", "imc-rim-formplugin");
        }
        String expenseStatus = invoice.getString("expense_status");
        // An empty expense_status or "1" passes, and any other value refuses.
        if (StringUtils.isNotEmpty(expenseStatus) && !"1".equals(expenseStatus)) {
            return ResManager.loadKDString("发票%s已被报销单使用，不能删除。", "DeleteOperateService_5", "imc-rim-formplugin");
        }
        String authenticateFlag = invoice.getString("authenticate_flag");
        // Flags "1", "2" and "3" refuse, while "0", empty or any other value passes.
        if ("1".equals(authenticateFlag) || "2".equals(authenticateFlag) || "3".equals(authenticateFlag)) {
            return ResManager.loadKDString("发票%s已勾选或已抵扣，不能删除。", "DeleteOperateService_6", "imc-rim-formplugin");
        }
        if (StringUtils.isNotEmpty(invoice.getString("vouch_no"))) {
            return ResManager.loadKDString("发票%s已入账，不能删除。", "DeleteOperateService_7", "imc-rim-formplugin");
        }
        return null;
    }
}
