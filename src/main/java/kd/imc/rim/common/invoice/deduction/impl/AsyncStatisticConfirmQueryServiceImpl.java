/*
 * Handles the result of a statistic-confirm task for one taxpayer and one tax period. It finds
 * that buyer's invoices for the period whose authenticate_flag is "1" and whose delete field is
 * "1", sets them to "2" with one shared timestamp, and saves them. It then reports the task as
 * handled through SelectAccountService.finishTask, passing the whole payload.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 统计确认任务结果：该所属期已勾选（1）的发票改为已确认（2），记认证时间
 */
public class AsyncStatisticConfirmQueryServiceImpl extends AsyncDeductQueryService {

    @Override
    protected String getTaskType() {
        return "statisticConfirm";
    }

    @Override
    protected void handle(String taxNo, Long orgId, JSONObject data) {
        // taxPeriod arrives as a yyyyMM string and is parsed with that same pattern, so the filter
        // compares against the start of that month.
        Date taxPeriod = DateUtils.stringToDate(data.getString("taxPeriod"), "yyyyMM");
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo).and("tax_period", "=", taxPeriod)
                .and("authenticate_flag", "=", "1").and("delete", "=", "1");
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,authenticate_flag,authenticate_time", filter.toArray());
        // One timestamp is taken before the loop so every confirmed invoice gets the same
        // authenticate_time.
        Date now = new Date();
        for (DynamicObject invoice : invoices) {
            invoice.set("authenticate_flag", "2");
            invoice.set("authenticate_time", now);
        }
        // The task is reported as a success after saving, even when no invoice matched and the
        // array is empty.
        SaveServiceHelper.save(invoices);
        SelectAccountService.finishTask(taxNo, data.getString("taskNo"), SelectAccountService.HANDLE_SUCCESS, null, data.toJSONString());
    }
}
