/*
 * Handles four log-list buttons that need a tax bureau login. It loads the chosen log rows, groups
 * them by tax number, and leaves the groups and the button title in the page cache. It then runs
 * the login service the factory returns for the button key, with this plugin. The login page's
 * close callback is routed back to a service built the same way, and title() also decides which
 * action ids are handled.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;

/**
 * 下载日志（rim_down_log）和勾选日志（rim_select_log）列表的税局登录按钮：所选日志按税号放入页面缓存
 * deduct_tax_no（{税号: {data: [日志]}}），按钮标题放入 deduct_title，再交给 InvoiceOperateFactory 给出的
 * 登录服务；登录页关闭的回调（回调标识即按钮 key）也交给它。
 */
public class DeductLogListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // title() doubles as the filter: it returns null for every key but the four login buttons,
        // which leaves other items to the base list behaviour.
        String title = title(key);
        if (title == null) {
            return;
        }
        ListSelectedRowCollection selected = ((IListView) getView()).getSelectedRows();
        // With no rows selected, a tip is shown and the method stops before anything is cached.
        if (selected == null || selected.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择日志。", "DeductLogListPlugin_4", "imc-rim-formplugin"));
            return;
        }
        // 重新勾选和获取结果是勾选日志的按钮，另两个是下载日志的
        boolean selectLog = "select_reapply_login".equals(key) || "deduct_login_get_async_result".equals(key);
        // Ordered JSONObject, so tax numbers keep the order in which the query returned them.
        JSONObject taxNos = new JSONObject(true);
        // Select logs also carry task_no into each row map. The filter takes the selected primary
        // keys, so only rows that still exist are grouped.
        for (DynamicObject log : QueryServiceHelper.query(selectLog ? "rim_select_log" : "rim_down_log",
                selectLog ? "id,tax_no,batch_no,task_no" : "id,tax_no,batch_no",
                new QFilter[]{new QFilter("id", "in", selected.getPrimaryKeyValues())})) {
            // A null tax number is grouped under the empty string. Example: rows A (tax T1), B
            // (none) and C (T1) give {"T1":{"data":[A,C]},"":{"data":[B]}}.
            String taxNo = log.getString("tax_no") == null ? "" : log.getString("tax_no");
            JSONObject group = (JSONObject) taxNos.computeIfAbsent(taxNo, k -> new JSONObject());
            ((JSONArray) group.computeIfAbsent("data", k -> new JSONArray())).add(DynamicObjectUtil.dynamicObject2Map(log));
        }
        // Both entries are written before operate() so the service built next can read them from
        // this page's cache; each click overwrites the previous values.
        getPageCache().put(DeductionLoginOperateService.CACHE_TAX_NO, taxNos.toJSONString());
        getPageCache().put(DeductionLoginOperateService.CACHE_TITLE, title);
        // The service is chosen by button key and current org, and this plugin is passed so it
        // works on this list's view.
        InvoiceOperateFactory.newInstance(key, RequestContext.get().getOrgId(), this).operate();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The login page's action id is the button key, so only those four keys are handed on.
        if (title(evt.getActionId()) != null) {
            InvoiceOperateFactory.newInstance(evt.getActionId(), RequestContext.get().getOrgId(), this).closedCallBack(evt);
        }
    }

    private static String title(String key) {
        // String.valueOf turns a null key into "null", which falls to default instead of throwing
        // in the switch.
        switch (String.valueOf(key)) {
            case "down_reapply_login":
                return ResManager.loadKDString("重新申请", "DeductLogListPlugin_0", "imc-rim-formplugin");
            case "deduct_login_down_invoice":
                return ResManager.loadKDString("下载发票", "DeductLogListPlugin_1", "imc-rim-formplugin");
            case "select_reapply_login":
                return ResManager.loadKDString("重新勾选", "DeductLogListPlugin_2", "imc-rim-formplugin");
            case "deduct_login_get_async_result":
                return ResManager.loadKDString("获取结果", "DeductLogListPlugin_3", "imc-rim-formplugin");
            default:
                return null;
        }
    }
}
