/*
 * Copies live invoices that match a caller's filter into the LeQi purpose-confirmation list, with
 * at most one row per serial number. It first queries rim_invoice, then makes one query to the
 * list for those serial numbers, then builds the missing rows and saves them in one batch. The
 * returned count is the number of rows saved, so 0 means nothing new was listed.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 乐企用途确认清单（rim_leqi_purpose）
 */
public class DeductStatisticsService {

    public static final String LEQI_PURPOSE = "rim_leqi_purpose";

    /**
     * 把满足条件且不在清单中的有效发票加入清单（处理状态 0 待处理），返回加入的张数。
     * deductionPurpose 非空时作为要确认的用途，否则沿用发票上的用途。
     */
    public static int addInvoiceToLqPurposeList(QFilter filter, Long orgId, String deductionPurpose) {
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice",
                "serial_no,invoice_code,invoice_no,invoice_type,invoice_date,buyer_tax_no,tax_period,authenticate_flag,deduction_purpose",
                new QFilter[]{filter, new QFilter("delete", "=", "1")});
        if (invoices.isEmpty()) {
            return 0;
        }
        // The serial numbers feed a single IN query against the list, so there is one lookup
        // however many invoices match.
        Set<String> serialNos = new HashSet<>(invoices.size());
        invoices.forEach(invoice -> serialNos.add(invoice.getString("serial_no")));
        Set<String> listed = new HashSet<>(serialNos.size());
        QueryServiceHelper.query(LEQI_PURPOSE, "serial_no", new QFilter("serial_no", "in", serialNos).toArray())
                .forEach(row -> listed.add(row.getString("serial_no")));
        List<DynamicObject> rows = new ArrayList<>(invoices.size());
        Date now = new Date();
        for (DynamicObject invoice : invoices) {
            String serialNo = invoice.getString("serial_no");
            // Set.add returns false both for a serial already in the list and for a serial
            // repeated in this query result. A repeated serial therefore still gets only one new
            // row.
            if (!listed.add(serialNo)) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LEQI_PURPOSE);
            row.set("serial_no", serialNo);
            row.set("invoice_code", invoice.getString("invoice_code"));
            row.set("invoice_no", invoice.getString("invoice_no"));
            row.set("invoice_type", invoice.get("invoice_type"));
            row.set("invoice_date", invoice.getDate("invoice_date"));
            row.set("tax_no", invoice.getString("buyer_tax_no"));
            row.set("org", orgId);
            row.set("tax_period", invoice.getDate("tax_period"));
            row.set("authenticate_flag", invoice.getString("authenticate_flag"));
            // With deductionPurpose "1", every new row gets "1". With null or blank, each row
            // keeps the purpose stored on its invoice.
            row.set("deduction_purpose", StringUtils.isNotBlank(deductionPurpose) ? deductionPurpose : invoice.getString("deduction_purpose"));
            row.set("handle_status", "0");
            row.set("createtime", now);
            row.set("modifytime", now);
            rows.add(row);
        }
        // The save is skipped for an empty batch, and the method then returns 0.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        return rows.size();
    }
}
