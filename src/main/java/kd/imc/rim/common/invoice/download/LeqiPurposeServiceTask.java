/*
 * Callable that handles one purpose-list record (LEQI_PURPOSE) on a worker thread. It asks the
 * taxpayer's deduction channel for the status of the single invoice named on the record and
 * applies that status to the local invoice with syncInvoiceStates. It then copies the check flag,
 * purpose and tax period onto the record and saves it as handled ("1") or failed ("2") with the
 * reason. Only records still at status "0" are processed.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 处理一条乐企用途清单：向税局平台查询该发票的勾选用途，同步到本地发票。
 * 清单处理状态：1 成功，2 失败。
 */
public class LeqiPurposeServiceTask implements Callable<Boolean> {

    private static final Log LOGGER = LogFactory.getLog(LeqiPurposeServiceTask.class);

    private final RequestContext requestContext;

    private final Object purposeId;

    public LeqiPurposeServiceTask(RequestContext requestContext, Object purposeId) {
        this.requestContext = requestContext;
        this.purposeId = purposeId;
    }

    @Override
    public Boolean call() {
        // The request context is set first, because the record is loaded on this worker thread.
        RequestContext.set(requestContext);
        DynamicObject purpose = BusinessDataServiceHelper.loadSingle(purposeId, DeductStatisticsService.LEQI_PURPOSE);
        // A missing record, or one already handled, returns false without saving, so running the
        // task again does not repeat work.
        if (purpose == null || !"0".equals(purpose.getString("handle_status"))) {
            return Boolean.FALSE;
        }
        String taxNo = purpose.getString("tax_no");
        String error = sync(purpose, taxNo);
        // The fields sync set on the record are saved here together with the status, so they are
        // stored even when sync returns an error after setting some of them.
        purpose.set("handle_status", error == null ? "1" : "2");
        purpose.set("description", error == null ? "" : error);
        purpose.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{purpose});
        return error == null;
    }

    /**
     * 同步成功返回 null，否则返回原因
     */
    private String sync(DynamicObject purpose, String taxNo) {
        // The channel comes from getDkType for the tax number; a null service means no deduction
        // channel and fails the record.
        DeductService service = DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo), null);
        if (service == null) {
            return ResManager.loadKDString("未配置抵扣通道", "LeqiPurposeServiceTask_0", "imc-rim-common");
        }
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceCode", purpose.getString("invoice_code"));
        invoice.put("invoiceNo", purpose.getString("invoice_no"));
        JSONArray invoices = new JSONArray();
        invoices.add(invoice);
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("invoices", invoices);
        JSONObject result = service.queryInvoiceStatus(param);
        if (!ResultContant.isSuccess(result)) {
            return result.getString("description");
        }
        JSONArray states = result.getJSONObject("data").getJSONArray("invoices");
        // Only the first returned state is used, because exactly one invoice was asked for.
        JSONObject state = states == null || states.isEmpty() ? null : states.getJSONObject(0);
        // The platform must report exist "1"; a missing or empty list counts as not found.
        if (state == null || !"1".equals(state.getString("exist"))) {
            return ResManager.loadKDString("税局平台查无此发票", "LeqiPurposeServiceTask_1", "imc-rim-common");
        }
        // An empty result from syncInvoiceStates means no local invoice took the state, and this
        // is reported as a failure.
        if (DeductInvoiceOperateService.syncInvoiceStates(taxNo, states).isEmpty()) {
            return ResManager.loadKDString("发票不存在", "LeqiPurposeServiceTask_2", "imc-rim-common");
        }
        String authenticateFlag = state.getString("authenticateFlag");
        String taxPeriod = state.getString("taxPeriod");
        purpose.set("authenticate_flag", authenticateFlag);
        String purposeCode = state.getString("deductionPurpose");
        // A blank purpose is stored as an empty string rather than as a possibly null value.
        purpose.set("deduction_purpose", StringUtils.isBlank(purposeCode) ? "" : purposeCode);
        // A blank tax period clears the field; otherwise the yyyyMM string is parsed.
        purpose.set("tax_period", StringUtils.isBlank(taxPeriod) ? null : DateUtils.stringToDate(taxPeriod, "yyyyMM"));
        LOGGER.info("乐企用途同步完成:" + purpose.getString("serial_no"));
        return null;
    }
}
