/*
 * Runs one scheduled download for one taxpayer on platform channel 4; downType picks the job.
 * "risk" pulls risk levels from the platform and writes them onto matching local invoices. Any
 * other value requests one invoice-header batch and records it as a sync log with inout "3", and
 * InvoiceDownServiceTask later fetches that batch.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 定时下载（电子税局新平台）：head 申请进项要素下载批次，risk 同步发票风险等级。
 */
public class InvoiceDownService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDownService.class);

    /**
     * Fixed when the service is built; InvoiceDownServiceFactory passes "head" or "risk".
     */
    protected final String downType;

    public InvoiceDownService(String downType) {
        this.downType = downType;
    }

    /**
     * downInit 为下载配置（rim_down_init），orgId/taxNo 为其中一个纳税主体
     */
    public void invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo) {
        // Only the exact value "risk" goes to downRisk; every other downType goes to applyHead.
        if ("risk".equals(downType)) {
            downRisk(orgId, taxNo);
        } else {
            applyHead(orgId, taxNo);
        }
    }

    /**
     * 从上次表头下载的截止日（没有时为上月第一天）到今天申请一个表头批次；已有待下载的表头批次时不再申请
     */
    private void applyHead(Long orgId, String taxNo) {
        // inout "3" marks header logs, which is the code InvoiceDownServiceTask.getDownType maps
        // to "head".
        QFilter headFilter = new QFilter("tax_no", "=", taxNo).and("inout", "=", "3");
        // An applied header batch that has not been downloaded yet blocks a new request, so date
        // ranges are never requested twice while one is still pending.
        if (QueryServiceHelper.exists("rim_down_log",
                new QFilter[]{headFilter, new QFilter("gov_status", "=", InvoiceHeaderDownService.GOV_APPLIED)})) {
            LOGGER.info("{}已有待下载的表头批次", taxNo);
            return;
        }
        // Only the downloaded log with the latest invoice_enddate is read, sorted descending and
        // limited to one row.
        List<DynamicObject> lasts = QueryServiceHelper.query("rim_down_log", "invoice_enddate",
                new QFilter[]{headFilter, new QFilter("gov_status", "=", InvoiceHeaderDownService.GOV_DOWNLOADED)}, "invoice_enddate desc", 1);
        DynamicObject last = lasts.isEmpty() ? null : lasts.get(0);
        // The new range starts on the last end date itself, so that day is requested again. With
        // no earlier download, or no end date on it, the range starts on the first day of the
        // previous month.
        Date start = last == null || last.getDate("invoice_enddate") == null ? DateUtils.getPrevMonthFirstDate() : last.getDate("invoice_enddate");
        JSONObject searchOpt = new JSONObject();
        searchOpt.put("startDate", DateUtils.format(start, "yyyy-MM-dd"));
        searchOpt.put("endDate", DateUtils.format(new Date(), "yyyy-MM-dd"));
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("searchOpt", searchOpt);
        param.put("billType", "0");
        param.put("rpadownAsyn", "1");
        // A failed request is only logged; no sync log is written, so the next run tries again
        // with the same start.
        JSONObject result = new NewEtaxDeductService(orgId).downInvoiceHeadApply(param);
        if (!ResultContant.isSuccess(result)) {
            LOGGER.info("{}表头下载申请失败:{}", taxNo, result.getString("description"));
            return;
        }
        JSONObject logParam = new JSONObject();
        logParam.put("taxNo", taxNo);
        // taskNo here is a locally made "DOWN" batch number; the platform's batch number is in
        // result, which is also passed to insertDownLog.
        logParam.put("taskNo", UUID.getBatchNo("DOWN"));
        logParam.put("syncType", "0");
        logParam.put("searchOpt", searchOpt);
        logParam.put("rpadownAsyn", "1");
        logParam.put("billType", "0");
        new InvoiceHeaderDownService(orgId).insertDownLog(logParam, result, param);
    }

    /**
     * 平台上有风险等级的发票，写到购方为本税号的本地发票
     */
    private void downRisk(Long orgId, String taxNo) {
        JSONObject result = new NewEtaxDeductService(orgId).queryRiskInvoices(taxNo);
        if (!ResultContant.isSuccess(result)) {
            LOGGER.info("{}风险发票下载失败:{}", taxNo, result.getString("description"));
            return;
        }
        // A success with no invoices, or an empty list, ends the run without loading anything.
        JSONArray risks = result.getJSONObject("data").getJSONArray("invoices");
        if (risks == null || risks.isEmpty()) {
            return;
        }
        List<String> invoiceNos = new ArrayList<>(risks.size());
        JSONObject levels = new JSONObject();
        for (int i = 0; i < risks.size(); i++) {
            JSONObject risk = risks.getJSONObject(i);
            invoiceNos.add(risk.getString("invoiceNo"));
            // Levels are keyed by invoice code plus number, because the local query below filters
            // by number only.
            levels.put(DeductInvoiceOperateService.key(risk.getString("invoiceCode"), risk.getString("invoiceNo")), risk.getString("riskLevel"));
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,invoice_code,invoice_no,invoice_risk_level",
                new QFilter("buyer_tax_no", "=", taxNo).and("invoice_no", "in", invoiceNos).toArray());
        List<DynamicObject> changed = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            // A local invoice whose code differs from the platform row finds no level and is
            // skipped.
            String level = levels.getString(DeductInvoiceOperateService.key(invoice.getString("invoice_code"), invoice.getString("invoice_no")));
            // Only invoices whose level actually changes are collected, so unchanged rows are not
            // saved again.
            if (level != null && !level.equals(invoice.getString("invoice_risk_level"))) {
                invoice.set("invoice_risk_level", level);
                changed.add(invoice);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
