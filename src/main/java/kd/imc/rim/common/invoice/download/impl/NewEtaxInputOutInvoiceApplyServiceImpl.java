/*
 * Sends a full-download application for the period and direction of one download log row. apply
 * copies the log's tax number, direction, and invoice start and end dates into a JSON request, and
 * hands it to NewEtaxDeductService for the log's org through applyDownBatch, returning that call's
 * answer unchanged.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceTask;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 电子税局新平台的全量下载申请
 */
public class NewEtaxInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {

    @Override
    protected JSONObject apply(DynamicObject downLog) {
        JSONObject param = new JSONObject();
        param.put("taxNo", downLog.getString("tax_no"));
        param.put("downType", InvoiceDownServiceTask.getDownType(downLog.getString("inout")));
        param.put("startDate", format(downLog.getDate("invoice_startdate")));
        param.put("endDate", format(downLog.getDate("invoice_enddate")));
        param.put("reapply", "1");
        return new NewEtaxDeductService(DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"))).applyDownBatch(param);
    }

    /**
     * Writes the date as yyyy-MM-dd text; a log row without a start or end date sends that key as
     * null instead of failing.
     */
    private static String format(Date date) {
        return date == null ? null : DateUtils.format(date, "yyyy-MM-dd");
    }
}
