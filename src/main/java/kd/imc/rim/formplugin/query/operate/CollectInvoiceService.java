/*
 * Collects invoices from a personal invoice folder into the full invoice pool of an accounting org
 * the user picks. operate only opens a bos_org list, limited to the user's permitted orgs unless
 * the permission covers all orgs. closedCallBack then works on the rows still selected in the
 * list. For each invoice, it moves ownership to the chosen org and marks it as pooled with delete
 * "1". It records the org in collect_org_entry once, then saves all changed invoices in one batch.
 * The parameter data, the invoice log and the operate log are written after that save.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.input.InputInvoiceDataService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 个人票夹“归集至”：选一个核算组织，把所选发票归集到该组织的全票池（归属组织改为它、记入归集组织、进入全票池）
 */
public class CollectInvoiceService extends InvoiceOperateService {

    /**
     * The load in closedCallBack is limited to these fields, so any field the loop or the services
     * it calls read or set must be listed here.
     */
    private static final String FIELDS = "id,serial_no,invoice_code,invoice_no,org,org_id,tax_no,delete,createtime,invoice_date,"
            + "authenticate_time,collect_org_entry";

    public CollectInvoiceService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        if (selected == null || selected.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "CollectInvoiceService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        ListShowParameter orgList = ShowFormHelper.createShowListForm("bos_org", false);
        HasPermOrgResult permOrgs = PermissionUtils.getAllPermOrgs(plugin.getView(), "rim_invoice", "47150e89000000ac");
        if (!permOrgs.hasAllOrgPerm()) {
            // range is set only for users without all-org permission; a user with it sees every
            // org.
            orgList.setCustomParam("range", permOrgs.getHasPermOrgs());
        }
        orgList.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(orgList);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (!(evt.getReturnData() instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) evt.getReturnData()).isEmpty()) {
            return;
        }
        // The list was opened single-select, and only the first returned row is used as the target
        // org.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(((ListSelectedRowCollection) evt.getReturnData()).get(0).getPrimaryKeyValue());
        // The selection is read again here, so the invoices collected are the ones selected when
        // the org dialog closes.
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        if (selected == null || selected.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "CollectInvoiceService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", FIELDS,
                new QFilter[]{new QFilter("id", "in", selected.getPrimaryKeyValues())});
        InvoiceSaveService saveService = new InvoiceSaveService();
        InputInvoiceDataService dataService = new InputInvoiceDataService();
        StringBuilder failMessage = new StringBuilder();
        List<DynamicObject> saves = new ArrayList<>(invoices.length);
        List<String> serials = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            // An invoice already pooled under the chosen org is skipped with a message. One pooled
            // under another org, or not pooled at all, is moved.
            if ("1".equals(invoice.getString("delete")) && DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org_id")) == orgId) {
                failMessage.append(String.format(ResManager.loadKDString("发票%s已在该组织的全票池中。", "CollectInvoiceService_1",
                        "imc-rim-formplugin"), CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"),
                        invoice.getString("invoice_no")))).append(ViewUtil.LINE_SEPARATOR);
                continue;
            }
            // The data service receives the invoice both before and after the edits below; keep
            // the two createParam calls around the edits, in this order.
            dataService.createParam(invoice);
            saveService.setUserAndOrg(null, String.valueOf(orgId), null, invoice, false);
            invoice.set("delete", "1");
            DynamicObjectCollection collectOrgs = invoice.getDynamicObjectCollection("collect_org_entry");
            boolean collected = false;
            // The org is appended only when no existing row already holds it, so collect_org_entry
            // never gets a duplicate row for that org.
            for (DynamicObject row : collectOrgs) {
                collected |= DynamicObjectUtil.getDynamicObjectLongValue(row.get("collect_org")) == orgId;
            }
            if (!collected) {
                collectOrgs.addNew().set("collect_org", orgId);
            }
            dataService.createParam(invoice);
            saves.add(invoice);
            serials.add(invoice.getString("serial_no"));
        }
        if (!saves.isEmpty()) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            // saveParam runs only after the invoices are saved, and only when at least one invoice
            // changed.
            dataService.saveParam();
            InvoiceLog.insert("collect", serials, ResManager.loadKDString("个人票夹归集", "CollectInvoiceService_2", "imc-rim-formplugin"));
            saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53",
                    "imc-rim-formplugin"), saves.size()), orgId);
        }
        // Skipped invoices are the failures: the fail count is the loaded count minus the saved
        // count. For example, 5 loaded with 1 already pooled gives 4 and 1.
        ViewUtil.showMessage(plugin, ResManager.loadKDString("归集发票", "CollectInvoiceService_3", "imc-rim-formplugin"),
                failMessage.toString(), saves.size(), invoices.length - saves.size());
        BillList billList = plugin.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }
}
