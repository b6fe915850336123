/*
 * Keeps local invoice records (the rim_invoice entity) in step with deduction work. It checks
 * tax-platform login per tax number. It marks passenger-transport invoices as deducted or
 * undeducted locally and records the selection log and ledger rows through SelectAccountService.
 * It also writes selection states reported by the platform back onto local invoices. Invoices are
 * looked up by serial number, or by a code_number key built by key(). toAccount gives the ledger
 * row shape shared by getTransportAccount and the transport update. Saves only touch records whose
 * values actually changed.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;

/**
 * 抵扣操作：税局登录状态检查，旅客运输（计算抵扣）的抵扣和撤销
 */
public class DeductInvoiceOperateService {

    /**
     * Columns loaded by load() and by syncInvoiceStates; toAccount and the transport update read
     * and set only fields in this list.
     */
    private static final String FIELDS = "id,serial_no,invoice_code,invoice_no,invoice_type,invoice_date,buyer_tax_no,org,"
            + "total_tax_amount,effective_tax_amount,tax_period,transport_deduction,deduction_purpose,select_time";

    /**
     * 每个税号向税局平台登录；登录成功且不需要再验证的记 loginStatus 1，否则记 0 和原因（写入 cacheJson 中该税号的数据）。
     * 全部已登录时为 true。
     */
    public static boolean bathchCheckTaxLoginStatus(Set<String> taxNos, JSONObject cacheJson) {
        boolean allLogin = true;
        for (String taxNo : taxNos) {
            // An existing entry for the tax number is updated in place, so other keys already
            // cached there are kept; a missing entry is created and attached to cacheJson.
            JSONObject info = cacheJson.getJSONObject(taxNo);
            if (info == null) {
                info = new JSONObject();
                cacheJson.put(taxNo, info);
            }
            // A null org makes DeductService fall back to the request context's org.
            DeductService service = DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo), null);
            if (service == null) {
                info.put("loginStatus", "0");
                info.put("description", ResManager.loadKDString("未配置抵扣通道", "DeductInvoiceOperateService_0", "imc-rim-common"));
                allLogin = false;
                continue;
            }
            JSONObject result = service.login(taxNo);
            JSONObject data = result.getJSONObject("data");
            // Login counts only when the call succeeded and the reply data reports loginStatus
            // "1". A successful call with any other status stores the need-to-log-in message,
            // while a failed call keeps the platform's own description.
            boolean login = ResultContant.isSuccess(result) && data != null && "1".equals(data.getString("loginStatus"));
            info.put("loginStatus", login ? "1" : "0");
            info.put("description", login ? "" : (ResultContant.isSuccess(result)
                    ? ResManager.loadKDString("需要登录电子税局", "DeductInvoiceOperateService_1", "imc-rim-common")
                    : result.getString("description")));
            // Using &= instead of returning early lets every remaining tax number still get its
            // cache entry filled after a failure.
            allLogin &= login;
        }
        return allLogin;
    }

    /**
     * 旅客运输发票的勾选台账行
     */
    public JSONArray getTransportAccount(List<String> serialNos, String batchNo, String deductibleMode, String selectOperaType) {
        JSONArray accounts = new JSONArray();
        // An empty or null list returns an empty array without querying.
        if (serialNos == null || serialNos.isEmpty()) {
            return accounts;
        }
        // Serial numbers with no local invoice produce no row, so the result can be shorter than
        // the input.
        for (DynamicObject invoice : load(serialNos)) {
            JSONObject account = toAccount(invoice);
            account.put("batch_no", batchNo);
            account.put("deductible_mode", deductibleMode);
            account.put("select_opera_type", selectOperaType);
            accounts.add(account);
        }
        return accounts;
    }

    public void transportDeductBySerialNo(List<String> serialNos, String transportDeduction, Date taxPeriod, String deductibleMode,
                                          String selectOperaType) {
        // Generates a new TRANS batch number, passes "0" as the async flag and always writes logs.
        transportDeductBySerialNo(serialNos, transportDeduction, taxPeriod, deductibleMode, UUID.getBatchNo("TRANS"), "0",
                selectOperaType, true);
    }

    /**
     * 旅客运输抵扣（transportDeduction 1，改未抵扣和预勾选的票）或撤销（0，改已抵扣的票）；saveLog 时按购方税号记勾选日志和台账。
     */
    public void transportDeductBySerialNo(List<String> serialNos, String transportDeduction, Date taxPeriod, String deductibleMode,
                                          String batchNo, String asyncFlag, boolean saveLog) {
        // This overload fixes the selection operation type at "3".
        transportDeductBySerialNo(serialNos, transportDeduction, taxPeriod, deductibleMode, batchNo, asyncFlag, "3", saveLog);
    }

    private void transportDeductBySerialNo(List<String> serialNos, String transportDeduction, Date taxPeriod, String deductibleMode,
                                           String batchNo, String asyncFlag, String selectOperaType, boolean saveLog) {
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        // Any value other than "1" is treated as undo.
        boolean deduct = "1".equals(transportDeduction);
        List<DynamicObject> changed = new ArrayList<>(serialNos.size());
        for (DynamicObject invoice : load(serialNos)) {
            // A blank flag is read as "0", so invoices never marked count as undeducted.
            String current = StringUtils.isBlank(invoice.getString("transport_deduction")) ? "0" : invoice.getString("transport_deduction");
            // Skips invoices already in the target state: when deducting, those already at "1";
            // when undoing, those not at "1". For example, undoing one invoice flagged "1" and one
            // with a blank flag changes only the first.
            if (deduct ? "1".equals(current) : !"1".equals(current)) {
                continue;
            }
            invoice.set("transport_deduction", deduct ? "1" : "0");
            // The tax period is moved to the first day of its month; undo clears period, purpose
            // and select time together.
            invoice.set("tax_period", deduct ? DateUtils.getFirstDateOfMonth(taxPeriod) : null);
            invoice.set("deduction_purpose", deduct ? DeductionConstant.PURPOSE_TRANSPORT : "");
            invoice.set("select_time", deduct ? new Date() : null);
            changed.add(invoice);
        }
        if (changed.isEmpty()) {
            return;
        }
        // Only invoices whose flag actually changed are saved, in one batch, and only they are
        // logged below; with nothing changed, no log is written.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        if (!saveLog) {
            return;
        }
        // LinkedHashMap keeps buyer tax numbers in the order they are first met, and each tax
        // number gets its own log and ledger rows under the same batch number.
        Map<String, List<DynamicObject>> byTaxNo = new LinkedHashMap<>();
        for (DynamicObject invoice : changed) {
            byTaxNo.computeIfAbsent(invoice.getString("buyer_tax_no"), k -> new ArrayList<>()).add(invoice);
        }
        SelectAccountService accountService = new SelectAccountService();
        for (Map.Entry<String, List<DynamicObject>> entry : byTaxNo.entrySet()) {
            JSONArray accounts = new JSONArray();
            for (DynamicObject invoice : entry.getValue()) {
                JSONObject account = toAccount(invoice);
                account.put("batch_no", batchNo);
                account.put("deductible_mode", deductibleMode);
                account.put("select_opera_type", selectOperaType);
                accounts.add(account);
            }
            JSONObject log = new JSONObject();
            log.put("taskNo", batchNo);
            log.put("batchNo", batchNo);
            log.put("taxNo", entry.getKey());
            // The org of the group's first invoice is used for the whole group's log.
            log.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(entry.getValue().get(0).get("org")));
            // The log keeps only the year and month of the period, as six digits.
            log.put("taxPeriod", taxPeriod == null ? null : DateUtils.format(taxPeriod, "yyyyMM"));
            log.put("selectType", deduct ? "1" : "0");
            log.put("selectOperaType", selectOperaType);
            log.put("deductibleMode", deductibleMode);
            log.put("asyncFlag", asyncFlag);
            // Logged as already handled because the local change is complete, whereas
            // DeductService.selectInvoice logs a pending platform task as processing.
            log.put("handleStatus", SelectAccountService.HANDLE_SUCCESS);
            accountService.saveSelectLogAndAccount(log, accounts);
        }
    }

    /**
     * 把税局平台报的勾选状态落到购方为 taxNo 的本地发票。states 每行：invoiceCode, invoiceNo, authenticateFlag,
     * deductionPurpose, notDeductibleType, taxPeriod(yyyyMM), selectTime(yyyy-MM-dd HH:mm:ss), effectiveTaxAmount。
     * 返回 发票代码_号码 -> 流水号（改到的发票）。
     */
    public static Map<String, String> syncInvoiceStates(String taxNo, JSONArray states) {
        Map<String, String> updated = new LinkedHashMap<>();
        if (states == null || states.isEmpty()) {
            return updated;
        }
        // Keyed by code_number; a later state with the same key replaces an earlier one.
        Map<String, JSONObject> byKey = new LinkedHashMap<>(states.size());
        List<String> invoiceNos = new ArrayList<>(states.size());
        for (int i = 0; i < states.size(); i++) {
            JSONObject state = states.getJSONObject(i);
            byKey.put(key(state.getString("invoiceCode"), state.getString("invoiceNo")), state);
            invoiceNos.add(state.getString("invoiceNo"));
        }
        // The query narrows only by buyer, invoice number and a delete field of "1". The code is
        // matched below through byKey, so a local invoice with the same number but another code is
        // skipped.
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo).and("invoice_no", "in", invoiceNos).and("delete", "=", "1");
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", FIELDS + ",authenticate_flag,not_deductible_type",
                filter.toArray());
        List<DynamicObject> changed = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            String key = key(invoice.getString("invoice_code"), invoice.getString("invoice_no"));
            JSONObject state = byKey.get(key);
            if (state == null) {
                continue;
            }
            String taxPeriod = state.getString("taxPeriod");
            String selectTime = state.getString("selectTime");
            Map<String, Object> values = new LinkedHashMap<>(8);
            values.put("authenticate_flag", state.getString("authenticateFlag"));
            values.put("deduction_purpose", StringUtils.isBlank(state.getString("deductionPurpose")) ? "" : state.getString("deductionPurpose"));
            values.put("not_deductible_type", StringUtils.isBlank(state.getString("notDeductibleType")) ? "" : state.getString("notDeductibleType"));
            // A blank period or select time clears the local field; non-blank strings are parsed
            // with the exact patterns shown.
            values.put("tax_period", StringUtils.isBlank(taxPeriod) ? null : DateUtils.stringToDate(taxPeriod, "yyyyMM"));
            values.put("select_time", StringUtils.isBlank(selectTime) ? null : DateUtils.stringToDate(selectTime, "yyyy-MM-dd HH:mm:ss"));
            // effective_tax_amount is left as it is when the platform sends none, while the other
            // fields are cleared when blank.
            if (state.getBigDecimal("effectiveTaxAmount") != null) {
                values.put("effective_tax_amount", state.getBigDecimal("effectiveTaxAmount"));
            }
            // A matched invoice is reported in the result even when no field differs and it is not
            // saved.
            updated.put(key, invoice.getString("serial_no"));
            boolean change = false;
            for (Map.Entry<String, Object> value : values.entrySet()) {
                // same() keeps the record from counting as changed for "" versus null, or for
                // numbers that differ only in scale, such as 1.0 and 1.00.
                if (!same(invoice.get(value.getKey()), value.getValue())) {
                    invoice.set(value.getKey(), value.getValue());
                    change = true;
                }
            }
            if (change) {
                changed.add(invoice);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return updated;
    }

    /**
     * 空串与 null 相同，数值按大小比较
     */
    private static boolean same(Object old, Object value) {
        // Empty strings become null on both sides. Two Numbers are compared as BigDecimal built
        // from their strings, so Integer 5 equals BigDecimal 5.00. All other types, dates
        // included, use Objects.equals.
        Object a = "".equals(old) ? null : old;
        Object b = "".equals(value) ? null : value;
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }

    /**
     * 购方为 taxNo 的本地发票：发票代码_号码 -> 流水号
     */
    public static Map<String, String> serialNos(String taxNo, Collection<String> keys) {
        Map<String, String> serials = new LinkedHashMap<>(keys.size());
        List<String> invoiceNos = new ArrayList<>(keys.size());
        // Each key's invoice number is the text after the first underscore; for a key with no
        // code, "_123", that is "123".
        keys.forEach(key -> invoiceNos.add(key.substring(key.indexOf('_') + 1)));
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo).and("invoice_no", "in", invoiceNos).and("delete", "=", "1");
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no,invoice_code,invoice_no", filter.toArray())) {
            String key = key(invoice.getString("invoice_code"), invoice.getString("invoice_no"));
            // Rows found by number alone are kept only when their full code_number key was asked
            // for.
            if (keys.contains(key)) {
                serials.put(key, invoice.getString("serial_no"));
            }
        }
        return serials;
    }

    /**
     * 发票代码可为空（数电票）
     */
    public static String key(String invoiceCode, String invoiceNo) {
        // A null code becomes an empty prefix, so key(null, "123") gives "_123"; serialNos splits
        // keys on the first underscore and relies on this shape.
        return (invoiceCode == null ? "" : invoiceCode) + "_" + invoiceNo;
    }

    private DynamicObject[] load(List<String> serialNos) {
        return BusinessDataServiceHelper.load("rim_invoice", FIELDS, new QFilter("serial_no", "in", serialNos).toArray());
    }

    /**
     * 发票的台账字段
     */
    static JSONObject toAccount(DynamicObject invoice) {
        JSONObject account = new JSONObject();
        account.put("serial_no", invoice.getString("serial_no"));
        account.put("invoice_code", invoice.getString("invoice_code"));
        account.put("invoice_no", invoice.getString("invoice_no"));
        account.put("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type")));
        account.put("total_tax_amount", invoice.getBigDecimal("total_tax_amount"));
        account.put("effective_tax_amount", invoice.getBigDecimal("effective_tax_amount"));
        account.put("tax_period", invoice.getDate("tax_period"));
        return account;
    }
}
