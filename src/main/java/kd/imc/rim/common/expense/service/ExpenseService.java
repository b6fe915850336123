/*
 * Keeps expense bills, their invoice links and bill-level attachment links in step with the
 * expense status and expense number held on the invoice master. save checks the invoices, rebuilds
 * the links and writes the bill, relations and invoices in one batch. deleteExpense only removes
 * rows and returns the unlinked serial numbers; the caller must pass them to updateInvoiceMain to
 * reset those invoices. updateInvoiceMain either forces one status or derives each invoice's
 * status again from the relation it still has, and saveInvoiceAndExpenseOfAPI does the same from
 * the side of a single invoice. Bill status reaches invoices only through invoiceStatus and
 * keepRecorded.
 */
package kd.imc.rim.common.expense.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ExpenseStatusEnum;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销单（rim_expense，expense_id 为单据ID）与发票（rim_expense_relation）、附件（rim_attach_relation，relation_type 1）的关联，
 * 以及发票主表上的报销状态和报销单号。一张发票只属于一张报销单。
 */
public class ExpenseService {

    private static final String EXPENSE = "rim_expense";
    private static final String RELATION = "rim_expense_relation";
    private static final String ATTACH_RELATION = "rim_attach_relation";
    private static final String INVOICE = "rim_invoice";
    /**
     * Relation type for attachments that belong to the bill itself; relinkAttachments and the
     * delete in deleteExpense both filter on it, so attachment links of other types are never
     * touched here.
     */
    private static final String ATTACH_OF_BILL = "1";

    public ExpenseService() {
    }

    /**
     * 保存报销单：写报销单，按 invoiceList 重建发票关联（不再关联的发票恢复未报销；invoiceList 为 null 时保留原关联），
     * 关联发票写上报销单号和状态（已入账的发票保持已入账），按 attachIds 重建附件关联（为 null 时保留）。
     *
     * @throws MsgException 单据ID为空、发票不存在或已被其他报销单使用
     */
    public void save(ExpenseDTO dto) {
        String expenseId = requireId(dto);
        // Old relations are read before anything changes because they serve twice: to find
        // released invoices, and as the list of invoices to keep when invoiceList is null.
        List<DynamicObject> oldRelations = new ArrayList<>(8);
        Collections.addAll(oldRelations, BusinessDataServiceHelper.load(RELATION, "id,serial_no",
                new QFilter[]{new QFilter("expense_id", "=", expenseId)}));
        // A null invoiceList keeps the current links, while an empty list unlinks everything:
        // useAmounts stays empty, every old serial is released, the relations are deleted and none
        // are recreated.
        boolean relink = dto.getInvoiceList() != null;
        Map<String, BigDecimal> useAmounts = new LinkedHashMap<>(8);
        if (relink) {
            for (ExpenseInvoiceDTO invoice : dto.getInvoiceList()) {
                if (invoice != null && StringUtils.isNotBlank(invoice.getSerialNo())) {
                    // Serial numbers are trimmed and deduplicated, and blank ones are skipped; a
                    // repeated serial keeps its first position but takes the later item's
                    // useAmount.
                    useAmounts.put(invoice.getSerialNo().trim(), invoice.getUseAmount());
                }
            }
        } else {
            for (DynamicObject relation : oldRelations) {
                // The null amount is never read, because relations are not rebuilt in this branch;
                // only the keys matter, and they drive the invoice update below.
                useAmounts.put(relation.getString("serial_no"), null);
            }
        }
        Map<String, DynamicObject> invoices = loadInvoices(useAmounts.keySet());
        // Every requested serial that has no rim_invoice row is reported together, joined by
        // commas, before anything is written.
        Set<String> missing = new LinkedHashSet<>(useAmounts.keySet());
        missing.removeAll(invoices.keySet());
        if (!missing.isEmpty()) {
            throw new MsgException(String.format(ResManager.loadKDString("发票不存在：%s", "ExpenseService_1", "imc-rim-common"),
                    String.join(",", missing)));
        }
        if (!useAmounts.isEmpty()) {
            // Rejects invoices already linked to a different bill, and reports only one
            // conflicting row. The check also runs when links are kept, so a kept invoice that has
            // a relation to another bill fails as well.
            QFilter other = new QFilter("serial_no", "in", new ArrayList<>(useAmounts.keySet())).and("expense_id", "!=", expenseId);
            DynamicObject used = QueryServiceHelper.queryOne(RELATION, "serial_no,expense_num", new QFilter[]{other});
            if (used != null) {
                throw new MsgException(String.format(ResManager.loadKDString("发票%1$s已被报销单%2$s使用", "ExpenseService_2",
                        "imc-rim-common"), used.getString("serial_no"), used.getString("expense_num")));
            }
        }
        // Bill, new relations and invoice updates all go out in the single save at the end; the
        // relation delete and the attachment deletes in relinkAttachments run at once, before that
        // save.
        List<DynamicObject> saves = new ArrayList<>(16);
        saves.add(bill(dto));
        if (relink) {
            // Released invoices are old serials no longer listed. For example, old {A,B} and new
            // {B,C} leave A reset to not reimbursed with its number cleared, while B and C are
            // stamped with this bill below.
            Set<String> released = new HashSet<>(8);
            for (DynamicObject relation : oldRelations) {
                released.add(relation.getString("serial_no"));
            }
            released.removeAll(useAmounts.keySet());
            for (DynamicObject invoice : loadInvoices(released).values()) {
                invoice.set("expense_status", ExpenseStatusEnum.NOT_REIMBURSED.getCode());
                invoice.set("expense_num", null);
                saves.add(invoice);
            }
            if (!oldRelations.isEmpty()) {
                // The bill's relations are deleted and recreated as a whole rather than diffed;
                // the delete is skipped when the bill had none.
                DeleteServiceHelper.delete(RELATION, new QFilter[]{new QFilter("expense_id", "=", expenseId)});
            }
            for (Map.Entry<String, BigDecimal> use : useAmounts.entrySet()) {
                DynamicObject invoice = invoices.get(use.getKey());
                // Without a use amount, the relation records the invoice's total_amount as the
                // reimbursed amount.
                saves.add(relation(dto, use.getKey(), use.getValue() == null ? invoice.getBigDecimal("total_amount") : use.getValue()));
            }
        }
        // The bill status is mapped once and applied to every linked invoice; an invoice already
        // recorded stays recorded.
        String status = invoiceStatus(dto.getStatus());
        for (DynamicObject invoice : invoices.values()) {
            invoice.set("expense_status", keepRecorded(invoice, status));
            invoice.set("expense_num", dto.getExpenseNum());
            saves.add(invoice);
        }
        // A null attachIds leaves the attachment links as they are, while an empty set removes
        // them all.
        if (dto.getAttachIds() != null) {
            saves.addAll(relinkAttachments(expenseId, dto.getAttachIds()));
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        // The log lists the serials kept or linked by this bill; released ones are not included.
        InvoiceLog.insertExpenseLog(ResManager.loadKDString("保存报销单", "ExpenseService_3", "imc-rim-common"), expenseId,
                dto.getExpenseNum(), String.join(",", useAmounts.keySet()));
    }

    /**
     * 删除报销单的发票关联（dto 有来源时只删该来源的关联），deleteBill 时报销单及其附件关联一并删除。
     * 发票主表不在这里改：调用方用返回的流水号调 updateInvoiceMain。
     *
     * @return 解除关联的发票流水号
     */
    public List<String> deleteExpense(ExpenseDTO dto, boolean deleteBill) {
        String expenseId = requireId(dto);
        // One filter serves both the query and the delete, so exactly the rows read are removed.
        // With a resource given, relations from other sources survive unless deleteBill removes
        // the bill as well.
        QFilter filter = new QFilter("expense_id", "=", expenseId);
        if (StringUtils.isNotEmpty(dto.getResource())) {
            filter.and("resource", "=", dto.getResource());
        }
        Set<String> serialNos = new LinkedHashSet<>(8);
        // Serial numbers must be read before the delete, since the rows are gone afterwards.
        for (DynamicObject relation : QueryServiceHelper.query(RELATION, "serial_no", new QFilter[]{filter})) {
            serialNos.add(relation.getString("serial_no"));
        }
        DeleteServiceHelper.delete(RELATION, new QFilter[]{filter});
        if (deleteBill) {
            DeleteServiceHelper.delete(EXPENSE, new QFilter[]{new QFilter("expense_id", "=", expenseId)});
            DeleteServiceHelper.delete(ATTACH_RELATION, new QFilter[]{new QFilter("expense_id", "=", expenseId)
                    .and("relation_type", "=", ATTACH_OF_BILL)});
        }
        InvoiceLog.insertExpenseLog(ResManager.loadKDString("删除报销单", "ExpenseService_4", "imc-rim-common"), expenseId,
                dto.getExpenseNum(), String.join(",", serialNos));
        // The list keeps query order without duplicates and is empty when no relation matched.
        return new ArrayList<>(serialNos);
    }

    /**
     * 发票主表的报销信息：expenseStatus 不为空时这些发票都置为该状态；为空时按发票仍有的关联重算——
     * 仍关联报销单的取该报销单的状态和单号（已入账的保持已入账），没有关联的恢复未报销并清空报销单号。
     */
    public void updateInvoiceMain(List<String> serialNos, Object expenseStatus) {
        // Returns early on null or empty input, and also when none of the serials exist.
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> invoices = loadInvoices(new LinkedHashSet<>(serialNos));
        if (invoices.isEmpty()) {
            return;
        }
        // A forced status is written as given through toString: expense_num is left unchanged and
        // a recorded invoice is not protected.
        if (expenseStatus != null) {
            for (DynamicObject invoice : invoices.values()) {
                invoice.set("expense_status", expenseStatus.toString());
            }
            SaveServiceHelper.save(invoices.values().toArray(new DynamicObject[0]));
            return;
        }
        // One query fetches the relations of all the invoices; if an invoice has several, the last
        // row read decides.
        Map<String, DynamicObject> links = new HashMap<>(invoices.size());
        Set<String> expenseIds = new HashSet<>(invoices.size());
        for (DynamicObject relation : QueryServiceHelper.query(RELATION, "serial_no,expense_id,expense_num",
                new QFilter[]{new QFilter("serial_no", "in", new ArrayList<>(invoices.keySet()))})) {
            links.put(relation.getString("serial_no"), relation);
            expenseIds.add(relation.getString("expense_id"));
        }
        // Bill statuses are fetched in one query keyed by expense_id; a relation whose bill is
        // missing maps through invoiceStatus(null) to under review.
        Map<String, String> billStatus = new HashMap<>(expenseIds.size());
        if (!expenseIds.isEmpty()) {
            for (DynamicObject bill : QueryServiceHelper.query(EXPENSE, "expense_id,status",
                    new QFilter[]{new QFilter("expense_id", "in", new ArrayList<>(expenseIds))})) {
                billStatus.put(bill.getString("expense_id"), bill.getString("status"));
            }
        }
        for (Map.Entry<String, DynamicObject> entry : invoices.entrySet()) {
            DynamicObject link = links.get(entry.getKey());
            DynamicObject invoice = entry.getValue();
            if (link == null) {
                // An invoice with no relation left becomes not reimbursed with its number cleared,
                // even if it was recorded.
                invoice.set("expense_status", ExpenseStatusEnum.NOT_REIMBURSED.getCode());
                invoice.set("expense_num", null);
            } else {
                invoice.set("expense_status", keepRecorded(invoice, invoiceStatus(billStatus.get(link.getString("expense_id")))));
                invoice.set("expense_num", link.getString("expense_num"));
            }
        }
        SaveServiceHelper.save(invoices.values().toArray(new DynamicObject[0]));
    }

    /**
     * 接口引入发票时带的报销信息：该发票原有的报销单关联由 dtoList 的报销单替换（空列表即解除关联），
     * 报销单按其状态保存，发票主表的报销状态和单号随之重算。
     *
     * @throws MsgException 发票不存在
     */
    public void saveInvoiceAndExpenseOfAPI(List<ExpenseDTO> dtoList, String serialNo) {
        // A blank serial is treated as a missing invoice and gets the same message.
        DynamicObject invoice = StringUtils.isBlank(serialNo) ? null : loadInvoices(Collections.singleton(serialNo)).get(serialNo);
        if (invoice == null) {
            throw new MsgException(String.format(ResManager.loadKDString("发票不存在：%s", "ExpenseService_1", "imc-rim-common"),
                    serialNo));
        }
        // All existing relations of this invoice are deleted at once, whichever bill they belong
        // to, before the new ones are queued.
        DeleteServiceHelper.delete(RELATION, new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        List<DynamicObject> saves = new ArrayList<>(8);
        List<String> expenseNums = new ArrayList<>(2);
        // A null list counts as empty and leaves the invoice unlinked; entries without a bill id
        // are skipped without error.
        for (ExpenseDTO dto : dtoList == null ? Collections.<ExpenseDTO>emptyList() : dtoList) {
            if (dto == null || StringUtils.isBlank(dto.getExpenseId())) {
                continue;
            }
            saves.add(bill(dto));
            BigDecimal useAmount = null;
            if (dto.getInvoiceList() != null) {
                for (ExpenseInvoiceDTO item : dto.getInvoiceList()) {
                    // The serial is compared exactly, without trimming. If it is listed several
                    // times the last amount wins, and if it is not listed the total_amount is
                    // used.
                    if (item != null && serialNo.equals(item.getSerialNo())) {
                        useAmount = item.getUseAmount();
                    }
                }
            }
            saves.add(relation(dto, serialNo, useAmount == null ? invoice.getBigDecimal("total_amount") : useAmount));
            expenseNums.add(dto.getExpenseNum());
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        // Must run after the save, so it reads the relations and bill statuses just written.
        updateInvoiceMain(Collections.singletonList(serialNo), null);
        // The log carries no bill id, only the bill numbers joined by commas.
        InvoiceLog.insertExpenseLog(ResManager.loadKDString("接口引入发票报销信息", "ExpenseService_5", "imc-rim-common"), null,
                String.join(",", expenseNums), serialNo);
    }

    /**
     * A null DTO and a blank id are rejected with the same message; the id is returned untrimmed.
     */
    private static String requireId(ExpenseDTO dto) {
        if (dto == null || StringUtils.isBlank(dto.getExpenseId())) {
            throw new MsgException(ResManager.loadKDString("报销单ID不能为空。", "ExpenseService_0", "imc-rim-common"));
        }
        return dto.getExpenseId();
    }

    /** 发票的报销状态随报销单：审核中、已报销、已入账照用，其余（草稿、未知）为审核中 */
    private static String invoiceStatus(String billStatus) {
        // A code matches only if it is not the not-reimbursed code, so a bill carrying that code,
        // a blank status or an unknown one all put linked invoices under review.
        for (ExpenseStatusEnum status : ExpenseStatusEnum.values()) {
            if (status != ExpenseStatusEnum.NOT_REIMBURSED && status.getCode().equals(billStatus)) {
                return billStatus;
            }
        }
        return ExpenseStatusEnum.UNDER_REVIEW.getCode();
    }

    /** 已入账的发票仍关联报销单时保持已入账 */
    private static String keepRecorded(DynamicObject invoice, String status) {
        // Reads the status as loaded, before the caller sets the new one.
        String current = invoice.getString("expense_status");
        return ExpenseStatusEnum.RECORDED.getCode().equals(current) ? current : status;
    }

    /**
     * Loads the bill by expense_id or creates it; expense_time is set only on creation, so later
     * saves keep it. Null DTO fields overwrite stored values, except the creator and org, which
     * fall back to the current user and org; an orgId of zero or below counts as absent.
     */
    private static DynamicObject bill(ExpenseDTO dto) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(EXPENSE, new QFilter[]{new QFilter("expense_id", "=", dto.getExpenseId())});
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject(EXPENSE);
            bill.set("expense_id", dto.getExpenseId());
            bill.set("expense_time", new Date());
        }
        bill.set("expense_num", dto.getExpenseNum());
        bill.set("bill_type", dto.getExpenseType());
        bill.set("status", dto.getStatus());
        bill.set("resource", dto.getResource());
        bill.set("creator_name", StringUtils.isEmpty(dto.getCreatorName()) ? RequestContext.get().getUserName() : dto.getCreatorName());
        Long orgId = dto.getOrgId();
        bill.set("orgid", orgId != null && orgId > 0 ? orgId : RequestContext.get().getOrgId());
        return bill;
    }

    /**
     * Always builds a new row; callers delete the old rows first, so nothing is duplicated.
     */
    private static DynamicObject relation(ExpenseDTO dto, String serialNo, BigDecimal amount) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(RELATION);
        relation.set("expense_id", dto.getExpenseId());
        relation.set("expense_num", dto.getExpenseNum());
        relation.set("expense_type", dto.getExpenseType());
        relation.set("serial_no", serialNo);
        relation.set("expense_amount", amount);
        relation.set("resource", dto.getResource());
        return relation;
    }

    /** 报销单的附件关联改为 attachIds：多余的删除，缺的返回待保存 */
    private static List<DynamicObject> relinkAttachments(String expenseId, Set<Long> attachIds) {
        QFilter ofBill = new QFilter("expense_id", "=", expenseId).and("relation_type", "=", ATTACH_OF_BILL);
        Set<Long> linked = new HashSet<>(8);
        List<Object> dropped = new ArrayList<>(4);
        for (DynamicObject link : QueryServiceHelper.query(ATTACH_RELATION, "id,attach_id", new QFilter[]{ofBill})) {
            long attachId = link.getLong("attach_id");
            if (attachIds.contains(attachId)) {
                linked.add(attachId);
            } else {
                dropped.add(link.get("id"));
            }
        }
        if (!dropped.isEmpty()) {
            DeleteServiceHelper.delete(ATTACH_RELATION, dropped.toArray());
        }
        List<DynamicObject> links = new ArrayList<>(attachIds.size());
        for (Long attachId : attachIds) {
            if (!linked.contains(attachId)) {
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject(ATTACH_RELATION);
                link.set("relation_type", ATTACH_OF_BILL);
                link.set("attach_id", attachId);
                link.set("expense_id", expenseId);
                links.add(link);
            }
        }
        return links;
    }

    /**
     * An empty set returns without querying. Serials with no rim_invoice row are simply absent,
     * which is how save detects missing invoices, and entries follow the order of the query
     * result.
     */
    private static Map<String, DynamicObject> loadInvoices(Set<String> serialNos) {
        Map<String, DynamicObject> map = new LinkedHashMap<>(serialNos.size());
        if (serialNos.isEmpty()) {
            return map;
        }
        for (DynamicObject invoice : BusinessDataServiceHelper.load(INVOICE, "id,serial_no,total_amount,expense_status,expense_num",
                new QFilter[]{new QFilter("serial_no", "in", new ArrayList<>(serialNos))})) {
            map.put(invoice.getString("serial_no"), invoice);
        }
        return map;
    }
}
