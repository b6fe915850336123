/*
 * On each scheduled run for one taxpayer, asks the platform for its current tax period and then
 * downloads the selection status of that period. Both calls go through one NewEtaxDeductService
 * bound to the org. The second call needs the period returned by the first, so they must run in
 * this order.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;

/**
 * 定时下载当期（平台当前税款所属期）的勾选状态，立即落到本地发票
 */
public class NewEtaxTaxperiodInvoiceDownServiceImpl extends InvoiceDownService {

    private static final Log LOGGER = LogFactory.getLog(NewEtaxTaxperiodInvoiceDownServiceImpl.class);

    public NewEtaxTaxperiodInvoiceDownServiceImpl() {
        super("taxperiod");
    }

    @Override
    public void invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo) {
        NewEtaxDeductService service = new NewEtaxDeductService(orgId);
        String taxPeriod = service.syncGetTaxperiod(taxNo);
        // When no period comes back, the run only logs and returns, so no exception reaches the
        // scheduler and no download is asked for.
        if (taxPeriod == null) {
            LOGGER.info("{}取不到当前所属期", taxNo);
            return;
        }
        JSONObject req = new JSONObject();
        req.put("taxNo", taxNo);
        req.put("orgId", orgId);
        req.put("taxPeriod", taxPeriod);
        req.put("asyncFlag", "0");
        // The answer is only logged; invoiceDown returns nothing, so a failed download shows up in
        // the log alone.
        JSONObject result = service.downInvoice(req);
        LOGGER.info("{}所属期{}勾选状态下载:{}", taxNo, taxPeriod, result);
    }
}
