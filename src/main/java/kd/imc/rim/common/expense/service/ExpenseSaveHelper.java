/*
 * Prepares the data that links an expense bill from the rim_expense_manage source to its invoices
 * and attachments, and brings older links in line with their bill status. The page's cached
 * invoice JSON is parsed once by parseCachedInvoice. The result feeds both sumInvoiceAmount and
 * buildExpenseDTO, and collectExistedAttachIds supplies the attachment ids that buildExpenseDTO
 * carries. buildExpenseDTO looks up the type number and user name when the bill holds only ids.
 * updateHisExpenseBillStatus stands apart: it maps bill ids to target statuses, updates the
 * differing rim_expense rows, then updates the invoices tied to those bills through
 * rim_expense_relation.
 */
package kd.imc.rim.common.expense.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ExpenseStatusEnum;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销单（rim_expense_manage）保存、提交、审核时的关联数据准备。报销单页面把选中的发票缓存为 JSON：
 * 键为发票流水号，值为发票行（serial_no、total_amount 等）。
 */
public class ExpenseSaveHelper {

    /**
     * Used only to record an unparsable cache string and the list of bills whose link status
     * changed.
     */
    private static final Log LOGGER = LogFactory.getLog(ExpenseSaveHelper.class);

    /** 报销单管理的单据在 rim_expense 中的来源 */
    public static final String RESOURCE = "rim_expense_manage";
    /** 已审核的单据状态 */
    private static final String BILL_AUDITED = "C";

    private ExpenseSaveHelper() {
    }

    /**
     * 缓存的发票 JSON；为空、不是 JSON 对象或无法解析时为 null
     */
    public static JSONObject parseCachedInvoice(String cached) {
        // Null, empty and whitespace-only input return before parsing, so nothing is logged for a
        // page with no cache.
        if (StringUtils.isBlank(cached)) {
            return null;
        }
        try {
            // OrderedField keeps the keys in cached order, so the invoice list built later follows
            // that order. A top-level array or scalar parses fine but is not a JSONObject, so it
            // also yields null.
            Object parsed = JSON.parse(cached, Feature.OrderedField);
            return parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (RuntimeException e) {
            LOGGER.info("报销单缓存的发票不是JSON：{}", cached);
            return null;
        }
    }

    /**
     * 缓存发票的价税合计之和；没有缓存时为 0
     */
    public static BigDecimal sumInvoiceAmount(JSONObject invoices) {
        // Starting from ZERO makes a null or empty map sum to 0. Values that are not objects are
        // skipped instead of failing; for example, rows with total_amount 100.00 and 13.00 sum to
        // 113.00.
        BigDecimal total = BigDecimal.ZERO;
        if (invoices == null) {
            return total;
        }
        for (Object value : invoices.values()) {
            if (value instanceof JSONObject) {
                total = total.add(BigDecimalUtil.transDecimal(((JSONObject) value).get("total_amount")));
            }
        }
        return total;
    }

    /**
     * 单据附件分录（attach_entity）中已有附件的ID
     */
    public static Set<Long> collectExistedAttachIds(DynamicObject bill) {
        // The LinkedHashSet keeps first-seen order and drops an id that appears on two entries.
        Set<Long> ids = new LinkedHashSet<>(8);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("attach_entity");
        // A bill without the entry collection gives an empty set, never null.
        if (entries == null) {
            return ids;
        }
        for (DynamicObject entry : entries) {
            long id = DynamicObjectUtil.getDynamicObjectLongValue(entry.get("attach_id"));
            // Entries whose id resolves to zero or less are left out.
            if (id > 0) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 报销单的关联数据：单据ID、单号、报销类型编码、组织、报销人、状态，缓存发票（没有缓存时 invoiceList 为 null，
     * 即保留已有的发票关联）和附件。单据没有ID或单号时为 null。
     */
    public static ExpenseDTO buildExpenseDTO(DynamicObject bill, JSONObject invoices, Set<Long> attachIds, String status) {
        // Without a primary key or bill number the bill cannot be linked, so callers must handle a
        // null result.
        long id = DynamicObjectUtil.getDynamicObjectLongValue(bill.getPkValue());
        String billNo = bill.getString("billno");
        if (id == 0L || StringUtils.isBlank(billNo)) {
            return null;
        }
        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(String.valueOf(id));
        dto.setExpenseNum(billNo);
        // The type may be a loaded object or a bare id; see expenseTypeNumber.
        dto.setExpenseType(expenseTypeNumber(bill.get("expense_type")));
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("org"));
        // A non-positive org id is stored as null rather than 0.
        dto.setOrgId(orgId > 0 ? orgId : null);
        // The reimburser is tried first and the creator only if the reimburser yields no name.
        dto.setCreatorName(userName(bill.get("reimburser"), bill.get("creator")));
        dto.setStatus(status);
        dto.setResource(RESOURCE);
        // An empty JSON object still gives an empty list here, which is different from the null
        // list left by a missing cache.
        if (invoices != null) {
            List<ExpenseInvoiceDTO> list = new ArrayList<>(invoices.size());
            for (Map.Entry<String, Object> entry : invoices.entrySet()) {
                ExpenseInvoiceDTO invoice = new ExpenseInvoiceDTO();
                // When the row is not an object or its serial_no is blank, the map key is used;
                // for example {"S101":{"serial_no":""}} gives S101.
                String serialNo = entry.getValue() instanceof JSONObject ? ((JSONObject) entry.getValue()).getString("serial_no") : null;
                invoice.setSerialNo(StringUtils.isBlank(serialNo) ? entry.getKey() : serialNo);
                list.add(invoice);
            }
            dto.setInvoiceList(list);
        }
        dto.setAttachIds(attachIds);
        return dto;
    }

    /**
     * 历史报销单的关联状态跟上单据状态：已审核的为已报销，其余为审核中；已入账的发票不动。
     */
    public static void updateHisExpenseBillStatus() {
        // Bill id maps to the target code: billstatus C gives REIMBURSED, and any other status
        // gives UNDER_REVIEW. A null filter reads every bill of the source.
        Map<String, String> billStatus = new HashMap<>(16);
        for (DynamicObject bill : QueryServiceHelper.query(RESOURCE, "id,billstatus", null)) {
            billStatus.put(bill.getString("id"), BILL_AUDITED.equals(bill.getString("billstatus"))
                    ? ExpenseStatusEnum.REIMBURSED.getCode() : ExpenseStatusEnum.UNDER_REVIEW.getCode());
        }
        if (billStatus.isEmpty()) {
            return;
        }
        List<DynamicObject> saves = new ArrayList<>(16);
        List<String> changed = new ArrayList<>(8);
        // Rows are loaded rather than queried because they are changed and saved back.
        for (DynamicObject expense : BusinessDataServiceHelper.load("rim_expense", "id,expense_id,status",
                new QFilter[]{new QFilter("resource", "=", RESOURCE)})) {
            String status = billStatus.get(expense.getString("expense_id"));
            // Links whose bill no longer exists get no status and stay as they are. Links already
            // at the target status are skipped, so changed holds only updated bills.
            if (status != null && !status.equals(expense.getString("status"))) {
                expense.set("status", status);
                saves.add(expense);
                changed.add(expense.getString("expense_id"));
            }
        }
        if (changed.isEmpty()) {
            return;
        }
        List<DynamicObject> invoices = new ArrayList<>(16);
        // If one serial number is related to several changed bills, the relation read last decides
        // its status.
        Map<String, String> serialStatus = new HashMap<>(16);
        for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "serial_no,expense_id",
                new QFilter[]{new QFilter("expense_id", "in", changed)})) {
            serialStatus.put(relation.getString("serial_no"), billStatus.get(relation.getString("expense_id")));
        }
        if (!serialStatus.isEmpty()) {
            for (DynamicObject invoice : BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,expense_status",
                    new QFilter[]{new QFilter("serial_no", "in", new ArrayList<>(serialStatus.keySet()))})) {
                // Invoices already recorded keep their status.
                if (ExpenseStatusEnum.RECORDED.getCode().equals(invoice.getString("expense_status"))) {
                    continue;
                }
                invoice.set("expense_status", serialStatus.get(invoice.getString("serial_no")));
                invoices.add(invoice);
            }
        }
        // Link rows are saved before invoices, and the second save runs even when no invoice
        // changed.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));
        LOGGER.info("更新历史报销单关联状态：{}", changed);
    }

    /**
     * An object gives its number directly; a zero id returns null without querying
     * rim_expense_type.
     */
    private static String expenseTypeNumber(Object type) {
        if (type instanceof DynamicObject) {
            return ((DynamicObject) type).getString("number");
        }
        long id = DynamicObjectUtil.getDynamicObjectLongValue(type);
        if (id == 0L) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("rim_expense_type", "number", new QFilter[]{new QFilter("id", "=", id)});
        return row == null ? null : row.getString("number");
    }

    /**
     * Arguments are tried in order. An object returns its name at once, even if that name is null,
     * while an id with no bos_user row falls through to the next argument.
     */
    private static String userName(Object... users) {
        for (Object user : users) {
            if (user instanceof DynamicObject) {
                return ((DynamicObject) user).getString("name");
            }
            long id = DynamicObjectUtil.getDynamicObjectLongValue(user);
            if (id > 0) {
                DynamicObject row = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[]{new QFilter("id", "=", id)});
                if (row != null) {
                    return row.getString("name");
                }
            }
        }
        return null;
    }
}
