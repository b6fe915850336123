/*
 * Runs after a tax number's login and polls each cached asynchronous task separately, storing one
 * outcome per task with a count of 1. A login failure is stored once, counted against every cached
 * row. An empty or missing task list is stored as a single failure. For n cached tasks a
 * successful login therefore adds n results.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.message.service.fpdk.AbstractFpdkService;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 登录后获取异步结果：the cached rows of a tax number ({data:[{taskNo, queryType}]}) are
 * asynchronous tasks; once logged in each is polled with its query type (the selection query when
 * none is given).
 */
public class GetAsyncResultLoginOperateService extends DeductionLoginOperateService {

    public GetAsyncResultLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        if (StringUtils.isNotEmpty(failMsg)) {
            // dataSize(configObj) makes the failure count match the number of cached task rows.
            setOperationResult2Cache(failResult(taxNo, failMsg, dataSize(configObj)));
            return;
        }
        JSONArray data = configObj == null ? null : configObj.getJSONArray("data");
        if (data == null || data.isEmpty()) {
            // This failure is counted as one, whatever the reason the list is empty.
            setOperationResult2Cache(failResult(taxNo, ResManager.loadKDString("没有待获取结果的任务。", "GetAsyncResultLoginOperateService_0", "imc-rim-formplugin"), 1));
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            JSONObject task = data.getJSONObject(i);
            // Both camelCase and snake_case keys are accepted, so rows copied straight from
            // rim_select_log work too; {task_no:"T1"} gives taskNo "T1", and taskNo wins when both
            // are present.
            String taskNo = StringUtils.isEmpty(task.getString("taskNo")) ? task.getString("task_no") : task.getString("taskNo");
            String queryType = StringUtils.isEmpty(task.getString("queryType")) ? AbstractFpdkService.MSG_SELECT_QUERY : task.getString("queryType");
            JSONObject req = new JSONObject();
            req.put("taskNo", taskNo);
            // Only the task number goes into the request; the query type picks the service that
            // fpdkResult calls.
            setOperationResult2Cache(fpdkResult(taxNo, queryType, req, 1));
        }
    }
}
