/*
 * Handles the audit, audit-and-receive and unaudit operations on expense bills. Before the
 * transaction, every bill in the batch gets the invoice count and amount total from the
 * cached-invoice option, using the option key defined by ExpenseSaveSubmitOpPlugin. At the end of
 * the transaction, each bill's invoice and attachment relation is saved through ExpenseService.
 * After the transaction, and only for audit_receive, the serial numbers linked to the bills are
 * looked up in rim_expense_relation and those invoices are signed. Relation-save failures are
 * rethrown as KDBizException, while signing failures are only logged.
 */
package kd.imc.rim.opplugin.expense;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseSaveHelper;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 报销单审核插件
 */
public class ExpenseAuditOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ExpenseAuditOpPlugin.class);

    /**
     * Operation keys this plugin reacts to; any other operation key passes through every handler
     * untouched.
     */
    private static final String OP_KEY_AUDIT = "audit";
    private static final String OP_KEY_AUDIT_RECEIVE = "audit_receive";
    private static final String OP_KEY_UNAUDIT = "unaudit";

    /**
     * Adds the fields that the later handlers read or write, so the bills passed to them carry
     * these properties.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("expense_type");
        fieldKeys.add("reimburser");
        fieldKeys.add("creator");
        fieldKeys.add("invoice_num");
        fieldKeys.add("invoice_total_amount");
        fieldKeys.add("modifytime");
        fieldKeys.add("attach_entity");
        fieldKeys.add("attach_id");
    }

    /**
     * The count and total are computed once from the shared option, so every bill in a batch
     * receives the same values. invoice_num is the number of top-level keys in the cached JSON;
     * for example, a cached object with three invoice keys gives 3, and a null parse result gives
     * 0.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        if (!isTargetOp(e.getOperationKey())) {
            return;
        }
        // The option is read with an empty default when it is absent; a null result from parsing
        // is handled by the check on the next lines.
        JSONObject invoiceObject = ExpenseSaveHelper.parseCachedInvoice(getOption()
                .getVariableValue(ExpenseSaveSubmitOpPlugin.OPTION_CACHED_INVOICE, ""));
        BigDecimal totalAmount = ExpenseSaveHelper.sumInvoiceAmount(invoiceObject);
        int invoiceNum = invoiceObject == null ? 0 : invoiceObject.size();
        for (DynamicObject bill : e.getDataEntities()) {
            bill.set("invoice_num", invoiceNum);
            bill.set("invoice_total_amount", totalAmount);
            bill.set("modifytime", new Date());
            bill.set("use_type", 1);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String opKey = e.getOperationKey();
        if (!isTargetOp(opKey)) {
            return;
        }
        JSONObject invoiceObject = ExpenseSaveHelper.parseCachedInvoice(getOption()
                .getVariableValue(ExpenseSaveSubmitOpPlugin.OPTION_CACHED_INVOICE, ""));
        // Unaudit writes relation status "30", the same status the save and submit plugin writes.
        // Audit and audit_receive write "60".
        String status = OP_KEY_UNAUDIT.equals(opKey)
                ? "30"
                : "60";

        for (DynamicObject bill : e.getDataEntities()) {
            saveExpenseRelation(bill, invoiceObject, status);
        }
    }

    /**
     * Runs after the transaction and only for audit_receive. It turns the bills' primary keys into
     * the string ids that the relation table is filtered on.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String opKey = e.getOperationKey();
        // 仅审核并签收操作触发签收
        if (!OP_KEY_AUDIT_RECEIVE.equals(opKey)) {
            return;
        }
        List<String> expenseIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject bill : e.getDataEntities()) {
            expenseIds.add(String.valueOf(bill.getPkValue()));
        }
        // An empty batch has nothing to sign, so the query is skipped.
        if (expenseIds.isEmpty()) {
            return;
        }
        signInvoices(expenseIds);
    }

    /**
     * A bill with no cached invoices and no existing attachment ids is skipped, so nothing is
     * saved for it. A null DTO from buildExpenseDTO is logged and skipped without failing the
     * operation. Save errors are rethrown as KDBizException, taking the message from getErrorMsg
     * for MsgException and from getMessage otherwise.
     */
    private void saveExpenseRelation(DynamicObject bill, JSONObject invoiceObject, String status) {
        String expenseId = String.valueOf(bill.getPkValue());
        Set<Long> attachIds = ExpenseSaveHelper.collectExistedAttachIds(bill);
        if ((invoiceObject == null || invoiceObject.isEmpty()) && attachIds.isEmpty()) {
            return;
        }
        ExpenseDTO dto = ExpenseSaveHelper.buildExpenseDTO(bill, invoiceObject, attachIds, status);
        if (dto == null) {
            logger.error("报销单审核保存失败,关键字段为空,expenseId:{}", expenseId);
            return;
        }
        logger.info("审核报销单请求参数:{}", SerializationUtils.toJsonString(dto));
        try {
            new ExpenseService().save(dto);
        } catch (MsgException ex) {
            logger.error("报销单审核保存失败,expenseId:{},错误:{}", expenseId, ex.getErrorMsg(), ex);
            throw new KDBizException(ex.getErrorMsg());
        } catch (Exception ex) {
            logger.error("报销单审核保存失败,expenseId:{},错误:{}", expenseId, ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Reads serial_no from rim_expense_relation for all the given expense ids, keeps the distinct
     * non-empty values, and passes them to signInvoice with the flag "1". Any exception here is
     * caught and logged, so a signing failure does not propagate out of the operation.
     */
    private void signInvoices(List<String> expenseIds) {
        try {
            QFilter filter = new QFilter("expense_id", "in", expenseIds);
            DynamicObjectCollection rows = QueryServiceHelper.query("rim_expense_relation",
                    "serial_no", filter.toArray());
            if (rows == null || rows.isEmpty()) {
                return;
            }
            // The set drops duplicate serial numbers when several relation rows carry the same
            // invoice, so each invoice is signed once.
            Set<String> serialSet = new HashSet<>(rows.size());
            for (DynamicObject row : rows) {
                String serialNo = row.getString("serial_no");
                if (serialNo != null && !serialNo.isEmpty()) {
                    serialSet.add(serialNo);
                }
            }
            if (serialSet.isEmpty()) {
                return;
            }
            new InvoiceCollectService()
                    .signInvoice(new ArrayList<>(serialSet), "1");
        } catch (Exception ex) {
            logger.error("报销单审核签收失败,expenseIds:{},错误:{}", expenseIds, ex.getMessage(), ex);
        }
    }

    private boolean isTargetOp(String opKey) {
        return OP_KEY_AUDIT.equals(opKey)
                || OP_KEY_AUDIT_RECEIVE.equals(opKey)
                || OP_KEY_UNAUDIT.equals(opKey);
    }
}
