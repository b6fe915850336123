/*
 * Callable run on a worker thread to download the sync logs it is given, one after another. For
 * each log it requests a batch when taskno is blank, then pages through the batch invoices. It
 * writes them as rim_down_account rows and, depending on the log's inout code, updates local
 * invoices: file flag, check states or farm-product status. It returns a summary such as
 * "B1:120;B2:-1;", where -1 marks a log that threw.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 下载一个税号的同步日志：没有批次号的先申请批次，然后按页取回批次中的发票，记入下载台账（rim_down_account），
 * 进项的勾选状态、农产品处理状态和数电文件标记落到本地发票，日志记为已下载（3）或失败（5）。
 */
public class InvoiceDownServiceTask implements Callable<String> {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDownServiceTask.class);

    private final RequestContext requestContext;

    private final List<DynamicObject> downLogs;

    private final int pageSize;

    public InvoiceDownServiceTask(RequestContext requestContext, List<DynamicObject> downLogs, int pageSize) {
        this.requestContext = requestContext;
        this.downLogs = downLogs;
        // A page size of zero or less falls back to 500.
        this.pageSize = pageSize < 1 ? 500 : pageSize;
    }

    /**
     * 同步日志 inout 对应的平台下载类型
     */
    public static String getDownType(String inout) {
        // A null inout counts as "" and falls to the default "in"; for example "3" gives "head"
        // and "9" gives "agric".
        switch (inout == null ? "" : inout) {
            case "2":
                return "out";
            case "3":
                return "head";
            case "6":
                return "init";
            case "7":
                return "file";
            case "9":
                return "agric";
            default:
                return "in";
        }
    }

    @Override
    public String call() {
        // The caller's request context is set on this worker thread before any data access.
        RequestContext.set(requestContext);
        StringBuilder summary = new StringBuilder();
        for (DynamicObject downLog : downLogs) {
            int num;
            try {
                num = down(downLog);
            } catch (RuntimeException e) {
                LOGGER.error("下载失败:" + downLog.getString("batch_no"), e);
                finish(downLog, InvoiceHeaderDownService.GOV_FAILED, e.getMessage());
                num = -1;
            }
            summary.append(downLog.getString("batch_no")).append(':').append(num).append(';');
        }
        return summary.toString();
    }

    /**
     * 返回下载的张数
     */
    private int down(DynamicObject downLog) {
        String taxNo = downLog.getString("tax_no");
        String inout = downLog.getString("inout");
        NewEtaxDeductService service = new NewEtaxDeductService(DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org")));
        String taskNo = downLog.getString("taskno");
        if (StringUtils.isBlank(taskNo)) {
            // reapply loads and saves its own copy of this log by id. The fields set below keep
            // this copy in step, because finish later saves this copy.
            JSONObject applied = new NewEtaxInputOutInvoiceApplyServiceImpl().reapply(downLog.getLong("id"));
            if (!ResultContant.isSuccess(applied)) {
                finish(downLog, InvoiceHeaderDownService.GOV_FAILED, applied.getString("description"));
                return 0;
            }
            taskNo = applied.getJSONObject("data").getString("batchNo");
            downLog.set("taskno", taskNo);
            downLog.set("download_errcode", "0");
        }
        JSONArray invoices = new JSONArray();
        // Pages start at 1 and the loop only ends through a break or a failure return.
        for (int pageNo = 1; ; pageNo++) {
            JSONObject page = service.queryBatchInvoices(taxNo, taskNo, pageNo, pageSize);
            if (!ResultContant.isSuccess(page)) {
                // Any failed page fails the whole log with that page's description. Rows already
                // fetched are dropped, and no account rows are written.
                finish(downLog, InvoiceHeaderDownService.GOV_FAILED, page.getString("description"));
                return 0;
            }
            JSONObject data = page.getJSONObject("data");
            JSONArray rows = data.getJSONArray("invoices");
            if (rows != null) {
                invoices.addAll(rows);
            }
            // The loop stops on an empty or missing page, or once the collected count reaches
            // total. For example, with pageSize 500 and total 1200, pages 1 to 3 return 500, 500
            // and 200, and the loop stops at 1200. A missing total counts as 0, so the loop stops
            // after page 1.
            if (rows == null || rows.isEmpty() || invoices.size() >= data.getIntValue("total")) {
                break;
            }
        }
        // Account rows are written for every inout type before the type-specific updates.
        saveAccounts(downLog, taskNo, invoices);
        if ("7".equals(inout)) {
            markFileDownloaded(taxNo, invoices);
        } else if (!"2".equals(inout)) {
            DeductInvoiceOperateService.syncInvoiceStates(taxNo, invoices);
            if ("9".equals(inout)) {
                syncAgricStatus(taxNo, invoices);
            }
        }
        finish(downLog, InvoiceHeaderDownService.GOV_DOWNLOADED, String.format(
                ResManager.loadKDString("下载%s张发票", "InvoiceDownServiceTask_0", "imc-rim-common"), invoices.size()));
        return invoices.size();
    }

    private void finish(DynamicObject downLog, String govStatus, String description) {
        downLog.set("gov_status", govStatus);
        // Descriptions are cut to their first 100 characters, the same limit
        // InputOutInvoiceApplyService uses.
        downLog.set("description", StringUtils.substring(description, 0, 100));
        downLog.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{downLog});
    }

    private void saveAccounts(DynamicObject downLog, String taskNo, JSONArray invoices) {
        List<DynamicObject> rows = new ArrayList<>(invoices.size());
        Date now = new Date();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_down_account");
            // Each row carries both the local batch_no and the platform taskno of its log, plus
            // the log's inout as data_type_tb.
            row.set("batch_no", downLog.getString("batch_no"));
            row.set("taskno", taskNo);
            row.set("tax_no", downLog.getString("tax_no"));
            row.set("data_type_tb", downLog.getString("inout"));
            row.set("invoice_code", invoice.getString("invoiceCode"));
            row.set("invoice_no", invoice.getString("invoiceNo"));
            // The platform's invoice type code is mapped to the local invoice type through
            // InputInvoiceTypeEnum.
            row.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
            row.set("invoice_date", DateUtils.stringToDate(invoice.getString("invoiceDate"), "yyyy-MM-dd"));
            row.set("saler_tax_no", invoice.getString("salerTaxNo"));
            row.set("saler_name", invoice.getString("salerName"));
            row.set("buyer_tax_no", invoice.getString("buyerTaxNo"));
            row.set("invoice_amount", amount(invoice, "invoiceAmount"));
            row.set("total_tax_amount", amount(invoice, "totalTaxAmount"));
            row.set("authenticate_flag", invoice.getString("authenticateFlag"));
            row.set("createtime", now);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static BigDecimal amount(JSONObject invoice, String key) {
        // A missing amount is stored as zero.
        BigDecimal value = invoice.getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }

    private void markFileDownloaded(String taxNo, JSONArray invoices) {
        Map<String, String> serials = localSerials(taxNo, invoices);
        // When no downloaded invoice matches a local serial number for this tax number, nothing is
        // loaded or saved.
        if (serials.isEmpty()) {
            return;
        }
        // The serial numbers come from serialNos scoped to this tax number, so filtering by
        // serial_no alone reaches only those invoices.
        DynamicObject[] locals = BusinessDataServiceHelper.load("rim_invoice", "id,is_download_taxfile",
                new QFilter("serial_no", "in", serials.values()).toArray());
        for (DynamicObject local : locals) {
            local.set("is_download_taxfile", "1");
        }
        SaveServiceHelper.save(locals);
    }

    private void syncAgricStatus(String taxNo, JSONArray invoices) {
        Map<String, String> statusBySerial = new HashMap<>(invoices.size());
        Map<String, String> serials = localSerials(taxNo, invoices);
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String serialNo = serials.get(DeductInvoiceOperateService.key(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")));
            // Rows with no local match or no agricHandleStatus are skipped. When two rows map to
            // the same serial number, the later row's status wins.
            if (serialNo != null && invoice.getString("agricHandleStatus") != null) {
                statusBySerial.put(serialNo, invoice.getString("agricHandleStatus"));
            }
        }
        if (statusBySerial.isEmpty()) {
            return;
        }
        // Only serials that have a status are loaded, so every loaded invoice finds a value in
        // statusBySerial.
        DynamicObject[] locals = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,agric_handle_status",
                new QFilter("serial_no", "in", statusBySerial.keySet()).toArray());
        for (DynamicObject local : locals) {
            local.set("agric_handle_status", statusBySerial.get(local.getString("serial_no")));
        }
        SaveServiceHelper.save(locals);
    }

    private Map<String, String> localSerials(String taxNo, JSONArray invoices) {
        List<String> keys = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // The keys use the same code-plus-number form as DeductInvoiceOperateService.key,
            // which serialNos resolves to local serial numbers.
            keys.add(DeductInvoiceOperateService.key(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")));
        }
        return DeductInvoiceOperateService.serialNos(taxNo, keys);
    }
}
