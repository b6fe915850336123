/*
 * Runs batch deduction for chosen log records. batchDeduct loads the logs that are still pending
 * and calls deduct for each one. deduct picks the taxpayer's deduction service, resolves the tax
 * period, optionally selects invoices through select, then creates and confirms the statistics.
 * Each step yields a result JSON, and the first unsuccessful one is passed back unchanged, so a
 * log's status and description show the step that failed. Runtime errors for one log are recorded
 * on it and the remaining logs still run.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.fpdk.GxInvoiceService;
import kd.imc.rim.formplugin.query.operate.DeductOperateService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 批量抵扣: for each pending batch-deduction log (rim_select_log, operate type 9, status 3) the
 * taxpayer's deductible invoices of the tax period are selected, the statistics are created and
 * then confirmed with the taxpayer's confirm secret. The log ends in status 1 (done) or 2 (failed)
 * with the outcome in its description.
 */
public class BatchDeductService {
    private static Log LOGGER = LogFactory.getLog(BatchDeductService.class);

    /**
     * taxPeriod: the period to deduct (a Date or yyyyMM), or null for each tax number's current period.
     */
    public static void batchDeduct(Object[] logIds, Object taxPeriod) {
        if (logIds == null || logIds.length == 0) {
            return;
        }
        // Filtering on handle_status 3 skips logs that are already done or failed, so calling
        // again with the same ids does not repeat them.
        DynamicObject[] logs = BusinessDataServiceHelper.load("rim_select_log", "id,tax_no,org,handle_status,result_json,description",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(logIds)), new QFilter("handle_status", "=", "3")});
        for (DynamicObject log : logs) {
            String taxNo = log.getString("tax_no");
            JSONObject result;
            try {
                // getConfirmSecret may return null; it is passed on as is to confirmStatistic.
                result = deduct(taxNo, DynamicObjectUtil.getDynamicObjectLongValue(log.get("org")), getConfirmSecret(log), taxPeriod);
            } catch (RuntimeException e) {
                LOGGER.error("批量抵扣失败：" + taxNo, e);
                // An exception becomes a PARAM_ERROR result carrying the exception message, so the
                // log is marked failed instead of staying pending.
                result = ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), e.getMessage());
            }
            log.set("handle_status", ResultContant.isSuccess(result) ? "1" : "2");
            String description = result.getString("description");
            // The description is cut to 255 characters; a 300-character message keeps its first
            // 255, and null stays null.
            log.set("description", description != null && description.length() > 255 ? description.substring(0, 255) : description);
            // Each log is saved as soon as it is handled, so outcomes already saved are kept if a
            // later save throws.
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }

    private static String getConfirmSecret(DynamicObject log) {
        // result_json is read as a JSON object holding confirm_secret; an empty value gives null.
        String resultJson = log.getString("result_json");
        if (StringUtils.isEmpty(resultJson)) {
            return null;
        }
        JSONObject json = JSON.parseObject(resultJson);
        return json == null ? null : json.getString("confirm_secret");
    }

    private static JSONObject deduct(String taxNo, Long orgId, String confirmSecret, Object taxPeriodParam) {
        // Small-scale taxpayers are refused before any deduction service is looked up.
        if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT);
        }
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo), orgId);
        if (deductService == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("税号的收票通道不支持批量抵扣。", "BatchDeductService_0", "imc-rim-formplugin"));
        }
        // A Date is formatted as yyyyMM, and any other non-null value is used as its string. Null
        // asks the deduction service for the tax number's current period.
        String taxPeriod = taxPeriodParam instanceof Date ? DateUtils.format((Date) taxPeriodParam, "yyyyMM")
                : taxPeriodParam != null ? taxPeriodParam.toString() : deductService.syncGetTaxperiod(taxNo);
        Date periodDate = DeductionUtils.getParamTaxPeriod(taxPeriod);

        // 1. select what can be deducted in the period, by bill type
        int selected = 0;
        // Selection runs only when checkStatisticsStatus returns false. Otherwise selected stays 0
        // and the flow goes straight to creating statistics.
        if (!DeductionUtils.checkStatisticsStatus(taxNo, orgId)) {
            JSONObject selectResult = select(taxNo, orgId, taxPeriod, periodDate, deductService);
            if (!ResultContant.isSuccess(selectResult)) {
                return selectResult;
            }
            selected = selectResult.getIntValue("data");
        }
        // 2. create the statistics, 3. confirm them
        JSONObject req = new JSONObject();
        req.put("taxNo", taxNo);
        req.put("orgId", orgId);
        req.put("taxPeriod", taxPeriod);
        req.put("taskNo", UUID.randomUUID());
        req.put("batchNo", UUID.getBatchNoByTaxNo(taxNo));
        req.put("asyncFlag", "0");
        JSONObject created = deductService.createStatistic(req);
        if (!ResultContant.isSuccess(created)) {
            return created;
        }
        // The confirm call gets a fresh taskNo, while batchNo and the other fields carry over from
        // the create request.
        req.put("taskNo", UUID.randomUUID());
        req.put("confirmSecret", confirmSecret);
        JSONObject confirmed = deductService.confirmStatistic(req);
        if (!ResultContant.isSuccess(confirmed)) {
            return confirmed;
        }
        JSONObject done = ResultContant.createSuccessJSONObject();
        // The count reported is the number of invoices accepted during selection, which is 0 when
        // selection was skipped.
        done.put("description", String.format(ResManager.loadKDString("所属期%1$s勾选%2$s张发票，统计已确认。", "BatchDeductService_1", "imc-rim-formplugin"),
                taxPeriod, selected));
        return done;
    }

    /**
     * Returns success with data = the number of invoices accepted, or the first failure.
     */
    private static JSONObject select(String taxNo, Long orgId, String taxPeriod, Date periodDate, DeductService deductService) {
        // Every invoice dated up to the last day of the period month qualifies, so older invoices
        // that were never selected are picked up as well.
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo)
                .and("delete", "=", "1")
                .and("deduction_flag", "=", "1")
                .and("authenticate_flag", "in", Arrays.asList("0", "4"))
                .and("invoice_type", "in", Arrays.asList(InputInvoiceTypeEnum.getDeductionTypes()))
                .and("invoice_date", "<=", DateUtils.getLastDateOfMonth(periodDate));
        DynamicObjectCollection rows = QueryServiceHelper.query("rim_invoice", DeductOperateService.INVOICE_FIELDS, filter.toArray());
        InvoiceOperateService checker = new InvoiceOperateService();
        Map<String, JSONArray> bills = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            StringBuilder message = new StringBuilder();
            // verifySelectParam appends reasons to message. Any text there means the row is
            // skipped quietly rather than failing the batch.
            checker.verifySelectParam(InvoiceOperateService.OPERATE_TYPE_SELECT, "deduction", message, row);
            if (message.length() > 0) {
                continue;
            }
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(row.get("invoice_type"));
            // Rows are grouped into bill type "1" for HGJKS, "2" for WITHHOLDING and "0" for
            // everything else. The LinkedHashMap means one select call per bill type, in
            // first-seen order.
            String billType = InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) ? "1"
                    : InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) ? "2" : "0";
            bills.computeIfAbsent(billType, k -> new JSONArray()).add(DeductionConstant.createSelectJson(row));
        }
        int accepted = 0;
        GxInvoiceService gxInvoiceService = new GxInvoiceService();
        for (Map.Entry<String, JSONArray> bill : bills.entrySet()) {
            JSONObject param = new JSONObject();
            param.put("orgId", orgId);
            param.put("taxPeriod", taxPeriod);
            param.put("asyncFlag", "0");
            param.put("selectOperaType", "1");
            param.put("billType", bill.getKey());
            param.put("deductibleMode", DeductionConstant.getDeductibleMode("1", "1"));
            param.put("invoices", bill.getValue());
            ApiResult result = gxInvoiceService.asyncSelect(param, taxNo, deductService);
            // The first failed call returns at once. Bill types submitted before it stay selected,
            // and later ones are never sent.
            if (!result.getSuccess()) {
                return ResultContant.createJSONObject(String.valueOf(result.getErrorCode()), result.getMessage());
            }
            // Accepted is the number sent minus the number in fail. For example, 10 invoices with
            // 2 failures add 8. When data is not a JSONObject, all invoices sent are counted as
            // accepted.
            JSONArray fail = result.getData() instanceof JSONObject ? ((JSONObject) result.getData()).getJSONArray("fail") : null;
            accepted += bill.getValue().size() - (fail == null ? 0 : fail.size());
        }
        // deduct reads this count back through getIntValue("data").
        return ResultContant.createSuccessJSONObject(accepted);
    }
}
