/*
 * Handles finished download tasks. It syncs the platform's invoice states into local invoices,
 * records the number updated in the task data, and closes the task's processing logs as successful
 * with that data as their result.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;

/**
 * 发票勾选状态下载任务结果：平台上的勾选状态落到本地发票
 */
public class AsyncInvoiceDownQueryServiceImpl extends AsyncDeductQueryService {

    @Override
    protected String getTaskType() {
        return "down";
    }

    @Override
    protected void handle(String taxNo, Long orgId, JSONObject data) {
        data.put("updateNum", DeductInvoiceOperateService.syncInvoiceStates(taxNo, data.getJSONArray("invoices")).size());
        // results is null, so every account row of the task is set to success.
        SelectAccountService.finishTask(taxNo, data.getString("taskNo"), SelectAccountService.HANDLE_SUCCESS, null, data.toJSONString());
    }
}
