/*
 * Starts bill matching for one supplier. createMatch is the entry point for external callers: it
 * resolves the supplier and optional bill numbers, moves the requested invoices to matching, and
 * hands them to a new external instance of this class. starMatch builds one batch from the
 * invoices still in matching status, their lines, and the supplier's waiting in-stock bill lines.
 * It creates one log per invoice, posts the batch through BillMatchBizService.applyMatch, saves
 * the logs and reverts invoices whose log failed. Without caller polling, it also collects pending
 * results before and after applying.
 */
package kd.imc.rim.common.billmatch.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.service.BillMatchBizService;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 三单匹配申请：把一个供应商的待匹配发票与待匹配入库单提交给匹配服务，每张发票记一行匹配日志。
 */
public class BillMatchReStartTask {

    private static final Log LOGGER = LogFactory.getLog(BillMatchReStartTask.class);
    /** 匹配类型：自动匹配、外部调用 */
    private static final String AUTO_MATCH = "2";
    private static final String EXTERNAL_MATCH = "3";
    /**
     * The waiting statuses for invoices, bill headers and bill lines alike; starMatch also passes
     * them to markMatching as the statuses that may move to matching.
     */
    private static final List<String> WAITING_STATUS = Arrays.asList("1", "4");

    /**
     * Fixed at construction and copied into every log this instance creates.
     */
    private final RequestContext requestContext;
    private final String taskNo;
    private final boolean external;
    private final Collection<Long> instockBillIds;

    public BillMatchReStartTask() {
        // Default instance: current context, no task number, automatic match type, and all waiting
        // bills.
        this(RequestContext.get(), null, Boolean.FALSE, null);
    }

    /**
     * @param requestContext 申请所用的请求上下文（日志的创建人），null 时取当前上下文
     * @param taskNo         外部匹配任务号，记入日志
     * @param external       是否外部系统调用（匹配类型3，否则为自动匹配2）
     * @param instockBillIds 只让这些入库单参与匹配，null 为供应商全部待匹配入库单
     */
    public BillMatchReStartTask(RequestContext requestContext, String taskNo, Boolean external,
            Collection<Long> instockBillIds) {
        this.requestContext = requestContext;
        this.taskNo = taskNo;
        // A null external flag counts as false.
        this.external = Boolean.TRUE.equals(external);
        this.instockBillIds = instockBillIds;
    }

    /**
     * 外部系统创建匹配任务：{supplierNo, serialNos:[…], billNos:[…]（可选，限定入库单）}。
     * 可匹配的发票置为匹配中并提交匹配，返回 {taskNo}；不存在或状态不可匹配的发票以 errCode/errMsg 报告。
     */
    public JSONObject createMatch(JSONObject param) {
        String supplierNo = param.getString("supplierNo");
        JSONArray serialNos = param.getJSONArray("serialNos");
        // Both supplierNo and a non-empty serialNos are required; otherwise a parameter-null
        // MsgException is thrown before anything changes.
        if (StringUtils.isBlank(supplierNo) || serialNos == null || serialNos.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName() + "：supplierNo, serialNos");
        }
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id",
                new QFilter("number", "=", supplierNo).toArray());
        if (supplier == null) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "供应商%s不存在", "BillMatchReStartTask_0", "imc-rim-common"), supplierNo));
        }
        long supplierId = supplier.getLong("id");
        List<Long> billIds = null;
        JSONArray billNos = param.getJSONArray("billNos");
        // Only the given bill numbers that belong to this supplier are kept; if none match,
        // billIds is an empty list rather than null, so the restriction still applies in
        // starMatch.
        if (billNos != null && !billNos.isEmpty()) {
            billIds = new ArrayList<>();
            QFilter filter = new QFilter("billno", "in", billNos).and(new QFilter("supplier", "=", supplierId));
            for (DynamicObject bill : QueryServiceHelper.query("rim_instock_bill", "id", filter.toArray())) {
                billIds.add(bill.getLong("id"));
            }
        }
        // Invoices are locked and moved to matching before the apply, so a concurrent request for
        // the same serial number is refused by markMatching.
        List<String> accepted = markMatching(serialNos.toJavaList(String.class), BillMatchBizService.MATCHABLE_STATUS);
        // The task number is returned even when every invoice is refused, together with errCode
        // and errMsg.
        String newTaskNo = UUID.getBatchNo("MT");
        JSONObject result = new JSONObject();
        result.put("taskNo", newTaskNo);
        List<String> refused = new ArrayList<>(serialNos.toJavaList(String.class));
        // removeAll drops every occurrence, so with serialNos [A, A, B] and A accepted once,
        // refused is [B].
        refused.removeAll(accepted);
        if (!refused.isEmpty()) {
            result.put("errCode", ErrorType.PARAM_ERROR.getCode());
            result.put("errMsg", String.format(ResManager.loadKDString("发票%s不存在或当前匹配状态不能申请匹配",
                    "BillMatchReStartTask_1", "imc-rim-common"), String.join(",", refused)));
        }
        if (!accepted.isEmpty()) {
            JSONObject logParam = new JSONObject();
            logParam.put("inSerialNoList", accepted);
            // The new instance carries the task number, the external match type and the bill
            // restriction; callerPolls false makes it collect results itself.
            new BillMatchReStartTask(requestContext, newTaskNo, Boolean.TRUE, billIds)
                    .starMatch(new BillMatchBizService(), supplierId, logParam, false);
        }
        return result;
    }

    /**
     * 为供应商申请匹配。logParam：inSerialNoList 为要匹配的发票（已置为匹配中）；没有时取该供应商（销方名称）
     * 未匹配、部分匹配的发票并置为匹配中；handstartNo、newSchedule 记入日志。
     * callerPolls 为 true 时由调用方用 getMatchResult 轮询结果；为 false 时先取回该供应商处理中的日志的结果，
     * 申请后再取一次结果，仍在处理中的留待下次。
     */
    public void starMatch(BillMatchBizService bizService, long supplierId, JSONObject logParam, boolean callerPolls) {
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id,number,name",
                new QFilter("id", "=", supplierId).toArray());
        if (supplier == null) {
            LOGGER.info("供应商{}不存在，不申请匹配", supplierId);
            return;
        }
        // Results of this supplier's still-processing logs are fetched first, so earlier batches
        // are closed or reverted before new invoices are applied.
        if (!callerPolls) {
            QFilter pending = new QFilter("supplier", "=", supplierId).and(
                    new QFilter("handle_status", "=", BillMatchBizService.HANDLE_PROCESSING));
            collectResults(bizService, BusinessDataServiceHelper.load(BillMatchBizService.LOG_ENTITY, "id", pending.toArray()));
        }
        JSONArray inSerialNos = logParam == null ? null : logParam.getJSONArray("inSerialNoList");
        List<String> serialNos;
        // With no explicit list, the candidates are invoices whose seller name equals the supplier
        // name and whose status is waiting; only those that markMatching actually moves to
        // matching are applied.
        if (inSerialNos == null) {
            QFilter filter = new QFilter("saler_name", "=", supplier.getString("name")).and(
                    new QFilter("match_status", "in", WAITING_STATUS));
            List<String> candidates = new ArrayList<>();
            for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no", filter.toArray())) {
                candidates.add(invoice.getString("serial_no"));
            }
            serialNos = markMatching(candidates, WAITING_STATUS);
        } else {
            serialNos = inSerialNos.toJavaList(String.class);
        }
        if (serialNos.isEmpty()) {
            LOGGER.info("供应商{}没有待匹配的发票", supplierId);
            return;
        }
        // Only invoices currently in matching status take part, whichever list they came from; the
        // others are dropped silently.
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_no,invoice_type,org",
                new QFilter[]{new QFilter("serial_no", "in", serialNos),
                    new QFilter("match_status", "=", BillMatchBizService.MATCHING)});
        if (invoices.isEmpty()) {
            return;
        }
        QFilter billFilter = new QFilter("supplier", "=", supplierId).and(new QFilter("match_status", "in", WAITING_STATUS));
        // A non-null restriction narrows the supplier's waiting bills to the given IDs.
        if (instockBillIds != null) {
            billFilter.and(new QFilter("id", "in", instockBillIds));
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("rim_instock_bill", "id,billno,org,items", billFilter.toArray());
        // The organisation, used for the access token and stored on every log, comes from the
        // first bill, or from the first invoice when no bill qualifies.
        long orgId = bills.length > 0 ? DynamicObjectUtil.getDynamicObjectLongValue(bills[0].get("org"))
                : DynamicObjectUtil.getDynamicObjectLongValue(invoices.get(0).get("org"));
        // One batch number covers every invoice in this request; getMatchResult later fetches
        // results by it.
        String batchNo = UUID.getBatchNo("BM");
        Map<String, DynamicObject> details = loadDetails(invoices);
        List<DynamicObject> logs = new ArrayList<>(invoices.size());
        JSONArray invoiceData = new JSONArray();
        for (DynamicObject invoice : invoices) {
            DynamicObject log = newLog(invoice, supplierId, orgId, batchNo, logParam);
            logs.add(log);
            DynamicObject detail = details.get(invoice.getString("serial_no"));
            JSONArray items = detail == null ? new JSONArray() : invoiceItems(detail.getDynamicObjectCollection("items"));
            // An invoice without a detail record or without usable lines gets a failed log and is
            // left out of the request.
            if (items.isEmpty()) {
                fail(log, ResManager.loadKDString("发票没有明细", "BillMatchReStartTask_2", "imc-rim-common"));
                continue;
            }
            JSONObject data = new JSONObject(true);
            data.put("serialNo", invoice.getString("serial_no"));
            data.put("invoiceNo", invoice.getString("invoice_no"));
            data.put("items", items);
            invoiceData.add(data);
        }
        JSONArray billData = instockData(bills);
        // When there are invoices to send but no bill lines to match, every log of the batch
        // fails, and any earlier reason is overwritten.
        if (!invoiceData.isEmpty() && billData.isEmpty()) {
            for (DynamicObject log : logs) {
                fail(log, ResManager.loadKDString("没有待匹配的入库单", "BillMatchReStartTask_3", "imc-rim-common"));
            }
        } else if (!invoiceData.isEmpty()) {
            JSONObject request = new JSONObject(true);
            request.put("batchNo", batchNo);
            request.put("supplierNo", supplier.getString("number"));
            request.put("supplierName", supplier.getString("name"));
            request.put("invoices", invoiceData);
            request.put("instockBills", billData);
            JSONObject response = bizService.applyMatch(orgId, request);
            // Any errcode other than success fails every log, including those that already failed
            // for missing lines.
            if (!ResultContant.SUCCESS_CODE.equals(response.getString("errcode"))) {
                String reason = String.format(ResManager.loadKDString("申请匹配失败：%s", "BillMatchReStartTask_4",
                        "imc-rim-common"), response.getString("description"));
                for (DynamicObject log : logs) {
                    fail(log, reason);
                }
            }
        }
        // Logs are saved before invoices are reverted and before results are fetched, so
        // collectResults can reload them by primary key.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        for (DynamicObject log : logs) {
            if (BillMatchBizService.HANDLE_FAILED.equals(log.getString("handle_status"))) {
                // Each failed log moves its invoice from matching to failed; an invoice whose
                // status changed in the meantime is left alone.
                bizService.dealInvoiceStatus(log, BillMatchBizService.FAILED, BillMatchBizService.MATCHING);
            }
        }
        if (!callerPolls) {
            // Only logs still processing are polled; one whose batch is unfinished stays
            // processing for the next run.
            collectResults(bizService, logs.stream().filter(
                    log -> BillMatchBizService.HANDLE_PROCESSING.equals(log.getString("handle_status"))).toArray(DynamicObject[]::new));
        }
    }

    /**
     * Each log is reloaded so getMatchResult works on current data; an exception for one log is
     * logged and the loop continues, leaving that log processing.
     */
    private static void collectResults(BillMatchBizService bizService, DynamicObject[] logs) {
        for (DynamicObject log : logs) {
            try {
                DynamicObject loaded = BusinessDataServiceHelper.loadSingle(log.getPkValue(), BillMatchBizService.LOG_ENTITY);
                if (bizService.getMatchResult(loaded)) {
                    LOGGER.info("批次{}仍在匹配中，下次再取结果", loaded.getString("batch_no"));
                }
            } catch (RuntimeException e) {
                LOGGER.error("获取匹配结果失败：" + log.getPkValue(), e);
            }
        }
    }

    /**
     * 状态在 fromStatus 中的发票置为匹配中（逐张加锁，已在申请的跳过），返回置上的流水号
     */
    private static List<String> markMatching(List<String> serialNos, List<String> fromStatus) {
        List<String> marked = new ArrayList<>(serialNos.size());
        for (String serialNo : serialNos) {
            // The lock is per serial number and is released by try-with-resources after the
            // update.
            try (DLock lock = DLock.create("rim.applymatch-" + serialNo, "billmatch-applymatch.lock")) {
                // tryLock does not wait: a serial number held by another request is skipped and so
                // is not returned.
                if (!lock.tryLock()) {
                    continue;
                }
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,match_status,modifytime",
                        new QFilter("serial_no", "=", serialNo).toArray());
                // Missing invoices and those outside fromStatus are skipped, so the result is the
                // subset of serialNos, in input order, that changed to matching; [A, B, C] with B
                // already matching and C unknown gives [A].
                if (invoice == null || !fromStatus.contains(invoice.getString("match_status"))) {
                    continue;
                }
                invoice.set("match_status", BillMatchBizService.MATCHING);
                invoice.set("modifytime", new Date());
                SaveServiceHelper.update(invoice);
                marked.add(serialNo);
            }
        }
        return marked;
    }

    private DynamicObject newLog(DynamicObject invoice, long supplierId, long orgId, String batchNo, JSONObject logParam) {
        RequestContext ctx = requestContext == null ? RequestContext.get() : requestContext;
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(BillMatchBizService.LOG_ENTITY);
        log.set("serial_no", invoice.getString("serial_no"));
        log.set("invoice_no", invoice.getString("invoice_no"));
        log.set("supplier", supplierId);
        log.set("org", orgId);
        log.set("batch_no", batchNo);
        log.set("taskno", taskNo);
        log.set("handstart_no", logParam == null ? null : logParam.getString("handstartNo"));
        log.set("new_schedule", logParam == null ? null : logParam.getString("newSchedule"));
        log.set("match_type", external ? EXTERNAL_MATCH : AUTO_MATCH);
        log.set("handle_status", BillMatchBizService.HANDLE_PROCESSING);
        // A missing context or a blank user ID records creator 0.
        log.set("creator", ctx == null || StringUtils.isBlank(ctx.getUserId()) ? 0L : Long.parseLong(ctx.getUserId()));
        log.set("create_time", new Date());
        log.set("update_time", new Date());
        return log;
    }

    private static void fail(DynamicObject log, String reason) {
        log.set("handle_status", BillMatchBizService.HANDLE_FAILED);
        log.set("description", reason);
    }

    /**
     * 按发票类型实体分组加载发票明细：流水号 -> 类型实体数据
     */
    private static Map<String, DynamicObject> loadDetails(DynamicObjectCollection invoices) {
        // Grouping sends one query per invoice-type entity instead of one per invoice, and
        // LinkedHashMap keeps the entity order stable.
        Map<String, List<String>> byEntity = new LinkedHashMap<>();
        for (DynamicObject invoice : invoices) {
            String entity = InputInvoiceTypeEnum.getEntity(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type")));
            // An invoice whose type maps to no entity gets no detail, so starMatch fails it with
            // no items.
            if (entity != null) {
                byEntity.computeIfAbsent(entity, k -> new ArrayList<>()).add(invoice.getString("serial_no"));
            }
        }
        Map<String, DynamicObject> details = new HashMap<>(invoices.size());
        for (Map.Entry<String, List<String>> entry : byEntity.entrySet()) {
            for (DynamicObject detail : InvoiceQueryService.loadBySerialNo(entry.getKey(), " ", entry.getValue())) {
                // A later detail with the same serial number replaces an earlier one.
                details.put(detail.getString("serial_no"), detail);
            }
        }
        return details;
    }

    private static JSONArray invoiceItems(DynamicObjectCollection items) {
        Map<Integer, Pair<Integer, String>> showSeq = BillMatchRuleUtil.getShowSeqAndDiscount(items);
        JSONArray result = new JSONArray();
        for (DynamicObject item : items) {
            // Lines with a blank seq, or with a seq the show-seq map does not contain, are not
            // sent.
            Pair<Integer, String> seq = StringUtils.isBlank(item.getString("seq")) ? null
                    : showSeq.get(Integer.parseInt(item.getString("seq").trim()));
            if (seq == null) {
                continue;
            }
            JSONObject line = new JSONObject(true);
            line.put("seq", item.getString("seq"));
            line.put("showSeq", seq.getLeft());
            line.put("discountType", seq.getRight());
            line.put("goodsName", item.getString("goods_name"));
            line.put("num", item.getBigDecimal("num"));
            line.put("unitPrice", item.getBigDecimal("unit_price"));
            // The amount comes from detail_amount when the line entity has that property, and from
            // net_price otherwise.
            line.put("amount", item.containsProperty("detail_amount") ? item.getBigDecimal("detail_amount")
                    : item.getBigDecimal("net_price"));
            result.add(line);
        }
        return result;
    }

    private static JSONArray instockData(DynamicObject[] bills) {
        JSONArray result = new JSONArray();
        for (DynamicObject bill : bills) {
            JSONArray items = new JSONArray();
            for (DynamicObject item : bill.getDynamicObjectCollection("items")) {
                // Only lines that are still waiting are sent, even on a bill whose header is
                // waiting.
                if (!WAITING_STATUS.contains(item.getString("line_match_status"))) {
                    continue;
                }
                JSONObject line = new JSONObject(true);
                line.put("uniqueid", item.getString("uniqueid"));
                line.put("materialName", item.getString("material_name"));
                line.put("num", item.getBigDecimal("num"));
                line.put("unitPrice", item.getBigDecimal("unit_price"));
                line.put("amount", item.getBigDecimal("amount"));
                items.add(line);
            }
            // Bills with no waiting lines are omitted, so an empty result means nothing to match,
            // and starMatch then fails the batch.
            if (!items.isEmpty()) {
                JSONObject data = new JSONObject(true);
                data.put("billId", bill.getLong("id"));
                data.put("billNo", bill.getString("billno"));
                data.put("items", items);
                result.add(data);
            }
        }
        return result;
    }
}
