/*
 * Requests tax-bureau file downloads for the selected e-invoices that still lack them. Invoices
 * are grouped by buyer tax number, and one application batch is submitted per group. After the org
 * permission check, each qualifying invoice adds its number to its tax number's list and widens a
 * single invoice-date range. Each group then goes through replenishApplyData and applyTaxFile,
 * with success and failure counted per invoice. The run ends with an operate log entry and a
 * summary message.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.RpaFileDownApplyService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 下载税局源文件：所选数电票中还没有税局文件的，按购方税号向税局申请文件下载批次（文件到达后由下载任务写回）
 */
public class DownTaxFileOperateService extends InvoiceOperateService {

    public DownTaxFileOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        if (selected == null || selected.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownTaxFileOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        // Read-only query rows, since nothing is saved here.
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice",
                "invoice_no,invoice_type,invoice_date,buyer_tax_no,is_download_taxfile,org_id",
                new QFilter[]{new QFilter("id", "in", selected.getPrimaryKeyValues())});
        // One denial from checkMustAllPermission for the de-duplicated org ids stops the whole
        // request.
        List<Long> orgIds = invoices.stream().map(i -> i.getLong("org_id")).distinct().collect(Collectors.toList());
        Pair<String, Boolean> permission = checkMustAllPermission(type, orgIds);
        if (!permission.getRight()) {
            if (StringUtils.isNotEmpty(permission.getLeft())) {
                plugin.getView().showTipNotification(permission.getLeft(), 2000);
            }
            saveOperateLog(getItemName(type), permission.getLeft(), null);
            return;
        }
        // 购方税号 -> 待下载的发票号码；开票日期范围为申请的时间段
        Map<String, List<String>> taxNoInvoices = new LinkedHashMap<>(4);
        // One date range spans all qualifying invoices and is sent with every tax number's batch.
        // For example, a January invoice under tax number A and a March invoice under B both go
        // out with January to March.
        Date start = null;
        Date end = null;
        for (DynamicObject invoice : invoices) {
            // Skips invoices that are not e-invoices, are already downloaded ("1") or have no
            // buyer tax number.
            if (!InputInvoiceTypeEnum.isEleInvoice(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type")))
                    || "1".equals(invoice.getString("is_download_taxfile")) || StringUtils.isEmpty(invoice.getString("buyer_tax_no"))) {
                continue;
            }
            // LinkedHashMap keeps tax numbers in first-seen order, so requests and failure lines
            // follow the query order.
            taxNoInvoices.computeIfAbsent(invoice.getString("buyer_tax_no"), k -> new ArrayList<>()).add(invoice.getString("invoice_no"));
            Date date = invoice.getDate("invoice_date");
            // An invoice without a date is still requested but does not widen the range. If no
            // invoice has a date, start and end are passed as null.
            if (date != null) {
                start = start == null || date.before(start) ? date : start;
                end = end == null || date.after(end) ? date : end;
            }
        }
        if (taxNoInvoices.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选发票中没有需要下载税局源文件的数电票。",
                    "DownTaxFileOperateService_1", "imc-rim-formplugin"), 2000);
            return;
        }
        RpaFileDownApplyService applyService = new RpaFileDownApplyService();
        StringBuilder failMessage = new StringBuilder();
        int success = 0;
        int fail = 0;
        for (Map.Entry<String, List<String>> entry : taxNoInvoices.entrySet()) {
            // An empty map means there is nothing to apply for this tax number, and it is skipped
            // without being counted.
            Map<String, JSONArray> applyData = applyService.replenishApplyData(entry.getKey(), entry.getValue(), null);
            if (applyData.isEmpty()) {
                continue;
            }
            // The count comes from the array stored under this tax number, which can differ from
            // the number of invoices selected for it.
            int size = applyData.get(entry.getKey()).size();
            JSONObject result = applyService.applyTaxFile(applyData, start, end, 0, "1");
            // A batch succeeds or fails as a whole, and all of its invoices are counted the same
            // way.
            if (ResultContant.isSuccess(result)) {
                success += size;
            } else {
                fail += size;
                failMessage.append(String.format(ResManager.loadKDString("税号%1$s申请失败：%2$s", "DownTaxFileOperateService_2",
                        "imc-rim-formplugin"), entry.getKey(), result.getString("description"))).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        // When every batch was skipped, the same tip is shown as when nothing qualified, and
        // nothing is logged.
        if (success + fail == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选发票中没有需要下载税局源文件的数电票。",
                    "DownTaxFileOperateService_1", "imc-rim-formplugin"), 2000);
            return;
        }
        // Logs the total of successes and failures.
        saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53",
                "imc-rim-formplugin"), success + fail), null);
        ViewUtil.showMessage(plugin, ResManager.loadKDString("申请下载税局源文件", "DownTaxFileOperateService_3", "imc-rim-formplugin"),
                failMessage.toString(), success, fail);
    }
}
