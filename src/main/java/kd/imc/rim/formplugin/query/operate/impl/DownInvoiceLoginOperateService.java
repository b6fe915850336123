/*
 * Runs once per tax number after its tax-platform login and stores exactly one outcome in the
 * operation-result cache, counted as 1. A login failure is stored with its message. Otherwise an
 * invoice-download request is sent through fpdkResult with MSG_INVOICE_DOWN, and whatever that
 * returns is cached.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.message.service.fpdk.AbstractFpdkService;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 登录后批量发起下载发票：for each cached tax number ({taxPeriod, taskNo} optional: the current period
 * and a new task number otherwise) a download of its deductible invoices is requested once it is logged in.
 */
public class DownInvoiceLoginOperateService extends DeductionLoginOperateService {

    public DownInvoiceLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        if (StringUtils.isNotEmpty(failMsg)) {
            setOperationResult2Cache(failResult(taxNo, failMsg, 1));
            return;
        }
        JSONObject req = new JSONObject();
        // A null config sends null for both taxPeriod and taskNo; this method fills in neither.
        req.put("taxPeriod", configObj == null ? null : configObj.getString("taxPeriod"));
        req.put("taskNo", configObj == null ? null : configObj.getString("taskNo"));
        // Every request carries asyncFlag "1".
        req.put("asyncFlag", "1");
        setOperationResult2Cache(fpdkResult(taxNo, AbstractFpdkService.MSG_INVOICE_DOWN, req, 1));
    }
}
