/*
 * Shows the current user's most recent selection-log tasks in a modal progress dialog. It queries
 * the user's rim_select_log rows, newest first and at most MAX_TASKS of them, and turns each row
 * into a map. It passes the maps to the dialog together with the number of rows whose
 * handle_status is "3". When the user has no rows, only a short tip is shown and no dialog opens.
 * Closing the dialog refreshes the billlistap list so it shows the current state of the rows.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 查看进度窗口：当前用户最近提交的税局勾选类任务（勾选日志）及其处理状态；窗口关闭后刷新列表，显示已处理完的结果
 */
public class RimProgressOperateService extends InvoiceOperateService {

    public static final String PROGRESS_FORM = "rim_progress_window";
    /**
     * Row limit of the log query: only the 20 newest logs are shown, and older ones never reach
     * the dialog.
     */
    private static final int MAX_TASKS = 20;

    public RimProgressOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // The filter on creater plus the "create_time desc" order means the limit keeps the newest
        // rows, not arbitrary ones.
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_select_log",
                "batch_no,task_no,tax_no,select_type,operate_type,handle_status,create_time,modifytime",
                new QFilter[]{new QFilter("creater", "=", RequestContext.get().getCurrUserId())}, "create_time desc", MAX_TASKS);
        if (logs.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("暂无提交的任务。", "RimProgressOperateService_0",
                    "imc-rim-formplugin"), 2000);
            return;
        }
        List<Map<String, Object>> tasks = new ArrayList<>(logs.size());
        int processing = 0;
        for (DynamicObject log : logs) {
            // Each row becomes a map keyed by the queried field names, so the dialog receives
            // plain values instead of entity objects.
            tasks.add(DynamicObjectUtil.dynamicObject2Map(log));
            // Only an exact "3" is counted; a null or any other status adds nothing to
            // processingCount.
            if ("3".equals(log.getString("handle_status"))) {
                processing++;
            }
        }
        Map<String, Object> customParams = new HashMap<>(4);
        // The dialog reads its data from these two keys, so renaming either key here breaks the
        // dialog side.
        customParams.put("progressList", tasks);
        customParams.put("processingCount", processing);
        ViewUtil.openDialog(plugin, getItemNameOfProgress(), customParams, PROGRESS_FORM, type);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The list is refreshed on every close, whatever the action id or the return data.
        BillList billList = plugin.getControl("billlistap");
        billList.refresh();
    }

    private static String getItemNameOfProgress() {
        return ResManager.loadKDString("任务进度", "RimProgressOperateService_1", "imc-rim-formplugin");
    }
}
