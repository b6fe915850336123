/*
 * Requests tax-authority file batches for local invoices that have no file yet. replenishApplyData
 * picks the invoices and groups them by tax number. applyTaxFile sends one request for each group
 * and, for each success, saves a sync log with inout "7"; InvoiceDownServiceTask later fetches
 * that log and sets is_download_taxfile.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 数电文件下载申请：找出还没有税局文件的本地发票，按税号向平台申请文件批次，并记同步日志（inout 7）
 */
public class RpaFileDownApplyService {

    /**
     * 购方为 taxNo、号码在 invoiceNos 中（invoiceType 大于 0 时还限票种）且未下载税局文件的发票，
     * 返回 税号 -> [{serialNo, invoiceCode, invoiceNo, invoiceType, invoiceDate}]；没有时为空 Map
     */
    public Map<String, JSONArray> replenishApplyData(String taxNo, List<String> invoiceNos, Long invoiceType) {
        // Rows are keyed only by the given taxNo, so the map holds either no entry or a single
        // entry.
        Map<String, JSONArray> applyData = new LinkedHashMap<>(2);
        // Rows must have the given buyer tax number, one of the listed numbers, and a delete field
        // equal to "1".
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo).and("invoice_no", "in", invoiceNos).and("delete", "=", "1");
        // A null or non-positive invoiceType means no type filter.
        if (invoiceType != null && invoiceType > 0) {
            filter.and("invoice_type", "=", invoiceType);
        }
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice",
                "serial_no,invoice_code,invoice_no,invoice_type,invoice_date,org,is_download_taxfile", filter.toArray())) {
            // Invoices whose is_download_taxfile is "1" are left out, so files already fetched are
            // not requested again.
            if ("1".equals(invoice.getString("is_download_taxfile"))) {
                continue;
            }
            JSONObject row = new JSONObject();
            row.put("serialNo", invoice.getString("serial_no"));
            row.put("invoiceCode", invoice.getString("invoice_code"));
            row.put("invoiceNo", invoice.getString("invoice_no"));
            row.put("invoiceType", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type")));
            row.put("invoiceDate", format(invoice.getDate("invoice_date")));
            row.put("org", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org")));
            // The group is created on the first kept row, so a tax number with no rows never gets
            // an empty array.
            applyData.computeIfAbsent(taxNo, k -> new JSONArray()).add(row);
        }
        return applyData;
    }

    /**
     * 每个税号申请一个文件批次（fileType 为文件格式，0 为平台默认），成功的记同步日志（sync_type 为 syncType）。
     * 返回第一个失败的结果，都成功时为最后一个结果。
     */
    public JSONObject applyTaxFile(Map<String, JSONArray> applyData, Date startDate, Date endDate, int fileType, String syncType) {
        // An empty map returns this plain success object and sends no request.
        JSONObject last = ResultContant.createSuccessJSONObject();
        for (Map.Entry<String, JSONArray> entry : applyData.entrySet()) {
            String taxNo = entry.getKey();
            // The org is taken from the first row of the group. Groups are never empty, because
            // replenishApplyData only creates them when it adds a row.
            Long orgId = entry.getValue().getJSONObject(0).getLong("org");
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            param.put("downType", "file");
            param.put("fileType", fileType);
            param.put("startDate", format(startDate));
            param.put("endDate", format(endDate));
            param.put("invoices", entry.getValue());
            // A missing org is sent to the channel as 0, but the log below gets the null org.
            JSONObject result = new NewEtaxDeductService(orgId == null ? 0L : orgId).applyDownBatch(param);
            if (!ResultContant.isSuccess(result)) {
                // The first failure returns at once. Groups after it are not sent, and logs
                // already saved for earlier groups stay.
                return result;
            }
            // The log stores the platform batchNo and the dates as yyyy-MM-dd strings; null dates
            // stay null.
            DynamicObject log = InvoiceHeaderDownService.newDownLog(taxNo, orgId, "7", result.getJSONObject("data").getString("batchNo"),
                    format(startDate), format(endDate), null);
            log.set("sync_type", syncType);
            SaveServiceHelper.save(new DynamicObject[]{log});
            last = result;
        }
        return last;
    }

    private static String format(Date date) {
        return date == null ? null : DateUtils.format(date, "yyyy-MM-dd");
    }
}
