/*
 * Handles finished select tasks by splitting the platform's per-invoice results into successes and
 * failures. Successes are synced into local invoice states, and failures are mapped back to local
 * serial numbers. Both feed finishTask, so each account row gets its own status and description,
 * and the caller gets the two lists.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;

/**
 * 勾选任务结果：成功的发票按平台状态更新本地勾选标识，勾选日志和台账记成功或失败
 */
public class AsyncSelectQueryServiceImpl extends AsyncDeductQueryService {

    @Override
    protected String getTaskType() {
        return "select";
    }

    @Override
    protected void handle(String taxNo, Long orgId, JSONObject data) {
        applySelectResult(taxNo, data);
    }

    /**
     * 平台勾选任务的逐张结果（invoices [{invoiceCode, invoiceNo, selectResult "1" 成功, description, 勾选状态字段}]）
     * 落到本地，返回 {success:[流水号], fail:[{serial_no, description}]}
     */
    public static JSONObject applySelectResult(String taxNo, JSONObject task) {
        JSONArray invoices = task.getJSONArray("invoices");
        JSONArray succeeded = new JSONArray();
        Map<String, String> failed = new HashMap<>(8);
        // A missing invoices array is treated as empty, giving no successes or failures.
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if ("1".equals(invoice.getString("selectResult"))) {
                succeeded.add(invoice);
            } else {
                // Failures are keyed by invoice code and number because the platform result
                // carries no serial number. The keys are resolved to serial numbers below.
                failed.put(DeductInvoiceOperateService.key(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")),
                        invoice.getString("description"));
            }
        }
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        Map<String, String[]> results = new HashMap<>(8);
        // Only invoices for which syncInvoiceStates returns a serial number count as successes. A
        // succeeded invoice with no local match gets no result and falls back to the task default.
        for (String serialNo : DeductInvoiceOperateService.syncInvoiceStates(taxNo, succeeded).values()) {
            success.add(serialNo);
            results.put(serialNo, new String[]{SelectAccountService.HANDLE_SUCCESS, ""});
        }
        if (!failed.isEmpty()) {
            // Failure keys that resolve to no serial number are dropped from both fail and
            // results.
            DeductInvoiceOperateService.serialNos(taxNo, failed.keySet()).forEach((key, serialNo) -> {
                JSONObject row = new JSONObject();
                row.put("serial_no", serialNo);
                row.put("description", failed.get(key));
                fail.add(row);
                results.put(serialNo, new String[]{SelectAccountService.HANDLE_FAIL, failed.get(key)});
            });
        }
        // The default status applies to rows without a result. It is success only when nothing
        // failed, so any failure also marks unmatched rows, and therefore their logs, as failed.
        SelectAccountService.finishTask(taxNo, task.getString("taskNo"),
                failed.isEmpty() ? SelectAccountService.HANDLE_SUCCESS : SelectAccountService.HANDLE_FAIL, results, task.toJSONString());
        JSONObject answer = new JSONObject();
        answer.put("success", success);
        answer.put("fail", fail);
        return answer;
    }
}
