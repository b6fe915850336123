/*
 * Runs the recorded-status operations on the invoices selected in the list, after checking that
 * the user has permission for every org involved. The purpose and time operations cache the
 * invoice ids and open a modal dialog. closedCallBack then writes the returned value onto those
 * invoices and saves them. Commit, update and revoke group the invoices by buyer tax number into a
 * pending map, and run sends each group through send. When a tax number on the new e-tax channel
 * needs a login page, run stops and leaves the pending map in the page cache. closedCallBack
 * resumes the run once the login page closes. addResult keeps running counts and messages in the
 * page cache across these round trips. When nothing is pending, run shows the summary, logs it and
 * refreshes the list.
 */
package kd.imc.rim.formplugin.recorded;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.message.service.fpdk.AbstractFpdkService;
import kd.imc.rim.formplugin.message.service.fpdk.RecordedInvoiceService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 入账 on the invoice list: commit, update and revoke send the selected invoices of each buyer tax
 * number to the tax platform (through the "invoiceRecorded" service, after an e-tax login where the
 * channel needs one); purpose and time open a small dialog and store what it returns on the invoices.
 */
public class TaxRecordedOperateService extends InvoiceOperateService {

    /**
     * Page-cache key holding the JSON array of ids waiting for the purpose or time dialog.
     */
    private static final String CACHE_IDS = "recorded_ids";
    /**
     * Page-cache key holding the JSON of groups not yet sent, keyed by tax number, while a login
     * page is open.
     */
    private static final String CACHE_PENDING = "recorded_tax_no";
    /**
     * Page-cache key holding the operation that started the run; the summary and the log use it
     * instead of this instance's type.
     */
    private static final String CACHE_OPERATE = "recorded_operate";
    /**
     * Page-cache key holding the running totals (successNum, failNum, message) written by
     * addResult.
     */
    private static final String CACHE_RESULT = "recorded_result";

    public TaxRecordedOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selected)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "TaxRecordedOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("rim_invoice", RecordedInvoiceService.RECORDED_FIELDS + ",org_id,buyer_tax_no",
                new QFilter[]{new QFilter("id", "in", selected.getPrimaryKeyValues())});
        List<Long> orgIds = rows.stream().map(r -> r.getLong("org_id")).distinct().collect(Collectors.toList());
        // When permission fails, any message is shown and an operate log is always saved; nothing
        // is sent and no dialog opens.
        Pair<String, Boolean> permission = checkMustAllPermission(type, orgIds);
        if (!permission.getRight()) {
            if (StringUtils.isNotEmpty(permission.getLeft())) {
                plugin.getView().showTipNotification(permission.getLeft(), 2000);
            }
            saveOperateLog(getItemName(type), permission.getLeft(), null);
            return;
        }
        if (OPERATE_TYPE_RECORDED_PURPOSE.equals(type) || OPERATE_TYPE_RECORDED_TIME.equals(type)) {
            // The ids must survive until the dialog closes; the dialog's close callback uses type
            // as its action id, which closedCallBack checks.
            plugin.getPageCache().put(CACHE_IDS, JSONArray.toJSONString(rows.stream().map(r -> r.get("id")).collect(Collectors.toList())));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(OPERATE_TYPE_RECORDED_PURPOSE.equals(type) ? "rim_recorded_purpose" : "rim_recorded_time");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
            plugin.getView().showForm(showParameter);
            return;
        }
        // Commit maps to "1" and update to "2"; every other type, revoke included, maps to "3".
        String operateType = OPERATE_TYPE_RECORDED_COMMIT.equals(type) ? "1" : OPERATE_TYPE_RECORDED_UPDATE.equals(type) ? "2" : "3";
        // An ordered JSONObject keeps the tax numbers in order of first appearance, so sending and
        // resuming follow the list order.
        JSONObject pending = new JSONObject(true);
        for (DynamicObject row : rows) {
            String taxNo = row.getString("buyer_tax_no");
            // Rows without a buyer tax number are grouped under the empty key. Rows with tax
            // numbers A, B, A give {A:[s1,s3], B:[s2]}, each group carrying operateType.
            JSONObject group = pending.getJSONObject(taxNo == null ? "" : taxNo);
            if (group == null) {
                group = new JSONObject();
                group.put("operateType", operateType);
                group.put("invoices", new JSONArray());
                pending.put(taxNo == null ? "" : taxNo, group);
            }
            JSONObject invoice = new JSONObject();
            // Only the serial number of each invoice is sent.
            invoice.put("serialNo", row.getString("serial_no"));
            group.getJSONArray("invoices").add(invoice);
        }
        plugin.getPageCache().put(CACHE_OPERATE, type);
        // Clearing the old totals makes each run's summary start from zero.
        plugin.getPageCache().remove(CACHE_RESULT);
        run(pending);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (RECORDED_ETAX_CALLBACK.equals(actionId)) {
            String cache = plugin.getPageCache().get(CACHE_PENDING);
            // No pending groups means no run is waiting, so a stray login callback is ignored.
            if (StringUtils.isEmpty(cache)) {
                return;
            }
            JSONObject pending = JSONObject.parseObject(cache);
            String loginTaxNo = plugin.getPageCache().get("loginTaxNo");
            // The login marker is removed before use, so a repeated callback cannot apply it
            // twice.
            plugin.getPageCache().remove("loginTaxNo");
            // Closed without logging in: that tax number fails; logged in: it is sent without a new login.
            if (StringUtils.isNotEmpty(loginTaxNo) && pending.containsKey(loginTaxNo)) {
                if (returnData == null) {
                    // Every invoice of that tax number's group counts as failed.
                    addResult(0, pending.getJSONObject(loginTaxNo).getJSONArray("invoices").size(), loginTaxNo,
                            ResManager.loadKDString("未完成税局登录。", "TaxRecordedOperateService_1", "imc-rim-formplugin"));
                } else {
                    send(loginTaxNo, pending.getJSONObject(loginTaxNo));
                }
                // The handled tax number is removed first, so run neither sends it again nor
                // reopens its login page; the rest continue and may open another login page.
                pending.remove(loginTaxNo);
            }
            run(pending);
            return;
        }
        // Dialog results are applied only for this instance's own purpose or time type; a null
        // return (dialog closed without a value) leaves the cached ids in place.
        if (!StringUtils.equals(type, actionId) || returnData == null
                || (!OPERATE_TYPE_RECORDED_PURPOSE.equals(type) && !OPERATE_TYPE_RECORDED_TIME.equals(type))) {
            return;
        }
        String ids = plugin.getPageCache().get(CACHE_IDS);
        // The ids are removed before the update, so a second callback finds nothing to do.
        plugin.getPageCache().remove(CACHE_IDS);
        if (StringUtils.isEmpty(ids)) {
            return;
        }
        String field = OPERATE_TYPE_RECORDED_PURPOSE.equals(type) ? "recorded_purpose" : "recorded_date";
        if ("recorded_date".equals(field)) {
            // The time dialog returns a yyyy-MM-dd string that is parsed into a date; the purpose
            // value is stored as returned.
            returnData = DateUtils.stringToDate(returnData, "yyyy-MM-dd");
        }
        // Only id and the target field are loaded, so the save touches just that field on every
        // cached invoice.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id," + field,
                new QFilter[]{new QFilter("id", "in", JSONArray.parseArray(ids).toArray())});
        for (DynamicObject invoice : invoices) {
            invoice.set(field, returnData);
        }
        SaveServiceHelper.save(invoices);
        plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TaxRecordedOperateService_3", "imc-rim-formplugin"));
        saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin"), invoices.length), null);
        refresh();
    }

    /**
     * Sends each pending tax number in turn. A tax number on the new e-tax channel that needs a login
     * page stops the run; the rest waits in the page cache for the login callback.
     */
    private void run(JSONObject pending) {
        // The loop iterates over a copy of the keys because it removes entries from pending as it
        // goes.
        for (String taxNo : pending.keySet().toArray(new String[0])) {
            JSONObject group = pending.getJSONObject(taxNo);
            int num = group.getJSONArray("invoices").size();
            // Only tax numbers on the new e-tax channel log in here; every other channel is sent
            // directly.
            if (DeductionConstant.DK_TYPE_NEW_ETAX.equals(DeductionConstant.getDkType(taxNo))) {
                NewEtaxDeductService etax = new NewEtaxDeductService(0L);
                JSONObject login = etax.login(taxNo);
                if (!ResultContant.isSuccess(login)) {
                    // A failed login fails the whole group, using the login's description or a
                    // default message when no login result came back; then the next tax number is
                    // tried.
                    addResult(0, num, taxNo, login == null ? ErrorType.ALl_E_LOGIN_FAIL.getName() : login.getString("description"));
                    pending.remove(taxNo);
                    continue;
                }
                JSONObject data = login.getJSONObject("data");
                // When a login page is needed, the pending map is saved with this tax number still
                // in it and groups already sent already removed; closedCallBack resumes from
                // there.
                if (etax.needOpenLoginPage(data)) {
                    data.put("taxNo", taxNo);
                    plugin.getPageCache().put("loginTaxNo", taxNo);
                    plugin.getPageCache().put(CACHE_PENDING, pending.toJSONString());
                    etax.showLoginPage(data, plugin, RECORDED_ETAX_CALLBACK);
                    return;
                }
            }
            send(taxNo, group);
            pending.remove(taxNo);
        }
        // Reaching this point means every group was handled, so the pending key is cleared and the
        // totals are read once and cleared.
        plugin.getPageCache().remove(CACHE_PENDING);
        String cached = plugin.getPageCache().get(CACHE_RESULT);
        plugin.getPageCache().remove(CACHE_RESULT);
        JSONObject total = StringUtils.isEmpty(cached) ? new JSONObject() : JSONObject.parseObject(cached);
        String operate = plugin.getPageCache().get(CACHE_OPERATE);
        plugin.getPageCache().remove(CACHE_OPERATE);
        // The summary falls back to this instance's type when no operation was cached.
        ViewUtil.showMessage(plugin, getItemName(operate == null ? type : operate), total.getString("message"),
                total.getIntValue("successNum"), total.getIntValue("failNum"));
        // The logged count is successes plus failures across all tax numbers.
        saveOperateLog(getItemName(operate == null ? type : operate), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin"),
                total.getIntValue("successNum") + total.getIntValue("failNum")), null);
        refresh();
    }

    private void send(String taxNo, JSONObject group) {
        int num = group.getJSONArray("invoices").size();
        JSONObject req = new JSONObject();
        // The request is the group's operateType and invoices plus taxNo.
        req.putAll(group);
        req.put("taxNo", taxNo);
        try {
            ApiResult result = AbstractFpdkService.newInstance(AbstractFpdkService.MSG_INVOICE_RECORDED).doBusiness(req);
            if (!result.getSuccess()) {
                addResult(0, num, taxNo, result.getMessage());
            } else {
                // On success the result data holds an optional "fail" array. With 5 invoices and 2
                // entries in it, this records 3 successes and 2 failures, and the message lists
                // each failed serial number with its description.
                JSONArray fail = ((JSONObject) result.getData()).getJSONArray("fail");
                StringBuilder reasons = new StringBuilder();
                for (int i = 0; fail != null && i < fail.size(); i++) {
                    reasons.append(fail.getJSONObject(i).getString("serialNo")).append(' ').append(fail.getJSONObject(i).getString("description")).append(' ');
                }
                int failNum = fail == null ? 0 : fail.size();
                addResult(num - failNum, failNum, taxNo, reasons.toString().trim());
            }
        } catch (MsgException e) {
            // A MsgException fails the whole group; any other exception propagates out of send.
            addResult(0, num, taxNo, e.getErrorMsg());
        }
    }

    private void addResult(int success, int fail, String taxNo, String message) {
        // Totals live in the page cache rather than in a field, so they build up across login
        // callbacks until run reports them.
        String cached = plugin.getPageCache().get(CACHE_RESULT);
        JSONObject total = StringUtils.isEmpty(cached) ? new JSONObject() : JSONObject.parseObject(cached);
        total.put("successNum", total.getIntValue("successNum") + success);
        total.put("failNum", total.getIntValue("failNum") + fail);
        if (StringUtils.isNotEmpty(message)) {
            // Each non-empty message becomes one line prefixed with the tax number and ends with
            // ViewUtil.LINE_SEPARATOR; an empty message adds counts only.
            String line = String.format(ResManager.loadKDString("税号：%1$s，%2$s", "TaxRecordedOperateService_4", "imc-rim-formplugin"), taxNo, message)
                    + ViewUtil.LINE_SEPARATOR;
            total.put("message", total.getString("message") == null ? line : total.getString("message") + line);
        }
        plugin.getPageCache().put(CACHE_RESULT, total.toJSONString());
    }

    private void refresh() {
        BillList billList = plugin.getControl("billlistap");
        // When the list control is missing the refresh is skipped; otherwise the selection is
        // cleared before the reload.
        if (billList != null) {
            billList.clearSelection();
            billList.refresh();
        }
    }
}
