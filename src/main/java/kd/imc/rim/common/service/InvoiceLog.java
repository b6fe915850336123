/*
 * Static helpers that build log records and save them at once. insert writes one invoice log row
 * per serial number in a single save call, and insertExpenseLog writes one bill log row; both
 * stamp the current request user and the current time.
 */
package kd.imc.rim.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Operation logs: per invoice in rim_invoice_log (serial_no, log_type, resource, creater, create_time) and per bill
 * in rim_expense_log.
 */
public class InvoiceLog {

    private InvoiceLog() {
    }

    /**
     * One rim_invoice_log row per serial number with the given log type and source.
     */
    public static void insert(String logType, List<String> serialNos, String resource) {
        // Null or empty lists return before any record is built, so no empty save is issued.
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        // Time and user are taken once, so every row of one call shares the same create_time and
        // creater.
        Date now = new Date();
        long user = RequestContext.get().getCurrUserId();
        List<DynamicObject> logs = new ArrayList<>(serialNos.size());
        for (String serialNo : serialNos) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_invoice_log");
            log.set("serial_no", serialNo);
            log.set("log_type", logType);
            log.set("resource", resource);
            log.set("creater", user);
            log.set("create_time", now);
            logs.add(log);
        }
        // All rows go through one save call rather than one per serial number.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * One rim_expense_log row: what was done (operate) to the bill, with its details.
     */
    public static void insertExpenseLog(String operate, String expenseId, String expenseNum, String detail) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_expense_log");
        log.set("operate", operate);
        log.set("expense_id", expenseId);
        log.set("expense_num", expenseNum);
        log.set("detail", detail);
        log.set("creater", RequestContext.get().getCurrUserId());
        log.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
