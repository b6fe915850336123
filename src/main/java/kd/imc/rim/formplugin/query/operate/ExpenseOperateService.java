/*
 * Lets the user attach expense information to selected invoices that are still unused. operate
 * queries the selected invoices and checks permission for their distinct organizations. It rejects
 * the whole selection if any invoice has a non-empty expense status other than "1". Otherwise it
 * joins the distinct serial numbers, stores them in the page cache and passes them to the modal
 * "rim_add_expense" form. closedCallBack reads that cached string back and either only logs and
 * refreshes, or first saves the returned data through ExpenseRelationService.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 【维护报销信息】
 */
public class ExpenseOperateService extends InvoiceOperateService {
    private static Log LOGGER = LogFactory.getLog(ExpenseOperateService.class);

    public ExpenseOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(){
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        // CollectionUtils.isEmpty also treats a null collection as empty, so nothing is queried
        // without a selection.
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票"
                    , "ExpenseOperateService_7", "imc-rim-formplugin"), 2000);
            return;
        }
        LOGGER.info("维护报销信息，pkValue：{}，", selectCollection.getPrimaryKeyValues());

        // id and total_amount are fetched, but this method reads only org_id, expense_status and
        // serial_no.
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        // 查询发票 serial_no,expense_status,total_amount,org_id
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,expense_status,total_amount,org_id",
                new QFilter[]{filte});
        //权限判断
        long[] orgIds = invoiceCollection.stream().mapToLong(m -> m.getLong("org_id")).distinct().toArray();
        // 权限校验
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        // Org ids are made distinct first, so each organization is passed once; Right chooses
        // between opening the form and refusing, and Left is the refusal message.
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
        if (permissionPair.getRight()) {

            StringBuilder serialNos = new StringBuilder();//发票流水号
            // invoiceMap only serves as a set of serial numbers already added; its key and value
            // are the same string.
            Map<String, String> invoiceMap = new HashMap<>(invoiceCollection.size());
            for (DynamicObject object : invoiceCollection) {
                /**
                 ** 报销状态不为空且不是未用的发票，都将提示：“部分发票在用或者已用，请选择"未用"状态的发票进行。”，
                 不允许保存。
                 */
                String expense_status = object.getString("expense_status");
                // A null or empty status counts as unused, just like "1"; the first invoice with
                // any other status stops the whole operation before anything is cached or shown.
                if (!StringUtils.isEmpty(expense_status) && !"1".equals(expense_status)) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("部分发票在用或者已用，请选择“未用”状态的发票进行。"
                            , "ExpenseOperateService_8", "imc-rim-formplugin"), 2000);
                    return;
                }
                //发票流水号去重后拼接到一起
                String serial_no = object.getString("serial_no");
                // Duplicates are skipped while first-seen order is kept, and every entry ends with
                // a comma: serials A, B, A give "A,B,".
                if (!invoiceMap.containsKey(serial_no)) {
                    serialNos.append(serial_no).append(',');
                    invoiceMap.put(serial_no,serial_no);
                }
            }
            // The serial list goes into the page cache because closedCallBack runs later, after
            // the dialog closes, and needs the same list to save and count; the dialog gets an
            // identical copy as the "serials" parameter.
            plugin.getPageCache().put("add_expense_serials", serialNos.toString());
            //添加动态表单并显示                    创建参数传递的对象。
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("serials", serialNos.toString());
            showParameter.setCustomParams(customParams);//设置传递参数
            LOGGER.info("维护报销信息，customParam：{}，", customParams);
            showParameter.setFormId("rim_add_expense");       //要打开的页面标识
            showParameter.getOpenStyle().setShowType(ShowType.Modal);    //设置表单打开样式为模式对话框
            // The callback action id is type, the same value getItemName receives for the log
            // entries.
            CloseCallBack closeCallBack = new CloseCallBack(plugin,type);
            showParameter.setCloseCallBack(closeCallBack);
            //打开维护报销信息页面
            plugin.getView().showForm(showParameter);
        } else {
            /**
             * 用户机构无权限 给予提示
             */
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
            /**
             * 保存权限标记操作
             */
            saveOperateLog(getItemName(type), permissionPair.getLeft(), null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // Only a non-null Map return is acted on; the action id is not consulted.
        Map<String, Object> data = (Map<String, Object>)closedCallBackEvent.getReturnData();
        if (data != null) {
            // When the returned map holds "1" under updateBillList, this branch skips
            // saveExpenseInfo and only logs and refreshes.
            if ("1".equals(data.get("updateBillList"))) {
                String serials = plugin.getPageCache().get("add_expense_serials");
                // The logged count is the number of values CommonUtils.getMultiValues returns for
                // the cached serial string, not the number of selected rows.
                saveOperateLog(getItemName(type),
                        String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin"),
                                CommonUtils.getMultiValues(serials).size()),
                        null);
                BillList billlist = (BillList)this.plugin.getControl("billlistap");
                // Clearing the selection before the refresh stops the old rows from staying
                // selected for the next action.
                billlist.clearSelection();
                billlist.refresh();
                return ;
            }
            String serials = plugin.getPageCache().get("add_expense_serials");
            try {
                ExpenseRelationService expenseRelationService = new ExpenseRelationService();
                // Saves the returned form data against the cached serial numbers; a MsgException
                // ends here with an error tip and a log entry holding its message, and the list is
                // not refreshed.
                expenseRelationService.saveExpenseInfo(data, serials);
            } catch (MsgException e) {
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败:%1$s", "ExpenseOperateService_6", "imc-rim-formplugin"
                        ), e.getMessage()));
                saveOperateLog(getItemName(type), e.getMessage(), null);
                return;
            }
            saveOperateLog(getItemName(type),
                    String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin"),
                            CommonUtils.getMultiValues(serials).size()),
                    null);
            BillList billlist = (BillList)this.plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }
}
