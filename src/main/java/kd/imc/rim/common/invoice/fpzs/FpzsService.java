/*
 * Keeps business bills and the invoices they use in step for the invoice assistant. save and
 * delete rebuild rim_expense_relation rows for a bill. Along the way they set or clear
 * expense_status and expense_num on rim_invoice, and maintain the bill row, its cover and its
 * attachment links. The query methods read invoices back with their file urls and bill link;
 * queryVerify adds rule outcomes, check re-verifies one invoice, syncSimInvoice realigns one
 * invoice, and saveVoucher forwards a voucher booking.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ExpenseStatusEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The invoice assistant's service for business bills: which invoices a bill (rim_expense, expense_id = bill id)
 * uses (rim_expense_relation), with its cover and attachments. Every method answers {errcode, description, data};
 * errcode "0000" is success.
 */
public class FpzsService {
    private static final Log LOGGER = LogFactory.getLog(FpzsService.class);
    /**
     * Error codes returned in errcode: EMPTY_PARAM for a missing required key, NOT_FOUND for an
     * unknown invoice, and USED_BY_OTHER when another bill holds the invoice.
     */
    private static final String EMPTY_PARAM = "1200";
    private static final String NOT_FOUND = "0404";
    private static final String USED_BY_OTHER = "0424";
    /**
     * Each pair is a request key followed by the rim_expense_relation field that stores it;
     * keepUnsent uses the pairs to copy earlier link values into request items.
     */
    private static final String[][] KEPT_FIELDS = {{"entryId", "entry_id"}, {"useAmount", "expense_amount"},
        {"deductionFlag", "deduction_flag"}, {"deductionPurpose", "deduction_purpose"}, {"deductionTaxAmount", "deduction_amount"},
        {"effectiveTaxAmount", "effective_tax_amount"}, {"outputAmount", "output_amount"}, {"remark", "output_reason"},
        {"extInfo", "ext_info"}};

    /**
     * Links the bill to the invoices of invoiceData [{serialNo, entryId, useAmount, deductionFlag, deductionPurpose,
     * deductionTaxAmount, effectiveTaxAmount, outputAmount, remark, extInfo}], replacing its earlier links (a field an
     * item leaves out keeps the value of the invoice's earlier link; invoices no longer linked become unused again);
     * without invoiceData the links stay and only the status changes. The bill (billId, billNo, billType, status,
     * resource, orgId; billType, status and orgId left out keep the bill's) is saved, its invoices get the bill number
     * and the bill's status (draft or unknown status: under review), the attachments of attachData [{attachNo}] are
     * linked to it and a cover in coverData {coveNo, base64, coveType} is stored. Unknown invoices and invoices used by another
     * bill refuse the whole save.
     */
    @SuppressWarnings("unchecked")
    public Object save(Map<String, Object> param) {
        String billId = str(param.get("billId"));
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(EMPTY_PARAM, ResManager.loadKDString("单据ID不能为空", "FpzsService_0", "imc-rim-common"));
        }
        String billNo = str(param.get("billNo"));
        String resource = str(param.get("resource"));
        String status;
        // The presence of the key, not its type, decides whether the links are rebuilt, so an
        // invoiceData of null or an empty list unlinks every invoice of the bill.
        boolean relink = param.containsKey("invoiceData");
        List<JSONObject> invoiceData = new ArrayList<>(8);
        if (param.get("invoiceData") instanceof List) {
            for (Object item : (List<Object>) param.get("invoiceData")) {
                invoiceData.add((JSONObject) JSON.toJSON(item));
            }
        }
        // The earlier links are read before anything is deleted, because they supply the values
        // kept for omitted fields and the set of invoices to release.
        List<DynamicObject> oldRelations = relations(billId, null, null);
        // A LinkedHashSet drops repeated serial numbers while keeping request order, so the count
        // and the log list each name an invoice once.
        Set<String> serialNos = new LinkedHashSet<>(8);
        if (relink) {
            for (JSONObject item : invoiceData) {
                serialNos.add(item.getString("serialNo"));
            }
        } else {
            for (DynamicObject relation : oldRelations) {
                serialNos.add(relation.getString("serial_no"));
            }
        }
        Map<String, DynamicObject> invoices = loadInvoices(serialNos);
        Set<String> missing = new HashSet<>(serialNos);
        // Every requested serial that loadInvoices did not return is reported at once, and nothing
        // has been written yet when the method refuses.
        missing.removeAll(invoices.keySet());
        if (!missing.isEmpty()) {
            return ResultContant.createJSONObject(NOT_FOUND, String.format(
                    ResManager.loadKDString("发票不存在：%s", "FpzsService_1", "imc-rim-common"), String.join(",", missing)));
        }
        if (!serialNos.isEmpty()) {
            // Any link of these invoices to a different bill id refuses the save; links to this
            // same bill are allowed because they are about to be replaced.
            QFilter other = new QFilter("serial_no", "in", new ArrayList<>(serialNos)).and("expense_id", "!=", billId);
            DynamicObject used = QueryServiceHelper.queryOne("rim_expense_relation", "serial_no,expense_id", new QFilter[]{other});
            if (used != null) {
                return ResultContant.createJSONObject(USED_BY_OTHER, String.format(ResManager.loadKDString("发票%1$s已被单据%2$s使用",
                        "FpzsService_2", "imc-rim-common"), used.getString("serial_no"), used.getString("expense_id")));
            }
        }
        List<DynamicObject> saves = new ArrayList<>(16);
        DynamicObject bill = saveBill(param, billId, billNo, resource);
        saves.add(bill);
        // The invoice status is derived from the bill after saveBill has applied the request, so a
        // status left out of the request still follows the bill's stored status.
        status = invoiceStatus(str(bill.get("status")));
        if (relink) {
            Set<String> released = new HashSet<>(8);
            Map<String, DynamicObject> kept = new HashMap<>(8);
            for (DynamicObject relation : oldRelations) {
                released.add(relation.getString("serial_no"));
                kept.put(relation.getString("serial_no"), relation);
            }
            // Released invoices are those linked before but absent now. For example, old links A,B
            // and new items B,C release only A, while B and C get the bill's status below.
            released.removeAll(serialNos);
            saves.addAll(releaseInvoices(released));
            // All earlier links are deleted by id and rebuilt from the items, which is why
            // keepUnsent must copy their values into the items first.
            DeleteServiceHelper.delete("rim_expense_relation", ids(oldRelations));
            for (JSONObject item : invoiceData) {
                keepUnsent(item, kept.get(item.getString("serialNo")));
                saves.add(newRelation(billId, billNo, resource, item, invoices.get(item.getString("serialNo"))));
            }
        }
        // Every invoice in the set, new or kept, takes the bill's status and number, including
        // when invoiceData is absent and only the status changes.
        for (DynamicObject invoice : invoices.values()) {
            invoice.set("expense_status", status);
            invoice.set("expense_num", billNo);
            saves.add(invoice);
        }
        saves.addAll(linkAttachments(billId, param.get("attachData")));
        DynamicObject cover = saveCover(billId, resource, param.get("coverData"));
        if (cover != null) {
            saves.add(cover);
        }
        // The bill, the released and linked invoices, the new links, the attachment links and the
        // cover all go into one save call; the old links were already deleted above.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        InvoiceLog.insertExpenseLog(ResManager.loadKDString("保存单据", "FpzsService_3", "imc-rim-common"), billId, billNo,
                String.join(",", serialNos));
        JSONObject data = new JSONObject();
        data.put("billId", billId);
        data.put("invoiceCount", serialNos.size());
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * Unlinks the invoices of the bill, or of its entry entryId only, and makes them unused; without entryId the
     * bill, its cover and its own attachment links go too. resource, when given, unlinks only the links made from
     * that source.
     */
    public Object delete(Map<String, Object> param) {
        String billId = str(param.get("billId"));
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(EMPTY_PARAM, ResManager.loadKDString("单据ID不能为空", "FpzsService_0", "imc-rim-common"));
        }
        String entryId = str(param.get("entryId"));
        // An empty entryId or resource leaves that filter out, so a call with only billId selects
        // every link of the bill.
        List<DynamicObject> relations = relations(billId, entryId, str(param.get("resource")));
        Set<String> serialNos = new LinkedHashSet<>(8);
        for (DynamicObject relation : relations) {
            serialNos.add(relation.getString("serial_no"));
        }
        DeleteServiceHelper.delete("rim_expense_relation", ids(relations));
        // Released invoices are loaded again by serial and set to the not-reimbursed status with
        // no bill number.
        List<DynamicObject> released = releaseInvoices(serialNos);
        SaveServiceHelper.save(released.toArray(new DynamicObject[0]));
        // Only a whole-bill delete, without entryId, removes the bill row, its cover and its
        // attachment links of relation_type "1"; an entry-level delete leaves them.
        if (StringUtils.isEmpty(entryId)) {
            QFilter bill = new QFilter("expense_id", "=", billId);
            DeleteServiceHelper.delete("rim_expense", new QFilter[]{bill});
            DeleteServiceHelper.delete("rim_cover", new QFilter[]{new QFilter("expense_id", "=", billId)});
            DeleteServiceHelper.delete("rim_attach_relation", new QFilter[]{bill.copy().and("relation_type", "=", "1")});
        }
        InvoiceLog.insertExpenseLog(ResManager.loadKDString("删除单据发票", "FpzsService_4", "imc-rim-common"), billId, null,
                String.join(",", serialNos));
        JSONObject data = new JSONObject();
        data.put("invoiceCount", serialNos.size());
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * Gives the same answer as query(serialNos, null) as an FpzsQueryResult, so service callers
     * read it as an ApiResult and direct callers read it as a Map.
     */
    public FpzsQueryResult query(List<String> serialNos) {
        return new FpzsQueryResult((JSONObject) query(serialNos, null));
    }

    /**
     * The invoices of the serial numbers as data: every rim_invoice field in camel case (invoiceType as the
     * invoice-cloud type), the file urls, and the bill link (billId, entryId, useAmount) made from resource (any source
     * when null).
     */
    public Object query(List<String> serialNos, String resource) {
        if (serialNos == null || serialNos.isEmpty()) {
            return ResultContant.createJSONObject(EMPTY_PARAM, ResManager.loadKDString("发票流水号不能为空", "FpzsService_5", "imc-rim-common"));
        }
        JSONArray data = new JSONArray();
        Map<String, DynamicObject> files = new HashMap<>(8);
        QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
        // File urls and links are keyed by serial number; when two rows share a serial, the row
        // read later replaces the earlier one.
        for (DynamicObject file : QueryServiceHelper.query("rim_invoice_file", "serial_no,snapshot_url,pdf_url,ofd_url,image_url,xml_url",
                new QFilter[]{serialFilter})) {
            files.put(file.getString("serial_no"), file);
        }
        QFilter relationFilter = serialFilter.copy();
        // Only the link filter uses resource; the invoices and files are read for every serial
        // whatever the source.
        if (StringUtils.isNotEmpty(resource)) {
            relationFilter.and("resource", "=", resource);
        }
        Map<String, DynamicObject> links = new HashMap<>(8);
        for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "serial_no,expense_id,entry_id,expense_amount",
                new QFilter[]{relationFilter})) {
            links.put(relation.getString("serial_no"), relation);
        }
        // The field list comes as one comma-separated string, which is split below to name the
        // keys of each answer item.
        String fields = MetadataUtil.getFields("rim_invoice");
        for (DynamicObject row : QueryServiceHelper.query("rim_invoice", fields, new QFilter[]{serialFilter})) {
            JSONObject invoice = new JSONObject(new LinkedHashMap<>());
            for (String field : fields.split(",")) {
                String name = field.trim();
                // Each field becomes a camel-case key, so invoice_code is answered as invoiceCode.
                invoice.put(camel(name), row.get(name));
            }
            // The raw invoice_type value written by the loop is overwritten with the type mapped
            // by InputInvoiceTypeEnum.getAwsType.
            invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(row.get("invoice_type")));
            DynamicObject file = files.get(row.getString("serial_no"));
            // The url keys are present only when the invoice has a file row, and a link is added
            // only when one was found.
            if (file != null) {
                for (String url : new String[]{"snapshot_url", "pdf_url", "ofd_url", "image_url", "xml_url"}) {
                    invoice.put(camel(url), file.getString(url));
                }
            }
            DynamicObject link = links.get(row.getString("serial_no"));
            if (link != null) {
                invoice.put("billId", link.getString("expense_id"));
                invoice.put("entryId", link.getString("entry_id"));
                invoice.put("useAmount", link.getBigDecimal("expense_amount"));
            }
            // Serials with no rim_invoice row yield no item, so data can be shorter than the
            // request.
            data.add(invoice);
        }
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * The invoices as query gives them, each with the outcome of the verification rules for the bill (billId, billType,
     * companyInfo, salerInfo, orgId of param): its "errorLevel" and "verifyResult".
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> queryVerify(Map<String, Object> param) {
        // A serialNos that is not a list becomes an empty one, and query then answers EMPTY_PARAM,
        // which is returned as is.
        List<String> serialNos = param.get("serialNos") instanceof List ? (List<String>) param.get("serialNos") : new ArrayList<>();
        JSONObject result = (JSONObject) query(serialNos, str(param.get("resource")));
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        Map<String, JSONObject> verified = new HashMap<>(8);
        // The rule outcomes are indexed by serialNo, so the order of the verification result does
        // not matter.
        JSONArray verify = VerifyUtil.verifyBySerialNos(param, serialNos, false);
        for (int i = 0; verify != null && i < verify.size(); i++) {
            JSONObject item = verify.getJSONObject(i);
            verified.put(item.getString("serialNo"), item);
        }
        JSONArray invoices = result.getJSONArray("data");
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject item = verified.get(invoice.getString("serialNo"));
            // An invoice without an outcome gets a null errorLevel and an empty verifyResult
            // array, not a missing key.
            invoice.put("errorLevel", item == null ? null : item.get("errorLevel"));
            invoice.put("verifyResult", item == null ? new JSONArray() : item.get("verifyResult"));
        }
        return result;
    }

    /**
     * Checks again, at the tax authority, the invoice of serialNo with the given code, number, date and amount (the
     * total amount for fully digital invoices, else the amount without tax), and saves the answer for the bill
     * billId.
     */
    public Object check(Map<String, Object> param) {
        String serialNo = str(param.get("serialNo"));
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "serial_no,invoice_type,check_code,org",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        if (invoice == null) {
            return ResultContant.createJSONObject(NOT_FOUND, String.format(
                    ResManager.loadKDString("发票不存在：%s", "FpzsService_1", "imc-rim-common"), serialNo));
        }
        Long type = invoice.getLong("invoice_type");
        // Fully digital invoices are checked with totalAmount and all other types with
        // invoiceAmount, whichever the caller sent.
        Object amount = InputInvoiceTypeEnum.isElectricInvoice(type) ? param.get("totalAmount") : param.get("invoiceAmount");
        String checkCode = invoice.getString("check_code");
        // Only the last six characters of a longer check code are sent, so a 20-character code
        // sends characters 15 to 20; shorter codes and null pass unchanged.
        if (checkCode != null && checkCode.length() > 6) {
            checkCode = checkCode.substring(checkCode.length() - 6);
        }
        JSONObject businessParam = new JSONObject();
        // The org stored on the invoice is used when it is positive, else the org of the current
        // request.
        long orgId = BigDecimalUtil.transDecimal(invoice.get("org")).longValue();
        businessParam.put("orgId", orgId > 0 ? orgId : RequestContext.get().getOrgId());
        businessParam.put("billId", param.get("billId"));
        businessParam.put("serialNo", serialNo);
        return new InvoiceCollectService().checkInvoice(str(param.get("invoiceCode")), str(param.get("invoiceNo")), type,
                str(param.get("invoiceDate")), amount == null ? null : BigDecimalUtil.transDecimal(amount), checkCode,
                businessParam, false, false);
    }

    /**
     * Brings the bill fields of one invoice (serialNo) on rim_invoice into line with its bill link, as save leaves
     * them: a linked invoice takes its bill's number and status (a recorded one stays recorded), an unlinked one is
     * unused again. Answers the invoice's expenseStatus and expenseNum.
     */
    public Object syncSimInvoice(Map<String, Object> param) {
        String serialNo = str(param.get("serialNo"));
        if (StringUtils.isEmpty(serialNo)) {
            return ResultContant.createJSONObject(EMPTY_PARAM, ResManager.loadKDString("发票流水号不能为空", "FpzsService_5", "imc-rim-common"));
        }
        // One filter serves both the existence check and the reread below.
        QFilter[] filter = new QFilter[]{new QFilter("serial_no", "=", serialNo)};
        if (!QueryServiceHelper.exists("rim_invoice", filter)) {
            return ResultContant.createJSONObject(NOT_FOUND, String.format(
                    ResManager.loadKDString("发票不存在：%s", "FpzsService_1", "imc-rim-common"), serialNo));
        }
        // ExpenseService.updateInvoiceMain does the alignment; the method only validates the input
        // and then reads back what it stored.
        new ExpenseService().updateInvoiceMain(Collections.singletonList(serialNo), null);
        // The invoice is read again after the update, so the answer shows the stored values.
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "expense_status,expense_num", filter);
        JSONObject data = new JSONObject();
        data.put("serialNo", serialNo);
        data.put("expenseStatus", invoice.getString("expense_status"));
        data.put("expenseNum", invoice.getString("expense_num"));
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * Books the invoices of serialNoArray on the voucher of voucherInfo {vouchId, vouchNo, accountDate, businessDate
     * (yyyy-MM-dd or yyyyMMdd), accountTime, resource} as a voucher written through the interface. Answers errorCode
     * "0000", or the refusal's code and message (no voucher number, no invoice, a date out of form).
     */
    @SuppressWarnings("unchecked")
    public ApiResult saveVoucher(Map<String, Object> param) {
        // The caller's map and voucher map are copied, so removing dashes from dates does not
        // change what the caller passed.
        Map<String, Object> request = new HashMap<>(param);
        if (param.get("voucherInfo") instanceof Map) {
            Map<String, Object> voucher = new HashMap<>((Map<String, Object>) param.get("voucherInfo"));
            for (String date : new String[]{"accountDate", "businessDate"}) {
                if (voucher.get(date) instanceof String) {
                    // Dashes are stripped from string dates, so yyyy-MM-dd becomes yyyyMMdd and an
                    // input already in yyyyMMdd is unchanged.
                    voucher.put(date, ((String) voucher.get(date)).replace("-", ""));
                }
            }
            request.put("voucherInfo", voucher);
        }
        request.put("resoureseAPI", "1");
        ApiResult result = new ApiResult();
        try {
            new VoucherService().saveVoucher(request);
        } catch (MsgException e) {
            result.setErrorCode(e.getErrorCode());
            result.setMessage(e.getErrorMsg());
            return result;
        } catch (KDBizException e) {
            result.setErrorCode(MsgException.DEFAULT_ERROR_CODE);
            result.setMessage(e.getMessage());
            return result;
        }
        result.setSuccess(true);
        result.setErrorCode(ResultContant.SUCCESS_CODE);
        return result;
    }

    /**
     * Returns the bill status itself when it matches any status code other than NOT_REIMBURSED;
     * that code, null, or an unknown code all give UNDER_REVIEW.
     */
    private static String invoiceStatus(String billStatus) {
        for (ExpenseStatusEnum status : ExpenseStatusEnum.values()) {
            if (status != ExpenseStatusEnum.NOT_REIMBURSED && status.getCode().equals(billStatus)) {
                return billStatus;
            }
        }
        return ExpenseStatusEnum.UNDER_REVIEW.getCode();
    }

    /**
     * Loads or creates the bill row but does not save it; save adds it to its one save call. Time
     * and creator are set only on a new bill.
     */
    private static DynamicObject saveBill(Map<String, Object> param, String billId, String billNo, String resource) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("rim_expense", new QFilter[]{new QFilter("expense_id", "=", billId)});
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject("rim_expense");
            bill.set("expense_id", billId);
            bill.set("expense_time", new Date());
            bill.set("creator_name", RequestContext.get().getUserName());
        }
        // A missing or empty billNo keeps the stored number, while resource below is always
        // overwritten, even with null.
        if (StringUtils.isNotEmpty(billNo)) {
            bill.set("expense_num", billNo);
        }
        // billType and status are copied only when the request holds a non-null value.
        for (String[] field : new String[][]{{"billType", "bill_type"}, {"status", "status"}}) {
            if (param.get(field[0]) != null) {
                bill.set(field[1], param.get(field[0]));
            }
        }
        bill.set("resource", resource);
        long orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
        // A positive orgId always replaces the stored org; otherwise the current org is set only
        // when the bill has none yet.
        if (orgId > 0 || bill.get("orgid") == null) {
            bill.set("orgid", orgId > 0 ? orgId : RequestContext.get().getOrgId());
        }
        return bill;
    }

    private static DynamicObject newRelation(String billId, String billNo, String resource, JSONObject item, DynamicObject invoice) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
        relation.set("expense_id", billId);
        relation.set("expense_num", billNo);
        relation.set("serial_no", item.getString("serialNo"));
        relation.set("entry_id", item.getString("entryId"));
        relation.set("resource", resource);
        BigDecimal useAmount = item.getBigDecimal("useAmount");
        // Without useAmount, the link uses the invoice's full total amount.
        relation.set("expense_amount", useAmount == null ? invoice.getBigDecimal("total_amount") : useAmount);
        relation.set("deduction_flag", item.getString("deductionFlag"));
        relation.set("deduction_purpose", item.getString("deductionPurpose"));
        relation.set("deduction_amount", item.getBigDecimal("deductionTaxAmount"));
        relation.set("effective_tax_amount", item.getBigDecimal("effectiveTaxAmount"));
        relation.set("output_amount", item.getBigDecimal("outputAmount"));
        relation.set("output_reason", item.getString("remark"));
        // extInfo is stored as JSON text; keepUnsent parses that text back, so a kept value is not
        // encoded twice on the next save.
        if (item.get("extInfo") != null) {
            relation.set("ext_info", JSON.toJSONString(item.get("extInfo")));
        }
        return relation;
    }

    /** a link field the request leaves out (its key, the field) keeps the value of the invoice's earlier link */
    private static void keepUnsent(JSONObject item, DynamicObject old) {
        // With no earlier link for the serial, the item is left as sent.
        for (int i = 0; old != null && i < KEPT_FIELDS.length; i++) {
            if (item.get(KEPT_FIELDS[i][0]) == null) {
                Object value = old.get(KEPT_FIELDS[i][1]);
                // Only extInfo is parsed from its stored text; every other kept field is copied as
                // the stored value.
                item.put(KEPT_FIELDS[i][0], value instanceof String && "extInfo".equals(KEPT_FIELDS[i][0]) ? JSON.parse((String) value) : value);
            }
        }
    }

    /** the invoices of serialNos made unused (an invoice is linked to one bill at most) */
    private static List<DynamicObject> releaseInvoices(Set<String> serialNos) {
        List<DynamicObject> released = new ArrayList<>(serialNos.size());
        // Serials without an invoice row are skipped, because loadInvoices returns only the rows
        // it found.
        for (DynamicObject invoice : loadInvoices(serialNos).values()) {
            invoice.set("expense_status", ExpenseStatusEnum.NOT_REIMBURSED.getCode());
            invoice.set("expense_num", null);
            released.add(invoice);
        }
        return released;
    }

    /**
     * Builds rim_attach_relation rows of relation_type "1" for the attachments named in
     * attachData, without saving them.
     */
    @SuppressWarnings("unchecked")
    private static List<DynamicObject> linkAttachments(String billId, Object attachData) {
        List<String> attachNos = new ArrayList<>(4);
        if (attachData instanceof List) {
            for (Object item : (List<Object>) attachData) {
                String attachNo = ((JSONObject) JSON.toJSON(item)).getString("attachNo");
                // Items without an attachNo are skipped, and attachment numbers with no rim_attach
                // row produce no link.
                if (StringUtils.isNotEmpty(attachNo)) {
                    attachNos.add(attachNo);
                }
            }
        }
        List<DynamicObject> links = new ArrayList<>(attachNos.size());
        if (attachNos.isEmpty()) {
            return links;
        }
        for (DynamicObject attach : QueryServiceHelper.query("rim_attach", "id", new QFilter[]{new QFilter("serial_no", "in", attachNos)})) {
            QFilter linked = new QFilter("expense_id", "=", billId).and("attach_id", "=", attach.get("id")).and("relation_type", "=", "1");
            // An existing link between this bill and attachment is not duplicated, so saving the
            // same attachData again adds nothing.
            if (!QueryServiceHelper.exists("rim_attach_relation", new QFilter[]{linked})) {
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                link.set("relation_type", "1");
                link.set("attach_id", attach.get("id"));
                link.set("expense_id", billId);
                links.add(link);
            }
        }
        return links;
    }

    private static DynamicObject saveCover(String billId, String resource, Object coverData) {
        JSONObject cover = coverData == null ? null : (JSONObject) JSON.toJSON(coverData);
        // Without base64 content, the bill's stored cover is left untouched.
        if (cover == null || StringUtils.isEmpty(cover.getString("base64"))) {
            return null;
        }
        // The cover number defaults to the bill id, and the type defaults to "pdf" and is
        // lower-cased, so "PDF" and "pdf" match alike.
        String coverNo = StringUtils.defaultIfEmpty(cover.getString("coveNo"), billId);
        String type = StringUtils.defaultIfEmpty(cover.getString("coveType"), "pdf").toLowerCase();
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(cover.getString("base64"));
        } catch (IllegalArgumentException e) {
            LOGGER.info("封面内容不是base64:{}", coverNo);
            return null;
        }
        String name = coverNo + "." + type;
        // The file is uploaded into the cover directory under number.type before the row is built,
        // so the stored url points at the new content.
        String url = FileUploadUtils.uploadBytes(FileUploadUtils.getInvoiceDir("cover") + name, name, bytes);
        // A bill has one cover row, which is updated in place when it exists.
        DynamicObject row = BusinessDataServiceHelper.loadSingle("rim_cover", new QFilter[]{new QFilter("expense_id", "=", billId)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("rim_cover");
            row.set("expense_id", billId);
        }
        row.set("cover_no", coverNo);
        // "pdf" gives cover_type "1" and every other type gives "2"; the snapshot url is cleared
        // because it belonged to the earlier content.
        row.set("cover_type", "pdf".equals(type) ? "1" : "2");
        row.set("cover_url", url);
        row.set("snapshot_url", null);
        row.set("resource", resource);
        row.set("create_time", new Date());
        return row;
    }

    private static List<DynamicObject> relations(String billId, String entryId, String resource) {
        QFilter filter = new QFilter("expense_id", "=", billId);
        // entryId and resource narrow the filter only when non-empty.
        if (StringUtils.isNotEmpty(entryId)) {
            filter.and("entry_id", "=", entryId);
        }
        if (StringUtils.isNotEmpty(resource)) {
            filter.and("resource", "=", resource);
        }
        List<DynamicObject> rows = new ArrayList<>(8);
        // The selected fields include every link field named in KEPT_FIELDS, because save passes
        // these rows to keepUnsent.
        rows.addAll(QueryServiceHelper.query("rim_expense_relation", "id,serial_no,entry_id,expense_amount,deduction_flag,"
                + "deduction_purpose,deduction_amount,effective_tax_amount,output_amount,output_reason,ext_info", new QFilter[]{filter}));
        return rows;
    }

    /**
     * Maps serial number to invoice row in load order. The rows come from
     * BusinessDataServiceHelper.load, so callers can change them and save them back.
     */
    private static Map<String, DynamicObject> loadInvoices(Set<String> serialNos) {
        Map<String, DynamicObject> map = new LinkedHashMap<>(serialNos.size());
        // An empty set returns at once, so no query runs with an empty "in" list.
        if (serialNos.isEmpty()) {
            return map;
        }
        for (DynamicObject invoice : BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,total_amount,expense_status,expense_num",
                new QFilter[]{new QFilter("serial_no", "in", new ArrayList<>(serialNos))})) {
            map.put(invoice.getString("serial_no"), invoice);
        }
        return map;
    }

    /**
     * Collects the primary keys of the rows in order, for deleting them by id.
     */
    private static Object[] ids(List<DynamicObject> rows) {
        Object[] ids = new Object[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).get("id");
        }
        return ids;
    }

    /**
     * Drops each underscore and upper-cases the next character: "snapshot_url" gives
     * "snapshotUrl", "a__b" gives "aB", and a leading "_a" gives "A".
     */
    private static String camel(String field) {
        StringBuilder sb = new StringBuilder(field.length());
        boolean upper = false;
        for (char c : field.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * Null stays null, so the isEmpty checks treat a missing key like an empty value.
     */
    private static String str(Object value) {
        return value == null ? null : value.toString();
    }
}
