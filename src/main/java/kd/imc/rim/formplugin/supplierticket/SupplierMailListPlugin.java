/*
 * Lets users delete, enable or disable supplier mailbox configs from the list, and keeps an
 * external mail service in step with each change. A delete click is refused while any selected
 * config is still enabled. For the delete, enable and disable operations, syncEnableFlag reads the
 * selected rows again and sends their addresses to MailApiService. If the service reports failure,
 * the operation is cancelled and the user sees the service's description. Enable and disable
 * clicks then clear the selection and reload the list, and bill forms opened from the list receive
 * the is_oversea flag.
 */
package kd.imc.rim.formplugin.supplierticket;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.supplierticket.MailApiService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 供应商邮箱配置-List插件
 *
 */
public class SupplierMailListPlugin extends AbstractListPlugin {
    private static Log LOGGER = LogFactory.getLog(SupplierMailListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Listens on both the main toolbar and the list's own toolbar, so the tbldel, tblenable
        // and tbldisable keys reach beforeItemClick and itemClick.
        addItemClickListeners("tbmain", "_toolbar_");
        super.registerListener(e);
    }

    /**
     * 单据列表的工具栏和菜单栏点击事件触发
     *
     * @param evt the event object
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The selected rows are queried for every toolbar key, although only tbldel uses the
        // result; with no selection the query returns nothing.
        QFilter idFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rim_supplier_mail", "id, mail_address, enable", idFilter.toArray(), null);
        // Only tbldel is checked: if any selected record is enabled, the whole click is cancelled,
        // even when other selected records are already disabled.
        switch (key) {
            // 删除邮箱配置
            case "tbldel":
                //如果已启用，则不允许删除，提示先禁用
                if (CollectionUtils.isNotEmpty(dynamicObjects) && dynamicObjects.stream().anyMatch(dynamicObject -> dynamicObject.getBoolean("enable"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有禁用状态的邮箱配置才允许删除，请先禁用配置", "SupplierMailListPlugin_0", "imc-rim-formplugin"), 2000);
                    evt.setCancel(true);
                }
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key decides which sync call runs, and each branch cancels the operation
        // when the service result is not a success.
        FormOperate opreate = (FormOperate) args.getSource();
        switch (opreate.getOperateKey()) {
            case "delete":
                // delete=删除
                JSONObject result = syncEnableFlag(1, 1);
                if (!ResultContant.isSuccess(result)) {
                    LOGGER.info("删除aws配置异常", result.getString("description"));
                    args.setCancel(true);
                    this.getView().showTipNotification(result.getString("description"));
                }
                break;
            case "enable":
                // enable=启用
                // 单据列表选择要启用的邮箱数据(可多选)，调用接口
                JSONObject enableResult = syncEnableFlag(1, 0);
                if (!ResultContant.isSuccess(enableResult)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(enableResult.getString("description"));
                }
                break;
            case "disable":
                // disable=禁用
                // 单据列表选择要禁用的邮箱数据(可多选)，调用接口
                JSONObject disableResult = syncEnableFlag(0, 0);
                if (!ResultContant.isSuccess(disableResult)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(disableResult.getString("description"));
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            // After an enable or disable click, the list drops its selection and reloads so the
            // new enable flags show.
            case "tblenable": {
                //启用
                refresh();
                break;
            }
            case "tbldisable": {
                refresh();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Forwards is_oversea to each bill form opened from this list, but only when it is the string
     * "1"; SupplierMailPlugin uses it to show region_type.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        Object isOversea = formShowParameter.getCustomParam("is_oversea");
        if ("1".equals(isOversea)) {
            parameter.setCustomParam("is_oversea", "1");
        }
    }

    private void refresh() {
        BillList billList = this.getControl("billlistap");
        // Skips the refresh quietly when the list control is not on the view.
        if (billList != null) {
            billList.clearSelection();
            billList.refresh();
        }
    }

    /**
     * 调用接口同步数据
     *
     * @param enable
     * @param deleteFlag
     */
    private JSONObject syncEnableFlag(Integer enable, Integer deleteFlag) {

        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        QFilter idFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rim_supplier_mail", "id, mail_address, createorg,enable", new QFilter[]{idFilter}, null);
        // Rows are filtered by their current state: with enable 1 a row is kept when its enable is
        // false, and with any other value when it is true. For example, selecting A (enabled) and
        // B (disabled) with enable 1 sends only B's address.
        List<DynamicObject> filterDynamicObjects = (List)dynamicObjects.stream().filter(dynamicObject -> 1 == enable?!dynamicObject.getBoolean("enable"):dynamicObject.getBoolean("enable")).collect(Collectors.toList());
        // When no row matches, the helper builds a result with errcode 0011 locally instead of
        // calling the service; its description tells the user there is nothing to process.
        if (CollectionUtils.isEmpty(filterDynamicObjects)) {
            JSONObject result = new JSONObject();
            result.put("errcode", "0011");
            result.put("description", ResManager.loadKDString("不存在需要处理的数据", "SupplierMailListPlugin_1", "imc-rim-formplugin"));
            return result;
        }
        JSONObject param = new JSONObject();
        // orgId comes only from the createorg of the first matching row, so every address in one
        // call is sent under that org.
        param.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(filterDynamicObjects.get(0).get("createorg")));
        List<String> mailAddressList = new ArrayList<>(16);
        for (DynamicObject dynamicObject : filterDynamicObjects) {
            mailAddressList.add(dynamicObject.getString("mail_address"));
        }
        param.put("mailAddressList", mailAddressList);
        param.put("enable", enable);
        // deleteFlag is added only when it is 1; otherwise the request has no deleteFlag key.
        if (deleteFlag != null && deleteFlag == 1) {
            param.put("deleteFlag", deleteFlag);
        }
        MailApiService mailApi = new MailApiService();
        return mailApi.syncEnableFlag(param);
    }
}
