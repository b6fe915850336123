/*
 * Checks the list's selected invoices for pre-selection and, only when every one passes, opens the
 * rim_deduction_ready_select form as a modal dialog with their ids. Control runs from operate
 * through selectedInvoices and permitted to a per-row check, and then to showForm. When the dialog
 * closes, the callback is keyed by this service's type and arrives in closedCallBack, which shows
 * and logs the returned text and refreshes the list. selectedInvoices and refresh are static and
 * take the plugin as an argument, so they read no instance state.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 预勾选 on the invoice list: deductible invoices that are not selected yet are sent to the
 * pre-selection dialog (DeductionReadySelectPlugin), which asks for the tax period and submits
 * them; its answer is shown here.
 */
public class DeductionReadySelectService extends InvoiceOperateService {

    /**
     * Columns read for the selected invoices. deduction_flag and org_id drive the checks here, and
     * the whole row is passed to getAuthenticateFlag, so only these columns are available to it.
     */
    static final String READY_FIELDS = "id,serial_no,invoice_code,invoice_no,invoice_type,deduction_flag,authenticate_flag,"
            + "transport_deduction,effective_tax_amount,total_tax_amount,invoice_date,org_id";

    public DeductionReadySelectService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // A null result means nothing was selected and the tip has already been shown. permitted
        // shows and logs its own message, so both exits simply return.
        DynamicObjectCollection rows = selectedInvoices(plugin);
        if (rows == null || !permitted(rows)) {
            return;
        }
        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        StringBuilder message = new StringBuilder();
        // Collects one line per failing invoice instead of stopping at the first, so every blocked
        // invoice is listed together. For example, two non-deductible rows give two lines and no
        // dialog.
        for (DynamicObject row : rows) {
            String codeGroup = CommonUtils.getInvoiceCodeNoGroup(row.getString("invoice_code"), row.getString("invoice_no"));
            // Only a deduction_flag of exactly "1" counts as deductible. The authenticate check
            // runs only for deductible rows, so each invoice gets at most one message, and only an
            // authenticate flag of "0" passes.
            if (!"1".equals(row.getString("deduction_flag"))) {
                message.append(String.format(ResManager.loadKDString("发票：%s不可抵扣，不允许预勾选。", "DeductionReadySelectService_1", "imc-rim-formplugin"), codeGroup))
                        .append(ViewUtil.LINE_SEPARATOR);
            } else if (!"0".equals(selectSerive.getAuthenticateFlag(row))) {
                message.append(String.format(ResManager.loadKDString("发票：%s为非“未勾选”状态，不允许预勾选。", "DeductionReadySelectService_2", "imc-rim-formplugin"), codeGroup))
                        .append(ViewUtil.LINE_SEPARATOR);
            }
        }
        // Any single failure blocks the whole batch, and rows that passed are not sent either.
        if (message.length() > 0) {
            ViewUtil.showMessage(plugin, message.toString());
            return;
        }
        JSONObject param = new JSONObject();
        // Passes on this list's own querytype unchanged, which may be null.
        param.put("querytype", plugin.getView().getFormShowParameter().getCustomParams().get("querytype"));
        // Ids come from the re-queried rows rather than the raw selection, so a selected id that
        // no longer matches an invoice is not sent.
        param.put("invoiceIds", rows.stream().map(r -> r.get("id")).collect(Collectors.toList()));
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("param", param);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_deduction_ready_select");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is the service type, and closedCallBack compares it so that closes of
        // other forms are ignored.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(showParameter);
    }

    /**
     * The dialog returns its outcome as text.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Returns without a message, log or refresh when the return data is null or not a String.
        if (!StringUtils.equals(type, closedCallBackEvent.getActionId()) || !(closedCallBackEvent.getReturnData() instanceof String)) {
            return;
        }
        plugin.getView().showMessage((String) closedCallBackEvent.getReturnData());
        saveOperateLog(getItemName(type), (String) closedCallBackEvent.getReturnData(), null);
        // Clears the selection and reloads the list so that status changes made by the dialog
        // become visible.
        refresh(plugin);
    }

    /**
     * The selected invoices of the list, or null (with a tip) when none is selected.
     */
    static DynamicObjectCollection selectedInvoices(AbstractFormPlugin plugin) {
        // The cast assumes the plugin's view is a list view.
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selected)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DeductionReadySelectService_0", "imc-rim-formplugin"), 2000);
            return null;
        }
        // QueryServiceHelper returns plain query rows, which is enough here because nothing is
        // saved from them.
        return QueryServiceHelper.query("rim_invoice", READY_FIELDS, new QFilter[]{new QFilter("id", "in", selected.getPrimaryKeyValues())});
    }

    boolean permitted(DynamicObjectCollection rows) {
        // Org ids are de-duplicated before the check. A single denial from checkMustAllPermission
        // stops the whole operation.
        List<Long> orgIds = rows.stream().map(r -> r.getLong("org_id")).distinct().collect(Collectors.toList());
        Pair<String, Boolean> permission = checkMustAllPermission(type, orgIds);
        if (!permission.getRight()) {
            // An empty denial message shows no tip but is still written to the operate log.
            if (StringUtils.isNotEmpty(permission.getLeft())) {
                plugin.getView().showTipNotification(permission.getLeft(), 2000);
            }
            saveOperateLog(getItemName(type), permission.getLeft(), null);
        }
        return permission.getRight();
    }

    static void refresh(AbstractFormPlugin plugin) {
        // If the list control is absent, nothing is refreshed. Clearing the selection first keeps
        // stale ids out of the next action.
        BillList billList = plugin.getControl("billlistap");
        if (billList != null) {
            billList.clearSelection();
            billList.refresh();
        }
    }
}
