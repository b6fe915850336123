/*
 * Wraps the tax platform's deduction APIs in one class bound to a channel type and an org. Every
 * call builds a JSON body, adds dkType and posts it through AwsFpyService using the org's access
 * token. Transport errors come back as failure replies instead of exceptions. Plain query methods
 * return the platform reply unchanged. selectInvoice, downInvoice, recordedInvoice and
 * agricHandleConfirm also write local state, through SelectAccountService,
 * DeductInvoiceOperateService.syncInvoiceStates or applyResults. Both fields are fixed in the
 * constructor, so one instance serves one channel and one org.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.AsyncSelectQueryServiceImpl;
import kd.imc.rim.common.utils.AwsFpyService;

/**
 * 抵扣通道服务：通过发票云访问税局平台的勾选、统计、所属期、下载和入账接口。
 * 每个方法返回平台报文 {errcode, description, data}，errcode 为 0000 表示成功。
 */
public class DeductService {

    private static final Log LOGGER = LogFactory.getLog(DeductService.class);

    public static final String API_LOGIN = "/tax/login";
    public static final String API_PERIOD_QUERY = "/tax/period/query";
    public static final String API_PERIOD_CHANGE = "/tax/period/change";
    public static final String API_SELECT = "/tax/select";
    public static final String API_TASK_QUERY = "/tax/task/query";
    public static final String API_STATISTIC_QUERY = "/tax/statistic/query";
    public static final String API_STATISTIC_HISTORY = "/tax/statistic/history";
    public static final String API_STATISTIC_DRAWBACK = "/tax/statistic/drawback";
    public static final String API_STATISTIC_CREATE = "/tax/statistic/create";
    public static final String API_STATISTIC_CONFIRM = "/tax/statistic/confirm";
    public static final String API_DOWN_APPLY = "/tax/down/apply";
    public static final String API_DOWN_BATCH_STATUS = "/tax/down/batch/status";
    public static final String API_DOWN_BATCH_INVOICES = "/tax/down/batch/invoices";
    public static final String API_INVOICE_STATUS = "/tax/invoice/status";
    public static final String API_RECORDED = "/tax/recorded";
    public static final String API_RECORDED_QUERY = "/tax/recorded/query";
    public static final String API_STATE_DOWN = "/tax/select/down";
    public static final String API_AGRIC_CONFIRM = "/tax/agric/confirm";
    public static final String API_RISK = "/tax/risk";

    /** 抵扣通道：4 电子税局新平台，5 乐企 */
    protected final String dkType;

    protected final Long orgId;

    public DeductService(String dkType, Long orgId) {
        this.dkType = dkType;
        // A null or non-positive org falls back to the current request's org, so passing 0 uses
        // the request context's org.
        this.orgId = orgId == null || orgId < 1 ? RequestContext.get().getOrgId() : orgId;
    }

    public JSONObject login(String taxNo) {
        return post(API_LOGIN, param(taxNo));
    }

    /**
     * 当前税款所属期 yyyyMM，查询失败时为 null
     */
    public String syncGetTaxperiod(String taxNo) {
        JSONObject result = getTaxPeriod(param(taxNo));
        // A failed reply and a successful reply without data both give null.
        if (!ResultContant.isSuccess(result) || result.getJSONObject("data") == null) {
            return null;
        }
        return result.getJSONObject("data").getString("taxPeriod");
    }

    public JSONObject getTaxPeriod(JSONObject param) {
        return post(API_PERIOD_QUERY, param);
    }

    /**
     * 切换税款所属期（yyyyMM），data {taxPeriod}
     */
    public JSONObject changeTaxperiod(String taxNo, String taxPeriod) {
        JSONObject param = param(taxNo);
        param.put("taxPeriod", taxPeriod);
        return post(API_PERIOD_CHANGE, param);
    }

    /**
     * 勾选/撤销勾选。req：taxNo, orgId, taxPeriod, taskNo, batchNo, asyncFlag, selectOperaType, billType, deductibleMode
     * （负数为撤销）, invoices（发票行，下划线或驼峰字段）。记勾选日志和台账；异步时结果由 AsyncSelectQueryServiceImpl
     * 查询落地，data {taskNo, batchNo, asyncFlag}；同步时立即落地，data {taskNo, batchNo, success:[流水号], fail:[{serial_no,
     * description}]}。
     */
    public JSONObject selectInvoice(JSONObject req) {
        String taxNo = req.getString("taxNo");
        JSONArray rows = req.getJSONArray("invoices");
        JSONArray items = new JSONArray();
        JSONArray accounts = new JSONArray();
        // A missing invoices array sends an empty list and an empty ledger instead of failing.
        for (int i = 0; rows != null && i < rows.size(); i++) {
            // The select type and purpose below are decided once for the whole request, so every
            // row shares the request's deductibleMode.
            JSONObject row = rows.getJSONObject(i);
            JSONObject item = new JSONObject();
            // pick tries the underscore key first and then the camelCase one, so rows in either
            // naming style are accepted.
            item.put("serialNo", pick(row, "serial_no", "serialNo"));
            item.put("invoiceCode", pick(row, "invoice_code", "invoiceCode"));
            item.put("invoiceNo", pick(row, "invoice_no", "invoiceNo"));
            item.put("invoiceDate", pick(row, "invoice_date", "invoiceDate"));
            item.put("effectiveTaxAmount", pick(row, "effective_tax_amount", "effectiveTaxAmount"));
            item.put("notDeductibleType", pick(row, "not_deductible_type", "notDeductibleType"));
            items.add(item);
            JSONObject account = new JSONObject();
            account.put("serial_no", item.get("serialNo"));
            account.put("invoice_code", item.get("invoiceCode"));
            account.put("invoice_no", item.get("invoiceNo"));
            // The ledger's invoice type comes from a local invoice_type when one is present;
            // otherwise it is mapped from the platform invoiceType string.
            account.put("invoice_type", row.get("invoice_type") != null ? row.get("invoice_type")
                    : InputInvoiceTypeEnum.getInvoiceTypeByAwsType(row.getString("invoiceType")));
            account.put("effective_tax_amount", item.get("effectiveTaxAmount"));
            account.put("deductible_mode", req.getString("deductibleMode"));
            account.put("select_opera_type", req.getString("selectOperaType"));
            accounts.add(account);
        }
        JSONObject body = new JSONObject();
        // The body starts as a copy of the whole request, then invoices is replaced by the
        // normalized items; every other request key reaches the platform as given.
        body.putAll(req);
        body.put("invoices", items);
        String mode = req.getString("deductibleMode");
        // The request is an undo when the caller sends selectType "0" or a negative
        // deductibleMode, so "-1" gives "0". Anything else, including a null mode, gives "1".
        body.put("selectType", "0".equals(req.getString("selectType")) || (mode != null && mode.startsWith("-")) ? "0" : "1");
        body.put("deductionPurpose", purpose(mode));
        JSONObject result = post(API_SELECT, body);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject task = result.getJSONObject("data");
        String taskNo = task.getString("taskNo");
        JSONObject log = new JSONObject();
        // The log is the request without its invoice rows, plus the platform task number and the
        // resolved select type; the rows themselves go to the ledger as accounts.
        log.putAll(req);
        log.remove("invoices");
        log.put("taskNo", taskNo);
        log.put("selectType", body.getString("selectType"));
        // Logged as processing because the platform's result has not been applied locally yet.
        log.put("handleStatus", SelectAccountService.HANDLE_PROCESSING);
        new SelectAccountService().saveSelectLogAndAccount(log, accounts);
        JSONObject data = new JSONObject();
        data.put("taskNo", taskNo);
        data.put("batchNo", req.getString("batchNo"));
        // Only asyncFlag "1" defers the result. Any other value applies the task result now and
        // merges its success and fail lists into data.
        if ("1".equals(req.getString("asyncFlag"))) {
            data.put("asyncFlag", "1");
        } else {
            data.putAll(AsyncSelectQueryServiceImpl.applySelectResult(taxNo, task));
        }
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 勾选方式对应的用途：个位 1 抵扣、2 不抵扣、3 退税、6 旅客运输（4）
     */
    private static String purpose(String deductibleMode) {
        // Worked values: "-16" gives 16 % 10 = 6, the transport purpose; "2" gives "2"; null
        // counts as 1. A non-numeric mode throws NumberFormatException from parseInt.
        int mode = deductibleMode == null ? 1 : Math.abs(Integer.parseInt(deductibleMode.trim())) % 10;
        return mode == 6 ? DeductionConstant.PURPOSE_TRANSPORT : String.valueOf(mode);
    }

    /**
     * Returns the first non-null value for the keys, in the order given, or null when none is set.
     */
    private static Object pick(JSONObject row, String... keys) {
        for (String key : keys) {
            if (row.get(key) != null) {
                return row.get(key);
            }
        }
        return null;
    }

    public JSONObject queryTask(String taxNo, String taskNo) {
        JSONObject param = param(taxNo);
        param.put("taskNo", taskNo);
        return post(API_TASK_QUERY, param);
    }

    public JSONObject getStatisticTable(JSONObject param) {
        return post(API_STATISTIC_QUERY, param);
    }

    public JSONObject queryHistoryStatisticsTable(String taxNo, String taxPeriod) {
        JSONObject param = param(taxNo);
        param.put("taxPeriod", taxPeriod);
        return post(API_STATISTIC_HISTORY, param);
    }

    public JSONObject getDrawbackStatisticTable(JSONObject param) {
        return post(API_STATISTIC_DRAWBACK, param);
    }

    public JSONObject createStatistic(JSONObject param) {
        return post(API_STATISTIC_CREATE, param);
    }

    public JSONObject confirmStatistic(JSONObject param) {
        return post(API_STATISTIC_CONFIRM, param);
    }

    /**
     * 下载所属期的勾选状态（任务类型 down）。req：taxNo, orgId, taxPeriod, taskNo, batchNo, asyncFlag。
     * 异步时 data {taskNo, batchNo, asyncFlag}，由 AsyncInvoiceDownQueryServiceImpl 落地；否则立即落地，data {taskNo, batchNo, updateNum}
     */
    public JSONObject downInvoice(JSONObject req) {
        JSONObject result = post(API_STATE_DOWN, req);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject task = result.getJSONObject("data");
        JSONObject data = new JSONObject();
        data.put("taskNo", task.getString("taskNo"));
        data.put("batchNo", req.getString("batchNo"));
        if ("1".equals(req.getString("asyncFlag"))) {
            data.put("asyncFlag", "1");
        } else {
            // Only the number of matched invoices is returned; syncInvoiceStates saves just those
            // whose fields differ.
            data.put("updateNum", DeductInvoiceOperateService.syncInvoiceStates(req.getString("taxNo"), task.getJSONArray("invoices")).size());
        }
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 申请下载批次（downType：head 进项要素、agric 农产品、file 数电文件、all 全量），data {batchNo}
     */
    public JSONObject applyDownBatch(JSONObject param) {
        return post(API_DOWN_APPLY, param);
    }

    public JSONObject queryBatchInvoices(String taxNo, String batchNo, int pageNo, int pageSize) {
        JSONObject param = param(taxNo);
        param.put("batchNo", batchNo);
        param.put("pageNo", pageNo);
        param.put("pageSize", pageSize);
        return post(API_DOWN_BATCH_INVOICES, param);
    }

    /**
     * 有风险等级的发票，data {invoices [{invoiceCode, invoiceNo, riskLevel}]}
     */
    public JSONObject queryRiskInvoices(String taxNo) {
        return post(API_RISK, param(taxNo));
    }

    /**
     * 查询发票在平台上的勾选状态，invoices 为 [{invoiceCode, invoiceNo}]
     */
    public JSONObject queryInvoiceStatus(JSONObject param) {
        return post(API_INVOICE_STATUS, param);
    }

    /**
     * 入账（operateType 1 提交、2 修改、3 撤销）。req：taxNo, orgId, operateType, invoices [{serialNo, recordedPurpose,
     * recordedDate}]；平台接受的发票写 tax_recorded_status（撤销为 0，其余为 1）。data {success:[流水号], fail:[{serialNo, description}]}
     */
    public JSONObject recordedInvoice(JSONObject req) {
        String operateType = req.getString("operateType");
        JSONObject result = postBySerial(API_RECORDED, req);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        // Undo (operateType "3") writes status "0", and submit or modify writes "1". Rejected
        // invoices get no write because failValue is null.
        return applyResults(result.getJSONObject("data"), "serialNo", "tax_recorded_status", "3".equals(operateType) ? "0" : "1", null);
    }

    /**
     * 入账状态，req {taxNo, invoices [{serialNo}]}，data [{serialNo, taxRecordedStatus}]
     */
    public JSONObject queryRecorded(JSONObject req) {
        JSONObject result = postBySerial(API_RECORDED_QUERY, req);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONArray rows = new JSONArray();
        // The platform field recordedStatus is renamed to taxRecordedStatus for callers.
        JSONArray invoices = result.getJSONObject("data").getJSONArray("invoices");
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject row = new JSONObject();
            row.put("serialNo", invoice.getString("serialNo"));
            row.put("taxRecordedStatus", invoice.getString("recordedStatus"));
            rows.add(row);
        }
        return ResultContant.createSuccessJSONObject(rows);
    }

    /**
     * 农产品发票处理确认。req {taxNo, orgId, invoices [{serial_no, invoice_code, invoice_no, invoice_date}]}；
     * 平台确认的 agric_handle_status 为 2，拒绝的为 3。data {success:[流水号], fail:[{serial_no, description}]}
     */
    public JSONObject agricHandleConfirm(JSONObject req) {
        JSONObject result = postBySerial(API_AGRIC_CONFIRM, req);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        // Unlike recording, rejected invoices are written too, with status "3".
        return applyResults(result.getJSONObject("data"), "serial_no", "agric_handle_status", "2", "3");
    }

    /**
     * 发票行按流水号补全发票代码和号码后请求平台；平台逐张答 {serialNo, result "1" 成功, description}
     */
    private JSONObject postBySerial(String api, JSONObject req) {
        JSONArray rows = req.getJSONArray("invoices");
        List<String> serialNos = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            // serialNos keeps one entry per row, in row order, so index i below pairs each row
            // with its serial number.
            serialNos.add((String) pick(rows.getJSONObject(i), "serialNo", "serial_no"));
        }
        Map<String, DynamicObject> locals = new HashMap<>(serialNos.size());
        // Local invoices are read in one query. A serial number with no local match is sent with
        // whatever code and number the caller supplied.
        QueryServiceHelper.query("rim_invoice", "serial_no,invoice_code,invoice_no,invoice_date",
                new QFilter("serial_no", "in", serialNos).toArray()).forEach(row -> locals.put(row.getString("serial_no"), row));
        JSONArray items = new JSONArray();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject item = new JSONObject();
            // Every caller field is copied first. Then serialNo is overwritten, and when a local
            // invoice exists, the code and number are overwritten from it.
            item.putAll(row);
            String serialNo = serialNos.get(i);
            item.put("serialNo", serialNo);
            DynamicObject local = locals.get(serialNo);
            if (local != null) {
                item.put("invoiceCode", local.getString("invoice_code"));
                item.put("invoiceNo", local.getString("invoice_no"));
            }
            items.add(item);
        }
        JSONObject body = new JSONObject();
        body.putAll(req);
        body.put("invoices", items);
        return post(api, body);
    }

    /**
     * 平台逐张结果写回本地发票的 field：成功写 successValue，失败且 failValue 非空时写 failValue
     */
    private JSONObject applyResults(JSONObject data, String serialKey, String field, String successValue, String failValue) {
        JSONArray results = data.getJSONArray("invoices");
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        Map<String, String> values = new HashMap<>(8);
        for (int i = 0; results != null && i < results.size(); i++) {
            JSONObject row = results.getJSONObject(i);
            String serialNo = row.getString("serialNo");
            // Any result other than "1" counts as a failure. The fail row uses serialKey, so each
            // caller gets back the key style it sent.
            if ("1".equals(row.getString("result"))) {
                success.add(serialNo);
                values.put(serialNo, successValue);
            } else {
                JSONObject failRow = new JSONObject();
                failRow.put(serialKey, serialNo);
                failRow.put("description", row.getString("description"));
                fail.add(failRow);
                // With a null failValue, a failed invoice is reported but its local field is left
                // unchanged.
                if (failValue != null) {
                    values.put(serialNo, failValue);
                }
            }
        }
        // Every invoice with a decided value is loaded with only id, serial_no and the target
        // field, updated, and saved in one batch.
        if (!values.isEmpty()) {
            DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no," + field,
                    new QFilter("serial_no", "in", values.keySet()).toArray());
            for (DynamicObject invoice : invoices) {
                invoice.set(field, values.get(invoice.getString("serial_no")));
            }
            SaveServiceHelper.save(invoices);
        }
        JSONObject answer = new JSONObject();
        answer.put("success", success);
        answer.put("fail", fail);
        return ResultContant.createSuccessJSONObject(answer);
    }

    protected JSONObject param(String taxNo) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        return param;
    }

    /**
     * 以组织的发票云 access_token 请求平台；通道随报文一起发送，失败转成失败报文
     */
    protected JSONObject post(String api, JSONObject param) {
        JSONObject body = new JSONObject();
        body.putAll(param);
        // dkType is added after the copy, so it replaces any dkType the caller put in param.
        body.put("dkType", dkType);
        JSONObject result;
        try {
            AwsFpyService aws = AwsFpyService.newInstance();
            // A null org requests the token with 0.
            String url = aws.getBaseUrl() + api + "?access_token=" + aws.getAccessToken(orgId == null ? 0L : orgId);
            result = aws.postAppJson(url, body.toJSONString());
        } catch (IOException | RuntimeException e) {
            LOGGER.error("请求税局平台失败:" + api, e);
            return ResultContant.createJSONObject("0201", String.format(
                    ResManager.loadKDString("请求税局平台失败：%s", "DeductService_1", "imc-rim-common"), e.getMessage()));
        }
        // A null response also becomes a failure reply, so every return value can be passed
        // straight to ResultContant.isSuccess.
        if (result == null) {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("税局平台无响应", "DeductService_0", "imc-rim-common"));
        }
        return result;
    }
}
