/*
 * Handles the expense management list's toolbar so that a barcode scan can open the scanned
 * expense bill. A click on scan_gun opens the modal scan form, and the form's close comes back to
 * closedCallBack under action id rim_san_gun. When that form returns a map, its expenseNo is
 * looked up by bill number and the matching bill opens in a new main tab. A close with no returned
 * data shows nothing, and the other outcomes show a "bill does not exist" tip.
 */
package kd.imc.rim.formplugin.expense;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.license.LicenseListPlugin;

public class ExpenseManageListPlugin extends LicenseListPlugin {

    private static Log logger = LogFactory.getLog(ExpenseManageListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners("scan_expense_detail");
    }

    /**
     * 菜单栏自定义按钮点击事件
     *
     * @param evt 点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        //扫码录报销
        if ("scan_gun".equals(key)) {
            // The scan form gets a single custom parameter, resource=expense_manage, and the
            // action id on the close callback is what lets closedCallBack tell this dialog apart
            // from any other.
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("rim_san_gun");
            Map<String, Object> customParam = new HashMap<>(1);
            customParam.put("resource", "expense_manage");
            param.setCustomParams(customParam);
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_san_gun");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if (afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        String expenseNo = "";
        if (returnData != null && "rim_san_gun".equals(actionId)) {
            // 扫码成功：跳转报销单详情
            Map<String, Object> data = (Map<String, Object>) returnData;
            expenseNo = (String) data.get("expenseNo");
            logger.info("报销单管理列表-报销单编号:" + expenseNo);
            BillShowParameter param = new BillShowParameter();
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("rim_expense_manage");
            // Only the primary key is fetched; queryOne gives null when no rim_expense_manage row
            // has this billno.
            QFilter expenseNoFilter = new QFilter("billno", "=", expenseNo);
            DynamicObject expenseObj = QueryServiceHelper.queryOne("rim_expense_manage", "id", expenseNoFilter.toArray());
            if (expenseObj != null) {
                // The found id becomes the bill's primary key so the form opens that record, and
                // the return skips the tip below.
                param.setPkId(expenseObj.get("id"));
                this.getView().showForm(param);
                return;
            }
        } else if (returnData == null && "rim_san_gun".equals(actionId)) {
            // 手动关闭弹窗，不提示
            return;
        }
        // This is reached when a scanned number has no matching bill, with that number filled into
        // the %1$s placeholder of the message.
        this.getView().showTipNotification(String.format(ResManager.loadKDString("单据“%1$s”不存在。", "ExpenseManageListPlugin_4", "imc-rim-formplugin"), expenseNo));
    }
}
