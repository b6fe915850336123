/*
 * Applies automatic system tags to invoices after recognition. classOfInvoice loads the enabled
 * auto-tag rules once and loads each invoice by serial number. classify then uses match to compute
 * the matching rule ids. Only invoices whose tag set changed are collected and saved in one batch.
 * The ext_info key sys_mulclass records which entries of the multi-select mul_class field were set
 * by the system, which is how classify tells them from manual tags.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

/**
 * 识别查验后的处理：按系统标签规则给发票自动分类。
 */
public final class RecognitionCheckTask {

    private static final Log LOGGER = LogFactory.getLog(RecognitionCheckTask.class);

    /** 发票标签 */
    public static final String CLASS_ENTITY = "rim_invoice_class";

    /** 扩展信息中的系统标签（逗号分隔的标签id） */
    public static final String SYS_MULCLASS = "sys_mulclass";

    private RecognitionCheckTask() {
    }

    /**
     * 自动分类：启用的系统标签（auto_class=1）按规则匹配发票——发票类型（invoice_types，逗号分隔的类型编码）、
     * 销方名称关键字（saler_keyword）、价税合计范围（min_amount~max_amount），空的条件不限。
     * 命中的标签替换发票原有的系统标签，人工标签保留。
     */
    public static void classOfInvoice(JSONArray invoices) {
        if (invoices == null || invoices.isEmpty()) {
            return;
        }
        // The rules are read once per call and reused for every invoice in the array.
        DynamicObjectCollection rules = QueryServiceHelper.query(CLASS_ENTITY,
                "id,name,invoice_types,saler_keyword,min_amount,max_amount",
                new QFilter[] { new QFilter("enable", "=", "1"), new QFilter("auto_class", "=", "1") });
        if (rules.isEmpty()) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String serialNo = invoice == null ? null : invoice.getString("serialNo");
            // Entries without a serial number are skipped. Each remaining invoice is loaded
            // separately with only the fields that match and classify read.
            if (serialNo == null || serialNo.isEmpty()) {
                continue;
            }
            DynamicObject main = BusinessDataServiceHelper.loadSingle(InvoiceSaveService.MAIN_ENTITY,
                    "id,invoice_type,saler_name,total_amount,mul_class,ext_info",
                    new QFilter[] { new QFilter("serial_no", "=", serialNo) });
            if (main != null && classify(main, rules)) {
                changed.add(main);
            }
        }
        if (!changed.isEmpty()) {
            // One save covers all changed invoices; nothing is saved when none changed.
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            LOGGER.info("发票自动分类：" + changed.size() + " 张");
        }
    }

    private static boolean classify(DynamicObject main, DynamicObjectCollection rules) {
        // LinkedHashSet keeps rule order for the stored string, while the set comparison below
        // ignores order.
        Set<String> sysIds = new LinkedHashSet<>();
        for (DynamicObject rule : rules) {
            if (match(main, rule)) {
                sysIds.add(rule.getString("id"));
            }
        }
        JSONObject ext = parse(main.getString("ext_info"));
        Set<String> oldSysIds = new LinkedHashSet<>();
        String old = ext.getString(SYS_MULCLASS);
        if (old != null && !old.isEmpty()) {
            oldSysIds.addAll(Arrays.asList(old.split(",")));
        }
        // Example: stored "5,7" and matches {7, 5} are equal, so the invoice is left out of the
        // save.
        if (oldSysIds.equals(sysIds)) {
            return false;
        }
        DynamicObjectCollection mulClass = main.getDynamicObjectCollection("mul_class");
        // Only rows whose tag id is among the previous system tags are removed, so tags added by
        // hand stay.
        mulClass.removeIf(row -> oldSysIds.contains(String.valueOf(row.get("fbasedataid_id"))));
        Set<String> present = new LinkedHashSet<>();
        for (DynamicObject row : mulClass) {
            present.add(String.valueOf(row.get("fbasedataid_id")));
        }
        for (String id : sysIds) {
            // add returns false when the tag is already present, for instance set by hand, so no
            // duplicate row is created.
            if (present.add(id)) {
                mulClass.addNew().set("fbasedataid_id", Long.valueOf(id));
            }
        }
        // With no match the key is passed as null, so the record no longer lists any system tag.
        InvoiceSaveService.setExtInfo(main, SYS_MULCLASS, sysIds.isEmpty() ? null : String.join(",", sysIds));
        return true;
    }

    private static boolean match(DynamicObject main, DynamicObject rule) {
        String types = text(rule, "invoice_types");
        // Types are compared as exact strings against invoice_type: rule "101, 102" matches "102"
        // but not "1020".
        if (!types.isEmpty() && !Arrays.asList(types.replace(" ", "").split(",")).contains(main.getString("invoice_type"))) {
            return false;
        }
        String keyword = text(rule, "saler_keyword");
        // The keyword is a case-sensitive substring; a blank seller name fails any non-blank
        // keyword.
        if (!keyword.isEmpty() && !text(main, "saler_name").contains(keyword)) {
            return false;
        }
        BigDecimal amount = main.getBigDecimal("total_amount");
        // Both bounds are inclusive: a rule of 100 to 500 accepts totals of exactly 100 and 500. A
        // blank bound is not checked.
        if (!text(rule, "min_amount").isEmpty() && amount.compareTo(rule.getBigDecimal("min_amount")) < 0) {
            return false;
        }
        return text(rule, "max_amount").isEmpty() || amount.compareTo(rule.getBigDecimal("max_amount")) <= 0;
    }

    private static String text(DynamicObject obj, String name) {
        String v = obj.getString(name);
        return v == null ? "" : v.trim();
    }

    private static JSONObject parse(String ext) {
        try {
            // Malformed ext_info is read as an empty object, so classification goes on and the
            // previous system tags are taken as none.
            JSONObject json = ext == null || ext.isEmpty() ? null : JSON.parseObject(ext);
            return json == null ? new JSONObject() : json;
        } catch (RuntimeException e) {
            return new JSONObject();
        }
    }
}
