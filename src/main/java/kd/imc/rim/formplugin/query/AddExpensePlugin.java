/*
 * Lets the user attach an expense-claim number, creator, remark and time to the invoices the
 * caller passed in as "serials". When the caller passes an expenseId, afterCreateNewData loads
 * that row from rim_expense into the form and caches its number in the page cache. click then
 * reuses the existing id only if the number was left unchanged, and otherwise generates a new one.
 * btnok hands the assembled map to the parent and closes, while btnok_add saves it through
 * ExpenseRelationService, logs the count and resets the form for another entry. After such a save,
 * btncancel tells the parent to reload its list.
 */
package kd.imc.rim.formplugin.query;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.helper.ILogHelper;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.lang3.StringUtils;

/**
 * table: rim_add_expense
 *
 */
public class AddExpensePlugin extends AbstractFormPlugin {

    private static Log LOGGER = LogFactory.getLog(AddExpensePlugin.class);

    // 上一次添加的关联报销单号缓存
    private static final String EXPENSE_NUM_CACHE = "expense_num";

    /**
     * Page-cache key set to "1" only after a successful direct save by btnok_add; btncancel reads
     * it to decide whether the parent must refresh.
     */
    private static final String UPDATE_FLAG = "update_flag";

    @Override
    public void registerListener(EventObject e) {
        // Each key registered here is matched by its string in click, so these must equal the
        // button keys on the form.
        this.addClickListeners("btnok", "btncancel", "btnok_add");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Without this parameter the form opens blank, no number is cached, and any save produces
        // a new id.
        String expenseId = (String) formShowParameter.getCustomParam("expenseId");
        if (StringUtils.isNotEmpty(expenseId)) {
            QFilter filter = new QFilter("expense_id", "=", expenseId);
            DynamicObject expenseInfo = QueryServiceHelper.queryOne("rim_expense",
                    "expense_id,expense_num,creator_name,expense_time,remark", filter.toArray());
            if (expenseInfo != null) {
                String expenseNum = expenseInfo.getString("expense_num");
                // The loaded number is cached separately because the model field is editable;
                // click compares the two to detect a changed number.
                this.getPageCache().put(EXPENSE_NUM_CACHE, expenseNum);
                this.getModel().setValue("expense_num", expenseNum);
                this.getModel().setValue("expense_id", expenseId);
                this.getModel().setValue("creator_name", expenseInfo.getString("creator_name"));
                this.getModel().setValue("remark", expenseInfo.getString("remark"));
                Date expenseTime = expenseInfo.getDate("expense_time");
                // The rim_expense column expense_time is shown in the form field create_time and
                // goes back to the caller under that name.
                this.getModel().setValue("create_time", expenseTime);
            } else {
                // An id with no matching row only shows a tip; the form stays open empty and a
                // later save generates a new id.
                this.getView().showTipNotification(ResManager.loadKDString("报销单信息数据为空",
                        "AddExpensePlugin_1", "imc-rim-formplugin"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey()) || "btnok_add".equals(control.getKey())) {
            Map<String, Object> data = new HashMap<>(8);
            String expense_num = (String) this.getModel().getValue("expense_num");
            // Validation returns without closing, so the user can fill in the number and press
            // again.
            if (StringUtils.isEmpty(expense_num)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("报销单编号不能为空。", "AddExpensePlugin_0", "imc-rim-formplugin"));
                return;
            }

            // 判断是否存在 如果存在用以前的，如果不存在 再生成新的
            String oldExpenseId = (String) this.getModel().getValue("expense_id");
            // Null when the form was opened without an existing record.
            String oldExpenseNum = this.getPageCache().get(EXPENSE_NUM_CACHE);
            // 本次选中的发票信息
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String serials = (String) formShowParameter.getCustomParam("serials");
            String expenseId = "";

            // Example: opened with number A1 and id X cached; saving with A1 keeps X, while saving
            // with A2 makes a fresh id, though X is still sent as old_expense_id.
            if (StringUtils.isNotEmpty(oldExpenseNum) && StringUtils.isNotEmpty(oldExpenseId)
                    && (oldExpenseNum.equals(expense_num))) {
                // 用以前的
                expenseId = oldExpenseId;
            } else {
                // Fresh ids are "rim_invoice" followed by UUID.randomUUIDZero().
                expenseId = "rim_invoice" + UUID.randomUUIDZero();
            }
            data.put("creator_name", (String) this.getModel().getValue("creator_name"));
            data.put("serials", serials);
            data.put("expense_num", (String) this.getModel().getValue("expense_num"));
            data.put("remark", (String) this.getModel().getValue("remark"));
            data.put("create_time", this.getModel().getValue("create_time"));
            data.put("expense_id", expenseId);
            // 更新的时候，原来的报销单ID用于删除
            data.put("old_expense_id", oldExpenseId);
            // Both old values are sent even when they equal the new ones.
            data.put("old_expense_num", oldExpenseNum);

            data.put("form_id", "rim_add_expense");
            if ("btnok_add".equals(control.getKey())) {
                try {
                    ExpenseRelationService expenseRelationService = new ExpenseRelationService();
                    // Here the save happens in this form instead of the parent; serials are passed
                    // both in the map and as a separate argument.
                    expenseRelationService.updateEnterExpense(data, serials);
                } catch (MsgException e) {
                    // On failure nothing after the save runs: no log, no reset and no update flag.
                    this.getView().showErrorNotification(e.getErrorMsg());
                    return;
                }

                // The logged count is the size of the list CommonUtils.getMultiValues returns for
                // serials.
                AppLogInfo logInfo = ILogHelper.buildLogInfo(this, InvoiceOperateService.getItemName("add_expense"),
                        String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53",
                                "imc-rim-formplugin"), CommonUtils.getMultiValues(serials).size()),
                        "rim_invoice", RequestContext.get().getOrgId());
                ILogHelper.saveLog(logInfo);

                this.getPageCache().put(UPDATE_FLAG, "1");
                // Clearing expense_id makes the next save always generate a new id, because reuse
                // needs a non-empty id; the invoice serials stay the same for the next entry.
                this.getModel().setValue("expense_id", null);
                this.getModel().setValue("expense_num", null);
                this.getModel().setValue("creator_name", null);
                this.getModel().setValue("creator_name", null);
                this.getModel().setValue("create_time", new Date());
                this.getModel().setValue("remark", null);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("操作成功", "AddExpensePlugin_2", "imc-rim-formplugin"));
                this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("添加报销信息", "AddExpensePlugin_3",
                        "imc-rim-formplugin")));
                this.getView().updateView();
            } else {
                // btnok persists nothing itself; the parent receives the map and closes this
                // form's work.
                this.getView().returnDataToParent(data);
                this.getView().close();
            }
        } else if ("btncancel".equals(control.getKey())) {
            // Without an earlier direct save, cancel closes without returning anything.
            if ("1".equals(this.getPageCache().get(UPDATE_FLAG))) {
                Map<String, Object> data = new HashMap<>(8);
                data.put("updateBillList", "1");
                this.getView().returnDataToParent(data);
            }
            this.getView().close();
        }
    }

}
