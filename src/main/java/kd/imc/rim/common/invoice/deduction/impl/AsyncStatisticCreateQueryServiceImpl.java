/*
 * Handles the result of a statistic-create task: nothing is written to invoices, and the task is
 * only reported as handled with its payload kept.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;

/**
 * 生成统计表任务结果：统计表留在平台，本地只把该任务的日志记为完成并存下统计结果
 */
public class AsyncStatisticCreateQueryServiceImpl extends AsyncDeductQueryService {

    @Override
    protected String getTaskType() {
        return "statisticCreate";
    }

    @Override
    protected void handle(String taxNo, Long orgId, JSONObject data) {
        // taskNo is read from the payload and the whole payload is stored as the task result.
        SelectAccountService.finishTask(taxNo, data.getString("taskNo"), SelectAccountService.HANDLE_SUCCESS, null, data.toJSONString());
    }
}
