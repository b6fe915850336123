/*
 * Sets or clears the pre-selected mark directly on rim_invoice. Tax invoices use authenticate_flag
 * and passenger-transport invoices use transport_deduction. Each entry point loads the invoices by
 * serial number, keeps only those in the expected starting state, rewrites the flag, purpose and
 * tax period, and passes the changed set to save. save stores the invoices and then writes one
 * select log with its account rows per buyer tax number through SelectAccountService, marked as
 * successful.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 预勾选和撤销预勾选（只改本地发票，确认时才提交税局）。
 * 税务发票：authenticate_flag 4 预勾选、0 未勾选；旅客运输：transport_deduction 2 预勾选、0 未抵扣。
 */
public class ReadyDeductSelectSerive {

    /**
     * Used by load. It must include every field read or written in this class, because flag treats
     * a property that was not loaded as 0.
     */
    private static final String FIELDS = "id,serial_no,invoice_code,invoice_no,invoice_type,buyer_tax_no,org,total_tax_amount,"
            + "effective_tax_amount,authenticate_flag,deduction_purpose,not_deductible_type,tax_period,transport_deduction";

    /**
     * 当前勾选状态：只能旅客运输抵扣的票取 transport_deduction，其余取 authenticate_flag；
     * 两个标识都有时，未勾选的税务发票报旅客运输的状态。空值按 0。
     */
    public String getAuthenticateFlag(DynamicObject invoice) {
        // For a type that allows only transport deduction, transport_deduction 2 returns 2. For a
        // type that allows both, authenticate_flag 0 with transport_deduction 2 also returns 2,
        // while authenticate_flag 4 returns 4.
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
        String authFlag = flag(invoice, "authenticate_flag");
        String transportFlag = flag(invoice, "transport_deduction");
        if (!InputInvoiceTypeEnum.canDeductionPre(invoiceType) && InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
            return transportFlag;
        }
        if ("0".equals(authFlag) && !"0".equals(transportFlag)) {
            return transportFlag;
        }
        return authFlag;
    }

    /**
     * A missing property, null and blank all map to 0, so an invoice loaded without the field
     * reads as unselected.
     */
    private static String flag(DynamicObject invoice, String field) {
        String value = invoice.containsProperty(field) ? invoice.getString(field) : null;
        return StringUtils.isBlank(value) ? "0" : value;
    }

    public void readyDeductSelect(JSONArray invoices, String authenticateFlag, Date taxPeriod, String batchNo) {
        // Uses "1" as the selectOperaType recorded in the log.
        readyDeductSelect(invoices, authenticateFlag, taxPeriod, batchNo, "1");
    }

    /**
     * invoices：[{serial_no, deduction_purpose, not_deductible_type, effective_tax_amount}]；authenticateFlag 4
     * 预勾选（只改未勾选的票），0 撤销（只改预勾选的票）
     */
    public void readyDeductSelect(JSONArray invoices, String authenticateFlag, Date taxPeriod, String batchNo, String selectOperaType) {
        if (invoices == null || invoices.isEmpty()) {
            return;
        }
        // Keyed by serial number, so a serial repeated in the input keeps only its last row.
        Map<String, JSONObject> rows = new HashMap<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject row = invoices.getJSONObject(i);
            rows.put(row.getString("serial_no"), row);
        }
        // Any flag other than 4 is treated as an undo rather than rejected.
        boolean select = "4".equals(authenticateFlag);
        List<DynamicObject> changed = new ArrayList<>(rows.size());
        for (DynamicObject invoice : load(rows.keySet())) {
            String current = flag(invoice, "authenticate_flag");
            // Only one change of state is allowed: selecting needs a current value of 0, and
            // undoing needs a current value of 4. Any other value is skipped silently and is
            // neither saved nor logged.
            if (select ? !"0".equals(current) : !"4".equals(current)) {
                continue;
            }
            // row is found because invoices are loaded by the keys of rows.
            JSONObject row = rows.get(invoice.getString("serial_no"));
            invoice.set("authenticate_flag", select ? "4" : "0");
            if (select) {
                String purpose = row.getString("deduction_purpose");
                invoice.set("deduction_purpose", purpose);
                // The not-deductible reason is kept only when the purpose is the non-deduction
                // one. Otherwise it is cleared, so an old reason cannot stay behind.
                invoice.set("not_deductible_type", DeductionConstant.PURPOSE_UNDEDUCTION.equals(purpose) ? row.getString("not_deductible_type") : "");
                BigDecimal effective = row.getBigDecimal("effective_tax_amount");
                // A missing amount leaves the stored effective tax amount as it was.
                if (effective != null) {
                    invoice.set("effective_tax_amount", effective);
                }
                invoice.set("tax_period", DateUtils.getFirstDateOfMonth(taxPeriod));
            } else {
                // Undo clears purpose, reason and period, but leaves effective_tax_amount as it
                // was.
                invoice.set("deduction_purpose", "");
                invoice.set("not_deductible_type", "");
                invoice.set("tax_period", null);
            }
            changed.add(invoice);
        }
        // operateType is the new flag, 4 or 0. deductibleMode is "4" here, while the transport
        // path passes "6".
        save(changed, select ? "4" : "0", "4", taxPeriod, batchNo, selectOperaType);
    }

    public void readyDeductTransport(List<String> serialNos, String transportFlag, Date taxPeriod, String batchNo) {
        readyDeductTransport(serialNos, transportFlag, taxPeriod, batchNo, "1");
    }

    /**
     * transportFlag 2 预勾选（只改未抵扣的票），0 撤销（只改预勾选的票）
     */
    public void readyDeductTransport(List<String> serialNos, String transportFlag, Date taxPeriod, String batchNo, String selectOperaType) {
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        // Any transportFlag other than 2 is treated as an undo.
        boolean select = "2".equals(transportFlag);
        List<DynamicObject> changed = new ArrayList<>(serialNos.size());
        for (DynamicObject invoice : load(serialNos)) {
            String current = flag(invoice, "transport_deduction");
            if (select ? !"0".equals(current) : !"2".equals(current)) {
                continue;
            }
            invoice.set("transport_deduction", select ? "2" : "0");
            // Selecting stamps the first day of taxPeriod's month, and undoing clears the period.
            invoice.set("tax_period", select ? DateUtils.getFirstDateOfMonth(taxPeriod) : null);
            changed.add(invoice);
        }
        save(changed, select ? "2" : "0", "6", taxPeriod, batchNo, selectOperaType);
    }

    /**
     * A serial number with no matching invoice is simply absent from the result.
     */
    private DynamicObject[] load(Collection<String> serialNos) {
        return BusinessDataServiceHelper.load("rim_invoice", FIELDS, new QFilter("serial_no", "in", serialNos).toArray());
    }

    /**
     * 保存发票，并按购方税号各记一条预勾选日志（select_type 4），台账为本批改动的发票
     */
    private void save(List<DynamicObject> changed, String operateType, String deductibleMode, Date taxPeriod, String batchNo,
                      String selectOperaType) {
        // Nothing is saved or logged when no invoice changed state.
        if (changed.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        // LinkedHashMap keeps tax numbers in the order first seen, so logs are written in that
        // order. If invoices under one tax number have different orgs, the org of the last one
        // seen is logged.
        Map<String, JSONArray> accountsByTaxNo = new LinkedHashMap<>();
        Map<String, Long> orgByTaxNo = new HashMap<>();
        for (DynamicObject invoice : changed) {
            String taxNo = invoice.getString("buyer_tax_no");
            accountsByTaxNo.computeIfAbsent(taxNo, k -> new JSONArray()).add(DeductInvoiceOperateService.toAccount(invoice));
            orgByTaxNo.put(taxNo, DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org")));
        }
        SelectAccountService accountService = new SelectAccountService();
        for (Map.Entry<String, JSONArray> entry : accountsByTaxNo.entrySet()) {
            JSONObject log = new JSONObject();
            log.put("taskNo", batchNo);
            log.put("batchNo", batchNo);
            log.put("taxNo", entry.getKey());
            log.put("orgId", orgByTaxNo.get(entry.getKey()));
            // taxPeriod is sent as yyyyMM, the format that saveSelectLogAndAccount parses back
            // into a date.
            log.put("taxPeriod", taxPeriod == null ? null : DateUtils.format(taxPeriod, "yyyyMM"));
            log.put("selectType", "4");
            log.put("operateType", operateType);
            log.put("selectOperaType", selectOperaType);
            log.put("deductibleMode", deductibleMode);
            log.put("asyncFlag", "0");
            // The log is written as successful because the invoice save above has already
            // completed.
            log.put("handleStatus", SelectAccountService.HANDLE_SUCCESS);
            accountService.saveSelectLogAndAccount(log, entry.getValue());
        }
    }
}
