/*
 * Persists one invoice across three records linked by serial number: the rim_invoice main record,
 * the type table that InputInvoiceTypeEnum names for the invoice type, and rim_invoice_file for
 * file URLs. Unchecked saves add a rim_invoice_uncheck row. doSave finds an existing invoice by
 * number plus code (or number plus type), else by the given serial, and otherwise creates one.
 * fillMain copies whitelisted main fields, fillDetail copies everything that is not transient,
 * nested or file data, and dbValue converts dates and amounts on the way. Main and type-table rows
 * are saved before the file and uncheck rows, and the extension hook runs last.
 */
package kd.imc.rim.common.invoice.save;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 发票保存：一张发票存为主表 rim_invoice、发票类型对应的类型表和文件表 rim_invoice_file 三条记录，以流水号关联。
 * 同一发票（发票代码+号码）再次保存时更新已有记录，并标记为重复采集。
 */
public class InvoiceSaveService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceSaveService.class);

    public static final String MAIN_ENTITY = "rim_invoice";

    public static final String FILE_ENTITY = "rim_invoice_file";

    public static final String UNCHECK_ENTITY = "rim_invoice_uncheck";

    /** 主表保存的发票字段（数据库字段名） */
    private static final Set<String> MAIN_FIELDS = new HashSet<>(Arrays.asList("invoice_code", "invoice_no", "invoice_date",
            "invoice_amount", "total_tax_amount", "total_amount", "tax_amount", "check_code", "buyer_name", "buyer_tax_no",
            "saler_name", "saler_tax_no", "remark", "check_status", "expense_status", "invoice_status", "collect_type",
            "resource", "delete", "currency_id", "currency_name", "customer_name", "invoice_info", "deduction_flag",
            "authenticate_flag", "due_date"));

    /** 文件表字段（发票JSON字段名） */
    private static final Set<String> FILE_FIELDS = new HashSet<>(Arrays.asList("fileType", "fileName", "originalFileName",
            "originalState", "fileHash", "pdfUrl", "ofdUrl", "xmlUrl", "imageUrl", "snapshotUrl", "localUrl", "downloadUrl",
            "kdcloudUrl", "orientation", "rotationAngle", "pixel", "region"));

    /** 只在流程中传递、不落库的字段 */
    private static final Set<String> TRANSIENT_FIELDS = new HashSet<>(Arrays.asList("mainId", "unCheckId", "handUpdateFlag",
            "uncheckListFlag", "needUserRelation", "MN", "fpzs_pageid", "replaceOrg", "repeat", "errcode", "description",
            "idNumMiddle", "businessParam", "noDealFlag", "serialNo", "invoiceType", "items", "org_id", "orgId", "org",
            "userId", "rimUser", "isSaleListInvoice", "oldSerialNo", "tax_no"));

    /**
     * System type code used for every table this instance writes; newInstance is the route that
     * sets it.
     */
    private final Long invoiceType;

    public InvoiceSaveService() {
        this(null);
    }

    private InvoiceSaveService(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * @param invoiceType 发票云发票类型，或系统发票类型编码
     * @return 没有对应类型表的发票类型返回 null
     */
    public static InvoiceSaveService newInstance(String invoiceType) {
        Long code = toTypeCode(invoiceType);
        // Returns null both for unknown types and for known types without a type table, so a
        // non-null instance always has an entity to write.
        if (code == null || isEmpty(InputInvoiceTypeEnum.getEntity(code))) {
            return null;
        }
        return new InvoiceSaveService(code);
    }

    /** 发票云类型优先，不是发票云类型时按系统类型编码 */
    public static Long toTypeCode(String invoiceType) {
        if (isEmpty(invoiceType)) {
            return null;
        }
        // External type names are tried first, and a positive code from that mapping wins even if
        // the text is also numeric.
        Long code = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType.trim());
        if (code != null && code > 0) {
            return code;
        }
        try {
            // Otherwise the text must be a number that InputInvoiceTypeEnum knows; unknown numbers
            // and other text give null.
            code = Long.valueOf(invoiceType.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return InputInvoiceTypeEnum.getInvoiceType(code) == null ? null : code;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    /**
     * A normal save, with no uncheck record.
     */
    public InvoiceSaveResult save(JSONObject invoice) {
        return doSave(invoice, null);
    }

    /**
     * 保存未查验通过的发票，同时记入未查验表（查验结果、来源）
     */
    public InvoiceSaveResult saveUncheckInvoice(JSONObject invoice, String source) {
        JSONObject data = (JSONObject) invoice.clone();
        // A blank or "1" check status is stored as "0"; any other status passes through.
        if (isEmpty(data.getString("checkStatus")) || "1".equals(data.getString("checkStatus"))) {
            data.put("checkStatus", "0");
        }
        // A null source becomes "", because doSave writes the uncheck record only when the source
        // is non-null.
        return doSave(data, source == null ? "" : source);
    }

    /**
     * 类型表中与发票相同的记录（流水号相同，或发票代码+号码相同）；没有时按发票数据新建，不保存
     */
    public DynamicObject getInvoiceDynamicObject(JSONObject invoice) {
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        DynamicObject found = null;
        String serialNo = invoice.getString("serialNo");
        // Lookup order is serial number first, then code and number; a found record is returned as
        // loaded, not saved.
        if (!isEmpty(serialNo)) {
            found = BusinessDataServiceHelper.loadSingle(entity, new QFilter[] { new QFilter("serial_no", "=", serialNo) });
        }
        if (found == null) {
            QFilter[] key = keyFilter(invoice);
            if (key != null) {
                found = BusinessDataServiceHelper.loadSingle(entity, key);
            }
        }
        if (found != null) {
            return found;
        }
        // When nothing is found, a new unsaved record is filled from the invoice; its serial_no
        // stays null if no serialNo was given.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        fillDetail(obj, invoice);
        obj.set("serial_no", serialNo);
        obj.set("invoice_type", invoiceType);
        return obj;
    }

    /**
     * Shared save path: a null uncheckSource means a normal save, and any other value also writes
     * the uncheck record. Returns the result after the extension hook has run.
     */
    private InvoiceSaveResult doSave(JSONObject invoice, String uncheckSource) {
        JSONObject data = (JSONObject) invoice.clone();
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        DynamicObject main = null;
        boolean repeat = false;
        String givenSerial = data.getString("serialNo");
        // Matching by invoice number plus code (or type) comes before the serial, so a second
        // capture of the same invoice under a new serial updates the existing record.
        QFilter[] key = keyFilter(data);
        if (key != null) {
            main = BusinessDataServiceHelper.loadSingle(MAIN_ENTITY, key);
            // repeat means the invoice exists under another serial; with no serial given,
            // equals(null) is false, so any key hit counts as a repeat.
            repeat = main != null && !main.getString("serial_no").equals(givenSerial);
        }
        // The given serial is tried only when the key finds nothing.
        if (main == null && !isEmpty(givenSerial)) {
            main = BusinessDataServiceHelper.loadSingle(MAIN_ENTITY, new QFilter[] { new QFilter("serial_no", "=", givenSerial) });
        }
        boolean isNew = main == null;
        if (isNew) {
            main = BusinessDataServiceHelper.newDynamicObject(MAIN_ENTITY);
            // A new record takes its serial from the input or a fresh UUID. Its defaults
            // (expense_status "1", delete "1", check_status "0") may be overwritten by fillMain
            // from the data.
            main.set("serial_no", isEmpty(givenSerial) ? UUID.randomUUID() : givenSerial);
            main.set("tenant_no", TenantUtils.getTenantNo());
            main.set("createtime", new Date());
            main.set("expense_status", "1");
            main.set("delete", "1");
            main.set("check_status", "0");
        }
        String serialNo = main.getString("serial_no");
        // Read before invoice_type is overwritten, so that a type change can be detected below.
        long oldType = main.getLong("invoice_type");
        fillMain(main, data);
        main.set("invoice_type", invoiceType);
        main.set("modifytime", new Date());
        // The first positive value of org_id, orgId or org sets org, org_id and tax_no; no user is
        // added at this step.
        Object orgId = orgOf(data);
        if (orgId != null) {
            setUserAndOrg(null, String.valueOf(orgId), null, main, false);
        }
        // The current user becomes a collector unless needUserRelation is "0"; rimUser from the
        // data goes into the same collector row.
        if (!"0".equals(data.getString("needUserRelation"))) {
            long userId = RequestContext.get().getCurrUserId();
            if (userId > 0) {
                setUserAndOrg(String.valueOf(userId), null, data.getLong("rimUser"), main, true);
            }
        }
        // On a type change, the old type table's row with this serial is deleted so the details
        // are not left behind in two type tables.
        if (oldType > 0 && oldType != invoiceType) {
            // 类型改变：旧类型表的记录移除
            String oldEntity = InputInvoiceTypeEnum.getEntity(oldType);
            if (!isEmpty(oldEntity) && !oldEntity.equals(entity)) {
                DeleteServiceHelper.delete(oldEntity, new QFilter[] { new QFilter("serial_no", "=", serialNo) });
            }
        }
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(entity, new QFilter[] { new QFilter("serial_no", "=", serialNo) });
        if (detail == null) {
            detail = BusinessDataServiceHelper.newDynamicObject(entity);
            detail.set("serial_no", serialNo);
        }
        fillDetail(detail, data);
        detail.set("invoice_type", invoiceType);
        // Org, status and delete flags are copied from main after fillMain and setUserAndOrg have
        // run, so the type-table row mirrors the main record.
        for (String f : Arrays.asList("org", "org_id", "check_status", "expense_status", "delete")) {
            detail.set(f, main.get(f));
        }
        // Main and type-table rows are saved in one call; the file and uncheck rows follow in
        // separate saves.
        SaveServiceHelper.save(new DynamicObject[] { main, detail });
        saveFile(serialNo, data);
        Object unCheckId = null;
        if (uncheckSource != null) {
            unCheckId = saveUncheck(serialNo, data, uncheckSource);
        }
        LOGGER.info("发票保存完成：" + serialNo + (repeat ? "（重复采集）" : ""));

        // The returned JSON starts from the caller's original invoice rather than from data, and
        // adds the saved identifiers and statuses.
        JSONObject saved = (JSONObject) invoice.clone();
        saved.put("serialNo", serialNo);
        saved.put("mainId", main.getPkValue());
        saved.put("invoiceType", invoiceType);
        saved.put("checkStatus", main.getString("check_status"));
        saved.put("expenseStatus", main.getString("expense_status"));
        if (unCheckId != null) {
            saved.put("unCheckId", unCheckId);
        }
        InvoiceSaveResult result = new InvoiceSaveResult();
        result.setMainId(main.getPkValue());
        result.setInvoiceId(detail.getPkValue());
        result.setSerialNo(serialNo);
        result.setInvoiceType(invoiceType);
        result.setTenantNo(TenantUtils.getTenantNo());
        result.setInvoiceInfo(main.getString("invoice_info"));
        result.setInvoiceJson(saved);
        result.setRepeat(repeat);
        // The extension hook sees the complete result only after all records are saved.
        EkServiceFactory.getInvoiceSaveEkService().afterSave(result);
        return result;
    }

    /** 删除用户与发票的采集关系（发票本身保留） */
    public void deleteRelation(Long mainId, long userId, long rimUser) {
        // Nothing happens when the main record cannot be loaded.
        DynamicObject main = BusinessDataServiceHelper.loadSingle(mainId, MAIN_ENTITY);
        if (main == null) {
            return;
        }
        DynamicObjectCollection users = main.getDynamicObjectCollection("collect_user_entry");
        Iterator<DynamicObject> it = users.iterator();
        boolean removed = false;
        while (it.hasNext()) {
            DynamicObject u = it.next();
            // A row is removed when its collector matches userId or its rim user matches rimUser.
            // An id of zero or below never matches, so passing 0 for one side removes rows by the
            // other side alone.
            boolean sameUser = userId > 0 && idOf(u.get("collect_user")) == userId;
            boolean sameRimUser = rimUser > 0 && idOf(u.get("rim_user")) == rimUser;
            if (sameUser || sameRimUser) {
                it.remove();
                removed = true;
            }
        }
        // Saved only when at least one row was removed.
        if (removed) {
            SaveServiceHelper.save(new DynamicObject[] { main });
        }
    }

    /**
     * 设置发票的归属组织；addUser 为 true 时把用户加为采集人（已是采集人的不重复添加）。不保存。
     */
    public void setUserAndOrg(String userId, String orgId, Long rimUser, DynamicObject main, boolean addUser) {
        // A blank or "0" org id leaves the org untouched; any other value must be numeric for
        // Long.valueOf.
        if (!isEmpty(orgId) && !"0".equals(orgId)) {
            Long org = Long.valueOf(orgId);
            main.set("org", org);
            main.set("org_id", org);
            // tax_no is overwritten only when the org has a taxpayer number.
            String taxNo = TenantUtils.getTaxNoByOrgId(org);
            if (!isEmpty(taxNo)) {
                main.set("tax_no", taxNo);
            }
        }
        // Stops when adding users is off, or when there is neither a user id nor a non-zero rim
        // user.
        if (!addUser || (isEmpty(userId) && (rimUser == null || rimUser == 0))) {
            return;
        }
        long user = isEmpty(userId) ? 0L : Long.parseLong(userId);
        long rim = rimUser == null ? 0L : rimUser;
        DynamicObjectCollection users = main.getDynamicObjectCollection("collect_user_entry");
        for (DynamicObject u : users) {
            // A collector row counts as the same only when both ids match: with an existing row
            // (5, 0), adding user 5 with rim user 7 appends a new row.
            if (idOf(u.get("collect_user")) == user && idOf(u.get("rim_user")) == rim) {
                return;
            }
        }
        DynamicObject row = users.addNew();
        row.set("collect_user", user);
        row.set("rim_user", rim);
        row.set("collect_user_time", new Date());
    }

    /**
     * 发票扩展信息 ext_info（JSON）中设置一项，value 为 null 时移除该项
     */
    public static void setExtInfo(DynamicObject obj, String key, String value) {
        String extInfo = obj.getString("ext_info");
        JSONObject ext;
        try {
            // Blank, unparsable or non-object ext_info starts from an empty object, so any earlier
            // unreadable content is replaced.
            ext = isEmpty(extInfo) ? new JSONObject() : JSON.parseObject(extInfo);
        } catch (RuntimeException e) {
            ext = new JSONObject();
        }
        if (ext == null) {
            ext = new JSONObject();
        }
        if (value == null) {
            ext.remove(key);
        } else {
            ext.put(key, value);
        }
        // Written back as a JSON string on obj; nothing is saved here.
        obj.set("ext_info", ext.toJSONString());
    }

    /**
     * One uncheck row per serial, updated in place on later saves; its primary key is returned as
     * unCheckId.
     */
    private Object saveUncheck(String serialNo, JSONObject data, String source) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(UNCHECK_ENTITY,
                new QFilter[] { new QFilter("serial_no", "=", serialNo) });
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(UNCHECK_ENTITY);
            row.set("serial_no", serialNo);
            row.set("create_time", new Date());
        }
        // check_result joins code and text: errcode E1 with description "mismatch" gives
        // "[E1]mismatch", and a missing part is left out.
        row.set("check_result", (isEmpty(data.getString("errcode")) ? "" : "[" + data.getString("errcode") + "]")
                + (isEmpty(data.getString("description")) ? "" : data.getString("description")));
        row.set("invoice_type", invoiceType);
        row.set("resource", source);
        // The uncheck row is set to delete "0" on every save, including updates.
        row.set("delete", "0");
        SaveServiceHelper.save(new DynamicObject[] { row });
        return row.getPkValue();
    }

    private void saveFile(String serialNo, JSONObject data) {
        boolean hasFile = false;
        // No file row is written unless at least one file field is non-blank.
        for (String f : FILE_FIELDS) {
            if (!isEmpty(data.getString(f))) {
                hasFile = true;
                break;
            }
        }
        if (!hasFile) {
            return;
        }
        DynamicObject file = BusinessDataServiceHelper.loadSingle(FILE_ENTITY,
                new QFilter[] { new QFilter("serial_no", "=", serialNo) });
        if (file == null) {
            file = BusinessDataServiceHelper.newDynamicObject(FILE_ENTITY);
            file.set("serial_no", serialNo);
            file.set("tenant_no", TenantUtils.getTenantNo());
            file.set("create_time", new Date());
        }
        // Only non-blank values are written, so a later save without a URL keeps the stored one.
        for (String f : FILE_FIELDS) {
            String v = data.getString(f);
            if (!isEmpty(v)) {
                // fileName and originalFileName both go to original_filename; every other key uses
                // its database name from InvoiceConvertService.toDbKey.
                file.set("originalFileName".equals(f) || "fileName".equals(f) ? "original_filename"
                        : InvoiceConvertService.toDbKey(f), v);
            }
        }
        file.set("invoice_type", invoiceType);
        file.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] { file });
    }

    /**
     * Copies only keys whose database name is in MAIN_FIELDS and whose value is non-null, so a
     * null in the input never clears a main column.
     */
    private static void fillMain(DynamicObject main, JSONObject data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String dbKey = InvoiceConvertService.toDbKey(e.getKey());
            if (MAIN_FIELDS.contains(dbKey) && e.getValue() != null) {
                main.set(dbKey, dbValue(dbKey, e.getValue()));
            }
        }
    }

    private static void fillDetail(DynamicObject detail, JSONObject data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String k = e.getKey();
            // Transient flow fields, file fields, nulls and nested objects are not type-table
            // columns and are skipped.
            if (TRANSIENT_FIELDS.contains(k) || FILE_FIELDS.contains(k) || e.getValue() == null
                    || e.getValue() instanceof JSONObject || e.getValue() instanceof Map) {
                continue;
            }
            // Lists are skipped here too; the items array is handled separately below.
            if (e.getValue() instanceof JSONArray || e.getValue() instanceof List) {
                continue;
            }
            // Every remaining key is written under its database name, with the value converted by
            // dbValue.
            String dbKey = InvoiceConvertService.toDbKey(k);
            detail.set(dbKey, dbValue(dbKey, e.getValue()));
        }
        JSONArray items = data.getJSONArray("items");
        if (items != null) {
            DynamicObjectCollection rows = detail.getDynamicObjectCollection("items");
            // A present items array replaces all stored item rows, and an empty array clears them;
            // without items, the stored rows stay.
            rows.clear();
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                DynamicObject row = rows.addNew();
                for (Map.Entry<String, Object> e : item.entrySet()) {
                    String dbKey = InvoiceConvertService.toDbKey(e.getKey());
                    row.set(dbKey, dbValue(dbKey, e.getValue()));
                }
            }
        }
    }

    /** 日期字段转为日期（空的为 null），金额字段转为数值，其余原样 */
    static Object dbValue(String dbKey, Object v) {
        // Null stays null.
        if (v == null) {
            return null;
        }
        // Keys ending in "date" become Date: blank text gives null, and unparsable text is
        // returned unchanged.
        if ((dbKey.endsWith("_date") || dbKey.endsWith("date")) && !(v instanceof Date)) {
            if (v.toString().trim().isEmpty()) {
                return null;
            }
            Date d = toDate(v);
            return d == null ? v : d;
        }
        // Keys ending in "amount" or "price" become BigDecimal after commas are removed:
        // "1,234.50" → 1234.50. Text that still fails is returned unchanged.
        if ((dbKey.endsWith("amount") || dbKey.endsWith("price")) && !(v instanceof BigDecimal)) {
            try {
                return new BigDecimal(v.toString().replace(",", "").trim());
            } catch (NumberFormatException e) {
                return v;
            }
        }
        return v;
    }

    /**
     * Returns null when no pattern parses the value.
     */
    static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        // Numbers are read as epoch milliseconds.
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd", "yyyy年MM月dd日", "yyyy/MM/dd" };
        for (String p : patterns) {
            // A pattern is tried only when the string has exactly its length, or when both contain
            // 年. A 10-character string tries "yyyy-MM-dd" then "yyyy/MM/dd"; the wrong separator
            // fails, so the next pattern is tried.
            if (s.length() == p.length() || (p.contains("年") && s.contains("年"))) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    // Strict parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them over.
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException e) {
                    // 尝试下一个格式
                }
            }
        }
        return null;
    }

    /** 发票代码+号码定位发票；没有代码的（电子发票等）按号码+类型 */
    private QFilter[] keyFilter(JSONObject data) {
        // Without an invoice number, no key filter is built and callers fall back to the serial
        // number.
        String invoiceNo = data.getString("invoiceNo");
        if (isEmpty(invoiceNo)) {
            return null;
        }
        String invoiceCode = data.getString("invoiceCode");
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("invoice_no", "=", invoiceNo));
        // Invoices without a code are matched by number within this instance's type.
        if (isEmpty(invoiceCode)) {
            filters.add(new QFilter("invoice_type", "=", invoiceType));
        } else {
            filters.add(new QFilter("invoice_code", "=", invoiceCode));
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * Returns the first of org_id, orgId and org that holds a positive number, or null when none
     * does.
     */
    private static Object orgOf(JSONObject data) {
        for (String k : new String[] { "org_id", "orgId", "org" }) {
            Long v = data.getLong(k);
            if (v != null && v > 0) {
                return v;
            }
        }
        return null;
    }

    /**
     * Reduces a reference to a long id: a DynamicObject by its primary key, a number directly,
     * text by parsing; null or non-numeric text gives 0.
     */
    private static long idOf(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? 0L : Long.parseLong(v.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Whitespace-only text counts as empty.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
