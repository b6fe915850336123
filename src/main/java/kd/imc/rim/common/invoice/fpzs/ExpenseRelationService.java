/*
 * Links invoices, chosen in the invoice list, to a manually maintained reimbursement bill. Both
 * public methods run the same save and differ only in the text written to the log. save checks the
 * bill number and the invoices. It refuses invoices that another bill already holds, and moves
 * invoices off the bill's earlier id when the id changed. It then rewrites the links and saves the
 * bill, the new links and the updated invoices in one save call.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ExpenseStatusEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票列表手工维护的报销单：报销单（rim_expense）与发票的关联（rim_expense_relation），关联后发票为已报销并带报销单号。
 */
public class ExpenseRelationService {

    /** 手工维护的报销单的来源 */
    public static final String RESOURCE = "rim_invoice";

    public ExpenseRelationService() {
    }

    /**
     * 报销信息弹窗确定后保存：data 为 expense_id、expense_num、creator_name、remark、create_time，
     * old_expense_id（修改已有报销单时原来的 id）；serials 为逗号分隔的发票流水号
     *
     * @throws MsgException 报销单号为空、没有发票、发票不存在或已被其他报销单使用
     */
    public void saveExpenseInfo(Map<String, Object> data, String serials) {
        save(data, serials, ResManager.loadKDString("维护报销信息", "ExpenseRelationService_0", "imc-rim-common"));
    }

    /**
     * 报销信息弹窗“保存并新增”：与 saveExpenseInfo 相同的保存，日志记为继续录入
     */
    public void updateEnterExpense(Map<String, Object> data, String serials) {
        save(data, serials, ResManager.loadKDString("录入报销信息", "ExpenseRelationService_1", "imc-rim-common"));
    }

    private void save(Map<String, Object> data, String serials, String operate) {
        String expenseNum = str(data.get("expense_num"));
        String expenseId = str(data.get("expense_id"));
        // Both the number and the id are required, because the id keys the bill and its links
        // while the number is written onto every invoice.
        if (StringUtils.isEmpty(expenseNum) || StringUtils.isEmpty(expenseId)) {
            throw new MsgException(ResManager.loadKDString("报销单编号不能为空。", "ExpenseRelationService_2", "imc-rim-common"));
        }
        List<String> serialNos = CommonUtils.getMultiValues(serials);
        if (serialNos.isEmpty()) {
            throw new MsgException(ResManager.loadKDString("请先选择发票", "ExpenseRelationService_3", "imc-rim-common"));
        }
        QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,total_amount,expense_status,expense_num",
                new QFilter[]{serialFilter});
        // Fewer loaded rows than requested serials means some do not exist; each loaded serial is
        // removed from a copy of the request, so asking for A,B,C when only A and C exist reports
        // B.
        if (invoices.length < serialNos.size()) {
            List<String> missing = new ArrayList<>(serialNos);
            for (DynamicObject invoice : invoices) {
                missing.remove(invoice.getString("serial_no"));
            }
            throw new MsgException(String.format(ResManager.loadKDString("发票不存在：%s", "ExpenseRelationService_4", "imc-rim-common"),
                    String.join(",", missing)));
        }
        String oldExpenseId = str(data.get("old_expense_id"));
        // The conflict check looks for links of these invoices held by any bill other than the
        // target id and, when editing, the old id; links to those two bills are about to be
        // replaced, so they are not conflicts.
        QFilter others = serialFilter.copy().and("expense_id", "!=", expenseId);
        if (StringUtils.isNotEmpty(oldExpenseId)) {
            others.and("expense_id", "!=", oldExpenseId);
        }
        // Only the first conflicting link is reported, and nothing has been deleted or saved yet
        // when the method throws.
        DynamicObject used = QueryServiceHelper.queryOne("rim_expense_relation", "serial_no,expense_num", new QFilter[]{others});
        if (used != null) {
            throw new MsgException(String.format(ResManager.loadKDString("发票%1$s已被报销单%2$s使用", "ExpenseRelationService_5",
                    "imc-rim-common"), used.getString("serial_no"), used.getString("expense_num")));
        }

        // 报销单号改了：这些发票从原报销单移走，原报销单没有发票时删除
        if (StringUtils.isNotEmpty(oldExpenseId) && !oldExpenseId.equals(expenseId)) {
            DeleteServiceHelper.delete("rim_expense_relation",
                    new QFilter[]{new QFilter("expense_id", "=", oldExpenseId), serialFilter.copy()});
            // The old bill is removed only once no link points at it, so it survives while other
            // invoices still belong to it.
            if (!QueryServiceHelper.exists("rim_expense_relation", new QFilter[]{new QFilter("expense_id", "=", oldExpenseId)})) {
                DeleteServiceHelper.delete("rim_expense", new QFilter[]{new QFilter("expense_id", "=", oldExpenseId)});
            }
        }
        // Existing links of these invoices to the target bill are deleted before new ones are
        // built, so saving the same bill twice does not duplicate links.
        DeleteServiceHelper.delete("rim_expense_relation", new QFilter[]{new QFilter("expense_id", "=", expenseId), serialFilter.copy()});

        // The capacity is one bill plus a link and an invoice for each invoice, which are the
        // objects added below.
        List<DynamicObject> saves = new ArrayList<>(invoices.length * 2 + 1);
        saves.add(bill(data, expenseId, expenseNum));
        for (DynamicObject invoice : invoices) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
            relation.set("expense_id", expenseId);
            relation.set("expense_num", expenseNum);
            relation.set("serial_no", invoice.getString("serial_no"));
            relation.set("expense_amount", invoice.getBigDecimal("total_amount"));
            relation.set("resource", RESOURCE);
            saves.add(relation);
            // Each invoice carries the reimbursed status and the bill number itself, so the
            // invoice list can show them without reading the links.
            invoice.set("expense_status", ExpenseStatusEnum.REIMBURSED.getCode());
            invoice.set("expense_num", expenseNum);
            saves.add(invoice);
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        InvoiceLog.insertExpenseLog(operate, expenseId, expenseNum, String.join(",", serialNos));
    }

    /**
     * Returns the bill with this id, or a new one. Expense id, source and org are set only when
     * the bill is new; number, creator, remark, time and status are overwritten on every save.
     */
    private static DynamicObject bill(Map<String, Object> data, String expenseId, String expenseNum) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("rim_expense", new QFilter[]{new QFilter("expense_id", "=", expenseId)});
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject("rim_expense");
            bill.set("expense_id", expenseId);
            bill.set("resource", RESOURCE);
            bill.set("orgid", RequestContext.get().getOrgId());
        }
        bill.set("expense_num", expenseNum);
        String creator = str(data.get("creator_name"));
        // An empty creator name falls back to the current user's name.
        bill.set("creator_name", StringUtils.isEmpty(creator) ? RequestContext.get().getUserName() : creator);
        bill.set("remark", str(data.get("remark")));
        Object time = data.get("create_time");
        // Only a Date value is taken as the bill time; any other type, or none, uses the current
        // time.
        bill.set("expense_time", time instanceof Date ? time : new Date());
        bill.set("status", ExpenseStatusEnum.REIMBURSED.getCode());
        return bill;
    }

    /**
     * Null stays null, so the isEmpty checks above treat a missing key and an empty value alike.
     */
    private static String str(Object value) {
        return value == null ? null : value.toString();
    }
}
