/*
 * Turns invoice records into the JSON shape used outside the database. toMap flattens a
 * DynamicObject's properties, and putAll merges the main, type and file maps so that main values
 * win. convert renames each key with toJsonKey, formats each value with toJsonValue, and sets
 * invoiceType to the mapped type code. An instance carries a fixed invoice type and an optional
 * field whitelist from newInstance; the static helpers hold no state and can be used on their own.
 */
package kd.imc.rim.common.invoice.query.convert;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 发票数据转换：数据库字段（下划线命名）转为发票JSON（驼峰命名），发票类型转为发票云类型。
 */
public class InvoiceConvertService {

    /** 保持原名的字段（调用方按数据库字段名读取） */
    private static final Set<String> KEEP_NAMES = new HashSet<>(Arrays.asList("org_id", "tax_no", "collect_type", "resource",
            "delete", "invoice_info", "ext_info", "tenant_no"));

    /** 数据库字段与发票JSON字段名不按规则对应的 */
    private static final Map<String, String> DB_TO_JSON = new HashMap<>(8);

    /** 只有日期部分的字段 */
    private static final Set<String> DATE_FIELDS = new HashSet<>(Arrays.asList("invoice_date", "due_date", "issue_date",
            "train_date", "check_date"));

    static {
        // These mappings are checked before KEEP_NAMES and the underscore rule. "org" becomes
        // "org_id", and "originalFileName" keeps the irregular split that the camel-case rule
        // would not produce.
        DB_TO_JSON.put("id", "mainId");
        DB_TO_JSON.put("original_filename", "originalFileName");
        DB_TO_JSON.put("org", "org_id");
    }

    /**
     * When non-null, this overrides the record's own invoice_type in convert.
     */
    private final Long invoiceType;

    /** 只返回这些发票字段，为空时全部返回 */
    private final Set<String> onlyFields;

    private InvoiceConvertService(Long invoiceType, Set<String> onlyFields) {
        this.invoiceType = invoiceType;
        this.onlyFields = onlyFields;
    }

    public static InvoiceConvertService newInstance(Long invoiceType) {
        return newInstance(invoiceType, null);
    }

    /**
     * @param fields 需要的发票字段（集合或逗号分隔），为空时全部字段
     */
    public static InvoiceConvertService newInstance(Long invoiceType, Object fields) {
        // A collection gives one trimmed entry per element. A string is stripped of spaces and
        // split on commas, so " a, b " gives {a, b}. Any other value, or a blank string, leaves
        // null, meaning all fields. An empty collection gives an empty set, so no field and no
        // invoiceType is output.
        Set<String> only = null;
        if (fields instanceof Collection) {
            only = new HashSet<>();
            for (Object f : (Collection<?>) fields) {
                only.add(String.valueOf(f).trim());
            }
        } else if (fields instanceof String && !((String) fields).trim().isEmpty()) {
            only = new HashSet<>(Arrays.asList(((String) fields).replace(" ", "").split(",")));
        }
        return new InvoiceConvertService(invoiceType, only);
    }

    /**
     * 主表、类型表、文件表合并后转为发票JSON，主表的值优先
     */
    public JSONObject convert(DynamicObject main, DynamicObject detail, DynamicObject file) {
        // Main is taken first, so its values win; detail then fills the gaps before file, so for a
        // field missing from main the type table beats the file table. The id of detail and file
        // never enters.
        Map<String, Object> map = toMap(main);
        putAll(map, toMap(detail));
        putAll(map, toMap(file));
        return convert(map);
    }

    public JSONObject convert(Map<String, Object> map) {
        JSONObject invoice = new JSONObject();
        if (map == null) {
            return invoice;
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String key = e.getKey();
            // These two keys are always dropped, even when onlyFields lists their JSON names.
            if (key == null || "mul_class".equals(key) || "collect_user_entry".equals(key)) {
                continue;
            }
            String jsonKey = toJsonKey(key);
            // The whitelist is matched after renaming: the database key "invoice_no" passes only
            // if "invoiceNo" is listed.
            if (onlyFields != null && !onlyFields.contains(jsonKey)) {
                continue;
            }
            invoice.put(jsonKey, toJsonValue(key, e.getValue()));
        }
        // Without a fixed type, the record's invoice_type is used; toLong accepts numbers, numeric
        // strings or a referenced object's primary key.
        Long type = invoiceType;
        if (type == null && map.get("invoice_type") != null) {
            type = toLong(map.get("invoice_type"));
        }
        if (type != null && (onlyFields == null || onlyFields.contains("invoiceType"))) {
            String awsType = InputInvoiceTypeEnum.getAwsType(type);
            // This overwrites any invoiceType the loop copied from invoice_type. A type with no
            // mapped code is output as its decimal string, for example "101".
            invoice.put("invoiceType", awsType == null || awsType.isEmpty() ? String.valueOf(type) : awsType);
        }
        return invoice;
    }

    /**
     * 把 source 中 target 没有值的字段补进 target（id 除外），用于主表合并文件表、类型表
     */
    public static void putAll(Map<String, Object> target, Map<String, Object> source) {
        if (target == null || source == null) {
            return;
        }
        for (Map.Entry<String, Object> e : source.entrySet()) {
            if ("id".equals(e.getKey()) || e.getValue() == null) {
                continue;
            }
            Object old = target.get(e.getKey());
            // A target value counts as missing only when null or the empty string, so "" in main
            // is filled from source but "0" or a zero number is kept. Null source values and id
            // are never copied, so main's id stays.
            if (old == null || (old instanceof String && ((String) old).isEmpty())) {
                target.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * 脱敏：保留前3位和后4位，较短的值保留首尾各1位
     */
    public static Object encrypt(Object value) {
        // Worked examples: "ab" gives "*b"; "abc" gives "a*c"; a 7-character value keeps its first
        // and last character; "12345678901" (11 characters) keeps 3 and 4 characters and gives
        // "123****8901". An 8-character value gets one star.
        if (value == null) {
            return null;
        }
        String s = value.toString();
        if (s.length() <= 2) {
            return s.isEmpty() ? s : "*" + s.substring(1);
        }
        int head = s.length() > 7 ? 3 : 1;
        int tail = s.length() > 7 ? 4 : 1;
        StringBuilder sb = new StringBuilder(s.substring(0, head));
        for (int i = head; i < s.length() - tail; i++) {
            sb.append('*');
        }
        return sb.append(s.substring(s.length() - tail)).toString();
    }

    /** 数据库字段名转发票JSON字段名 */
    public static String toJsonKey(String dbKey) {
        String mapped = DB_TO_JSON.get(dbKey);
        if (mapped != null) {
            return mapped;
        }
        // Keys without an underscore, such as "amount", pass unchanged.
        if (KEEP_NAMES.contains(dbKey) || dbKey.indexOf('_') < 0) {
            return dbKey;
        }
        StringBuilder sb = new StringBuilder(dbKey.length());
        boolean upper = false;
        // Each underscore is dropped and capitalises the next character: "total_amount" gives
        // "totalAmount". Several underscores in a row capitalise once, and a trailing underscore
        // simply disappears.
        for (char c : dbKey.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /** 发票JSON字段名转数据库字段名，已含下划线或全大写的原样返回 */
    public static String toDbKey(String jsonKey) {
        // Examples: "totalAmount" gives "total_amount"; "mainId" gives "id" through the map;
        // "originalFileName" gives "original_filename" rather than "original_file_name".
        if (jsonKey.indexOf('_') >= 0 || jsonKey.equals(jsonKey.toUpperCase())) {
            return jsonKey;
        }
        for (Map.Entry<String, String> e : DB_TO_JSON.entrySet()) {
            if (e.getValue().equals(jsonKey) && !"org".equals(e.getKey())) {
                return e.getKey();
            }
        }
        StringBuilder sb = new StringBuilder(jsonKey.length() + 4);
        for (char c : jsonKey.toCharArray()) {
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static Object toJsonValue(String dbKey, Object value) {
        if (value instanceof Date) {
            // Fields listed in DATE_FIELDS lose their time part; other dates keep it. A new
            // SimpleDateFormat is made per value because that class is not thread-safe, and it
            // formats in the JVM's default time zone.
            String pattern = DATE_FIELDS.contains(dbKey) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            return new SimpleDateFormat(pattern).format((Date) value);
        }
        if (value instanceof DynamicObject) {
            // A reference field is reduced to its primary key value.
            return ((DynamicObject) value).getPkValue();
        }
        // An entry collection becomes an array of objects with converted keys and no row id.
        // Nested collections are converted recursively, and onlyFields is not applied inside rows.
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                JSONObject r = new JSONObject();
                for (Map.Entry<String, Object> e : toMap(row).entrySet()) {
                    if (!"id".equals(e.getKey())) {
                        r.put(toJsonKey(e.getKey()), toJsonValue(e.getKey(), e.getValue()));
                    }
                }
                rows.add(r);
            }
            return rows;
        }
        return value;
    }

    /** 数据包的全部属性值，按属性名 */
    public static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>(32);
        if (obj != null) {
            // Keys are the entity type's property names, in property order; values are whatever
            // get returns, including nested objects and collections.
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                map.put(p.getName(), obj.get(p.getName()));
            }
        }
        return map;
    }

    private static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        try {
            // BigDecimal accepts "101" and "101.0"; any fraction is truncated. Text that is not
            // numeric yields null, so convert adds no invoiceType.
            return v == null ? null : new BigDecimal(v.toString().trim()).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
