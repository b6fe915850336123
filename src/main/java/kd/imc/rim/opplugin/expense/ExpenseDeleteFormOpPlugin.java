/*
 * On the delete operation, each bill's expense records are removed through
 * ExpenseService.deleteExpense, called with the flag true. When that call returns invoice serial
 * numbers, they are passed to updateInvoiceMain with null as the second argument. A failure for
 * any bill is logged and rethrown as KDBizException, which stops the loop before the remaining
 * bills are processed.
 */
package kd.imc.rim.opplugin.expense;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;

/**
 * 报销单删除
 */
public class ExpenseDeleteFormOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ExpenseDeleteFormOpPlugin.class);

    private static final String OP_KEY_DELETE_FORM = "delete";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if (!OP_KEY_DELETE_FORM.equals(e.getOperationKey())) {
            return;
        }
        ExpenseService expenseService = new ExpenseService();
        for (DynamicObject bill : e.getDataEntities()) {
            String expenseId = String.valueOf(bill.getPkValue());
            ExpenseDTO param = new ExpenseDTO();
            param.setExpenseId(expenseId);
            try {
                List<String> deleteSerialList = expenseService.deleteExpense(param, true);
                // updateInvoiceMain is called only when the deletion returned at least one serial
                // number; a null or empty result skips it.
                if (!CollectionUtils.isEmpty(deleteSerialList)) {
                    expenseService.updateInvoiceMain(deleteSerialList, null);
                }
            } catch (Exception ex) {
                logger.error("报销单删除失败,expenseId:{},错误:{}", expenseId, ex.getMessage(), ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }
}
