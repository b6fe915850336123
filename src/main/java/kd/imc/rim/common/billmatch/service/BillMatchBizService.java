/*
 * Runs the server side of bill matching against the matching service. applyMatch and
 * getMatchResult both go through post, which adds the organisation's access token and turns
 * transport failures into an error response instead of throwing. getMatchResult is polled per log
 * row. Once the batch is finished, it finds this invoice's result, and saveRelations writes the
 * relations and line statuses inside a transaction while holding distributed locks on the involved
 * in-stock bills. The log is then closed as done or failed, and a failed invoice is moved from
 * matching back to failed through dealInvoiceStatusBySerialNo.
 */
package kd.imc.rim.common.billmatch.service;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 三单匹配：向发票云匹配服务申请匹配、获取并保存匹配结果，以及发票匹配状态的回退。
 * 匹配日志 rim_bill_match_log 每张发票一行，handle_status：0 处理中，1 已完成，2 失败。
 */
public class BillMatchBizService {

    private static final Log LOGGER = LogFactory.getLog(BillMatchBizService.class);
    public static final String LOG_ENTITY = "rim_bill_match_log";
    public static final String HANDLE_PROCESSING = "0";
    public static final String HANDLE_DONE = "1";
    public static final String HANDLE_FAILED = "2";
    /** 可申请匹配的发票状态：未匹配、部分匹配（撤销后）、匹配失败 */
    public static final List<String> MATCHABLE_STATUS = Arrays.asList("1", "4", "5");
    /**
     * Invoice match_status values: matching while a log is processing, matched once relations are
     * saved, and failed after an unsuccessful apply or result.
     */
    public static final String MATCHING = "2";
    public static final String MATCHED = "3";
    public static final String FAILED = "5";
    private static final String APPLY_PATH = "/billmatch/apply";
    private static final String RESULT_PATH = "/billmatch/result";
    /**
     * The errcode the matching service returns for a successful result query.
     */
    private static final String SUCCESS = "0000";

    /**
     * 把日志对应发票的匹配状态由 fromStatus 改为 toStatus（当前不是 fromStatus 时不动）
     */
    public void dealInvoiceStatus(DynamicObject matchLog, String toStatus, String fromStatus) {
        dealInvoiceStatusBySerialNo(matchLog.getString("serial_no"), toStatus, fromStatus);
    }

    public void dealInvoiceStatusBySerialNo(String serialNo, String toStatus, String fromStatus) {
        // The invoice is looked up by serial number on each call, so the status check sees the
        // stored value rather than a caller's copy.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,match_status,modifytime",
                new QFilter("serial_no", "=", serialNo).toArray());
        // Acts as a conditional update: a missing invoice, or any status other than fromStatus,
        // leaves the record untouched; for example, an invoice already moved out of matching stays
        // as it is when the target is failed.
        if (invoice == null || !StringUtils.equals(fromStatus, invoice.getString("match_status"))) {
            LOGGER.info("发票{}不在状态{}，不回退", serialNo, fromStatus);
            return;
        }
        invoice.set("match_status", toStatus);
        invoice.set("modifytime", new Date());
        SaveServiceHelper.update(invoice);
    }

    /**
     * 向匹配服务提交一批发票与入库单，返回应答；请求失败时返回 errcode 9999 及原因
     */
    public JSONObject applyMatch(long orgId, JSONObject request) {
        return post(APPLY_PATH, orgId, request);
    }

    /**
     * 获取并处理日志所在批次的匹配结果。仍在处理中返回 true（调用方稍后再取）；否则保存该发票的结果
     * （匹配成功：匹配关系与发票、入库单状态；失败：发票回退为匹配失败），更新日志并返回 false。
     * 取结果的请求失败时抛出异常。
     */
    public boolean getMatchResult(DynamicObject matchLog) {
        JSONObject request = new JSONObject();
        request.put("batchNo", matchLog.getString("batch_no"));
        JSONObject response = post(RESULT_PATH, DynamicObjectUtil.getDynamicObjectLongValue(matchLog.get("org")), request);
        // A transport failure from post also arrives here as a non-0000 errcode, so any failed
        // fetch surfaces as this exception and the log stays processing.
        if (!SUCCESS.equals(response.getString("errcode")) || response.getJSONObject("data") == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("获取匹配结果失败：%s", "BillMatchBizService_0",
                    "imc-rim-common"), response.getString("description")));
        }
        JSONObject data = response.getJSONObject("data");
        if (!"finished".equals(data.getString("status"))) {
            // Returns before touching the log, so it stays processing and the next poll asks
            // again.
            return true;
        }
        String serialNo = matchLog.getString("serial_no");
        JSONObject result = null;
        JSONArray results = data.getJSONArray("results");
        // Scans all results and keeps the last one whose serialNo matches this log; a missing
        // results array is treated like no match.
        for (int i = 0; results != null && i < results.size(); i++) {
            if (serialNo.equals(results.getJSONObject(i).getString("serialNo"))) {
                result = results.getJSONObject(i);
            }
        }
        String failure;
        if (result == null) {
            failure = ResManager.loadKDString("匹配结果中没有该发票", "BillMatchBizService_1", "imc-rim-common");
        } else if (!result.getBooleanValue("matched")) {
            failure = result.getString("description");
        } else {
            // saveRelations does its writes inside a transaction block and returns null only when
            // everything was saved; any returned text becomes the log's description.
            failure = saveRelations(matchLog, result.getJSONArray("relations"));
        }
        matchLog.set("handle_status", failure == null ? HANDLE_DONE : HANDLE_FAILED);
        matchLog.set("description", failure == null
                ? ResManager.loadKDString("匹配成功", "BillMatchBizService_2", "imc-rim-common") : failure);
        matchLog.set("update_time", new Date());
        // The log is saved on both success and failure, so starMatch no longer picks it up as
        // processing.
        SaveServiceHelper.update(matchLog);
        if (failure != null) {
            // Only reverts while the invoice is still matching, so a status changed elsewhere in
            // the meantime is kept.
            dealInvoiceStatus(matchLog, FAILED, MATCHING);
        }
        return false;
    }

    /**
     * 保存一张发票的匹配关系，并把匹配上的发票明细、入库单明细置为已匹配；全部非折扣行（入库单为全部明细）
     * 已匹配时表头置为已匹配。入库单明细已不是待匹配状态时不保存，返回原因；成功返回 null。
     */
    private String saveRelations(DynamicObject matchLog, JSONArray relations) {
        String serialNo = matchLog.getString("serial_no");
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,serial_no,invoice_no,invoice_type,match_status,modifytime",
                new QFilter("serial_no", "=", serialNo).toArray());
        if (invoice == null || relations == null || relations.isEmpty()) {
            return ResManager.loadKDString("发票或匹配关系不存在", "BillMatchBizService_3", "imc-rim-common");
        }
        // The invoice type selects the entity that holds its lines.
        String entity = InputInvoiceTypeEnum.getEntity(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type")));
        // Only the first record returned for the serial number is used.
        DynamicObject[] subs = InvoiceQueryService.loadBySerialNo(entity, " ", new String[]{serialNo});
        if (subs.length == 0) {
            return ResManager.loadKDString("发票没有明细", "BillMatchBizService_4", "imc-rim-common");
        }
        DynamicObject sub = subs[0];
        // Maps each line seq to its display seq and discount type; lines marked as discount are
        // skipped when deciding whether the invoice is fully matched.
        Map<Integer, Pair<Integer, String>> showSeq = BillMatchRuleUtil.getShowSeqAndDiscount(sub.getDynamicObjectCollection("items"));
        Set<Long> billIds = new HashSet<>();
        for (int i = 0; i < relations.size(); i++) {
            billIds.add(relations.getJSONObject(i).getLong("billId"));
        }
        // Only the lock keys are read before locking; the bills' lines are read once the locks are held.
        DynamicObject[] bills = BusinessDataServiceHelper.load("rim_instock_bill", "id,billno,system",
                new QFilter("id", "in", billIds).toArray());
        // Each lock is recorded before tryLock, so the finally block closes it even when acquiring
        // it failed.
        List<DLock> locks = new ArrayList<>(bills.length);
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject bill : bills) {
                    // 与手工保存匹配共用入库单锁
                    DLock lock = DLock.create("rim.saveInstockMatchRelation" + bill.getString("billno") + "_"
                            + bill.getString("system"), "saveMatchRelation");
                    locks.add(lock);
                    // A bounded wait: if another save holds a bill, the method returns a reason
                    // with nothing written, and getMatchResult records it as a failure.
                    if (!lock.tryLock(100)) {
                        return String.format(ResManager.loadKDString("入库单%s正在保存匹配结果", "BillMatchBizService_5",
                                "imc-rim-common"), bill.getString("billno"));
                    }
                }
                // Reloaded with lines only after all locks are held, so the line statuses checked
                // below are read while the shared bill locks are held.
                bills = BusinessDataServiceHelper.load("rim_instock_bill", "id,billno,system,match_status,items",
                        new QFilter("id", "in", billIds).toArray());
                Map<Long, DynamicObject> billMap = new HashMap<>(bills.length);
                for (DynamicObject bill : bills) {
                    billMap.put(bill.getLong("id"), bill);
                }
                List<DynamicObject> relationObjects = new ArrayList<>(relations.size());
                Set<String> matchedSeqs = new HashSet<>();
                for (int i = 0; i < relations.size(); i++) {
                    JSONObject relation = relations.getJSONObject(i);
                    DynamicObject bill = billMap.get(relation.getLong("billId"));
                    DynamicObject line = bill == null ? null : findLine(bill, relation.getString("uniqueid"));
                    // Every referenced line must still be waiting (status 1 or 4); a single taken
                    // or missing line aborts the whole result before any save.
                    if (line == null || !Arrays.asList("1", "4").contains(line.getString("line_match_status"))) {
                        return String.format(ResManager.loadKDString("入库单明细%s已不是待匹配状态", "BillMatchBizService_6",
                                "imc-rim-common"), relation.getString("uniqueid"));
                    }
                    line.set("line_match_status", MATCHED);
                    String invoiceSeq = relation.getString("invoiceSeq");
                    matchedSeqs.add(invoiceSeq);
                    // invoiceSeq must be numeric; a NumberFormatException is caught below, rolls
                    // back and becomes the failure reason. When the seq is not in the map, the raw
                    // seq is stored as show_seq.
                    Pair<Integer, String> seq = showSeq.get(Integer.parseInt(invoiceSeq));
                    DynamicObject relationObject = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_relation");
                    relationObject.set("serial_no", serialNo);
                    relationObject.set("invoice_seq", invoiceSeq);
                    relationObject.set("show_seq", seq == null ? invoiceSeq : String.valueOf(seq.getLeft()));
                    relationObject.set("billid", bill.getLong("id"));
                    relationObject.set("billno", bill.getString("billno"));
                    relationObject.set("materialid", relation.getString("uniqueid"));
                    relationObject.set("match_degree", relation.getBigDecimal("degree") == null ? BigDecimal.ZERO
                            : relation.getBigDecimal("degree"));
                    relationObject.set("match_type", matchLog.getString("match_type"));
                    relationObject.set("match_time", new Date());
                    relationObject.set("update_time", new Date());
                    relationObjects.add(relationObject);
                }
                boolean allMatched = true;
                for (DynamicObject item : sub.getDynamicObjectCollection("items")) {
                    // An item seq that is not a number likewise aborts the save through the catch
                    // below.
                    Pair<Integer, String> seq = showSeq.get(Integer.parseInt(item.getString("seq")));
                    if (seq != null && BillMatchRuleUtil.DISCOUNT.equals(seq.getRight())) {
                        continue;
                    }
                    // The match is by exact string equality between the service's invoiceSeq and
                    // the item's seq.
                    if (matchedSeqs.contains(item.getString("seq"))) {
                        item.set("line_match_status", MATCHED);
                    }
                    allMatched &= MATCHED.equals(item.getString("line_match_status"));
                }
                invoice.set("match_status", allMatched ? MATCHED : "4");
                invoice.set("modifytime", new Date());
                for (DynamicObject bill : bills) {
                    boolean billMatched = true;
                    for (DynamicObject item : bill.getDynamicObjectCollection("items")) {
                        billMatched &= MATCHED.equals(item.getString("line_match_status"));
                    }
                    // A bill with any open line keeps its previous header status.
                    if (billMatched) {
                        bill.set("match_status", MATCHED);
                    }
                }
                // All four saves run inside the same transaction block, so a failure in any of
                // them is rolled back with the others.
                SaveServiceHelper.save(relationObjects.toArray(new DynamicObject[0]));
                SaveServiceHelper.update(bills);
                SaveServiceHelper.update(sub);
                SaveServiceHelper.update(invoice);
                return null;
            } catch (RuntimeException e) {
                // Errors are returned as text rather than thrown, so getMatchResult can record
                // them on the log and revert the invoice.
                tx.markRollback();
                LOGGER.error("保存匹配结果失败：" + serialNo, e);
                return String.format(ResManager.loadKDString("保存匹配结果失败：%s", "BillMatchBizService_7", "imc-rim-common"),
                        e.getMessage());
            }
        } finally {
            // The locks are released in the finally block, after the transaction handle has been
            // closed.
            for (DLock lock : locks) {
                lock.close();
            }
        }
    }

    /**
     * Returns the first line with the given uniqueid, or null when none matches, which the caller
     * treats as not waiting.
     */
    private static DynamicObject findLine(DynamicObject bill, String uniqueid) {
        for (DynamicObject item : bill.getDynamicObjectCollection("items")) {
            if (StringUtils.equals(uniqueid, item.getString("uniqueid"))) {
                return item;
            }
        }
        return null;
    }

    /**
     * 以组织的 access_token 调用发票云匹配服务；请求不通时返回 errcode 9999 及原因
     */
    private JSONObject post(String path, long orgId, JSONObject body) {
        JSONObject response;
        try {
            AwsFpyService fpy = AwsFpyService.newInstance();
            // IOException and KDBizException from building or sending the request become a failure
            // response; other runtime exceptions reach the caller.
            String url = fpy.getBaseUrl() + path + "?access_token=" + fpy.getAccessToken(orgId);
            response = fpy.postAppJson(url, body.toJSONString());
        } catch (IOException | KDBizException e) {
            LOGGER.error("请求匹配服务失败", e);
            response = failure(e.getMessage());
        }
        // A null response is also turned into a failure response, so callers can always read
        // errcode and description.
        return response == null ? failure(ResManager.loadKDString("匹配服务没有应答", "BillMatchBizService_8",
                "imc-rim-common")) : response;
    }

    private static JSONObject failure(String description) {
        JSONObject result = new JSONObject();
        // Uses the shared default error code, the 9999 that the method comments refer to.
        result.put("errcode", MsgException.DEFAULT_ERROR_CODE);
        result.put("description", description);
        return result;
    }
}
