package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ExpenseStatusEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 开放接口传入发票数据的校验与转换：必填、格式、枚举值，驼峰字段转为发票表字段
 */
public class InvoiceCheckUtils {
    /** 报销状态 */
    public static final List<String> EXPENSE_STATUS_CHECK = expenseStatusCodes();
    /** 勾选状态 0-4 */
    public static final List<String> ZERO_FOUR_CHECK = allowed("0", "1", "2", "3", "4");
    /** 发票状态 0-8 */
    public static final List<String> INVOICE_STATS_CHECK = allowed("0", "1", "2", "3", "4", "5", "6", "7", "8");
    /** 抵扣用途 1抵扣 2不抵扣 */
    public static final List<String> ONE_TWO_CHECK = allowed("1", "2");
    /** 不抵扣原因 1-5 */
    public static final List<String> ONE_FIVE_CHECK = allowed("1", "2", "3", "4", "5");
    public static final List<String> ZERO_ONE_CHECK = allowed("0", "1");
    public static final List<String> ZERO_TWO_CHECK = allowed("0", "1", "2");

    private static final List<String> DATE_FIELDS = Arrays.asList("invoiceDate", "selectTime", "authenticateTime");
    private static final List<String> AMOUNT_FIELDS = Arrays.asList("invoiceAmount", "totalAmount", "totalTaxAmount",
            "effectiveTaxAmount");
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", "yyyy-MM-dd", "yyyyMMdd"};
    private static final String[] PERIOD_PATTERNS = {"yyyy-MM", "yyyyMM"};
    private static final String ITEMS = "items";

    /**
     * 必填校验，通过时为null。发票类型、号码、开票日期必填；增值税发票（号码非20位时）还须有发票代码。
     * serialNoEnough 为 true 且传了流水号时，发票由流水号确定，只校验发票类型。
     */
    public static ApiResult checkMust(JSONObject invoice, boolean serialNoEnough) {
        if (isBlank(invoice.getString("invoiceType"))) {
            return mustFail(ResManager.loadKDString("发票类型", "InvoiceCheckUtils_0", "imc-rim-common"));
        }
        if (serialNoEnough && !isBlank(invoice.getString("serialNo"))) {
            return null;
        }
        String invoiceNo = trim(invoice.getString("invoiceNo"));
        if (invoiceNo.isEmpty()) {
            return mustFail(ResManager.loadKDString("发票号码", "InvoiceCheckUtils_1", "imc-rim-common"));
        }
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        if (invoiceType != null && InputInvoiceTypeEnum.isVatType(invoiceType) && invoiceNo.length() != 20
                && isBlank(invoice.getString("invoiceCode"))) {
            return mustFail(ResManager.loadKDString("发票代码", "InvoiceCheckUtils_2", "imc-rim-common"));
        }
        if (isBlank(invoice.getString("invoiceDate"))) {
            return mustFail(ResManager.loadKDString("开票日期", "InvoiceCheckUtils_3", "imc-rim-common"));
        }
        return null;
    }

    /**
     * 格式校验，通过时为null：日期为 yyyy-MM-dd 或 yyyyMMdd（可带时分秒），税期为 yyyyMM，金额为数字
     */
    public static ApiResult checkFieldFormat(JSONObject invoice) {
        for (String field : DATE_FIELDS) {
            String value = trim(invoice.getString(field));
            if (!value.isEmpty() && parse(value, DATE_PATTERNS) == null) {
                return formatFail(field, value);
            }
        }
        String taxPeriod = trim(invoice.getString("taxPeriod"));
        if (!taxPeriod.isEmpty() && parse(taxPeriod, PERIOD_PATTERNS) == null) {
            return formatFail("taxPeriod", taxPeriod);
        }
        for (String field : AMOUNT_FIELDS) {
            String value = trim(invoice.getString(field));
            if (!value.isEmpty()) {
                try {
                    new BigDecimal(value);
                } catch (NumberFormatException e) {
                    return formatFail(field, value);
                }
            }
        }
        return null;
    }

    /**
     * 驼峰字段转为发票表字段（invoiceNo -> invoice_no），明细 items 同样转换；发票类型转为系统发票类型，
     * 日期与税期转为日期；已是下划线的字段保留且优先，invoiceIndex、expenseInfo、voucherInfo 等结构原样保留。
     */
    public static JSONObject conver(JSONObject invoice) {
        JSONObject result = new JSONObject(true);
        for (Map.Entry<String, Object> entry : invoice.entrySet()) {
            if (isSnake(entry.getKey()) && !ITEMS.equals(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, Object> entry : invoice.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (ITEMS.equals(key)) {
                result.put(key, value instanceof List ? convertItems((List<?>) value) : value);
                continue;
            }
            if (isSnake(key)) {
                continue;
            }
            if ("invoiceIndex".equals(key) || value instanceof Map || value instanceof List) {
                result.put(key, value);
                continue;
            }
            String field = toSnake(key);
            if (result.containsKey(field)) {
                continue;
            }
            if ("invoiceType".equals(key)) {
                value = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(value == null ? null : value.toString());
            } else if (DATE_FIELDS.contains(key) && value instanceof String) {
                Date date = parse(trim((String) value), DATE_PATTERNS);
                value = date == null ? value : date;
            } else if ("taxPeriod".equals(key) && value instanceof String) {
                Date period = parse(trim((String) value), PERIOD_PATTERNS);
                value = period == null ? value : period;
            }
            result.put(field, value);
        }
        return result;
    }

    /**
     * 证件号脱敏：18位证件号遮住第15位之前的 maskLength 位，其它长度遮住末两位；被遮住的原值存入 idNumMiddle
     * （已是遮住的值时保留原来的 idNumMiddle）
     */
    public static void encodeIDNumber(JSONObject invoice, String key, int maskLength) {
        String idNo = invoice.getString(key);
        if (idNo == null || idNo.length() < 2) {
            return;
        }
        int start;
        int end;
        if (idNo.length() == 18) {
            end = 14;
            start = end - maskLength;
        } else {
            end = idNo.length();
            start = end - 2;
        }
        String middle = idNo.substring(start, end);
        if (!middle.matches("\\*+")) {
            invoice.put("idNumMiddle", middle);
        }
        StringBuilder masked = new StringBuilder(idNo.substring(0, start));
        for (int i = start; i < end; i++) {
            masked.append('*');
        }
        invoice.put(key, masked.append(idNo.substring(end)).toString());
    }

    private static JSONArray convertItems(List<?> items) {
        JSONArray converted = new JSONArray(items.size());
        for (Object item : items) {
            converted.add(item instanceof Map ? conver(new JSONObject(castMap(item))) : item);
        }
        return converted;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object map) {
        return (Map<String, Object>) map;
    }

    private static ApiResult mustFail(String fieldName) {
        return ApiResult.fail(String.format(ResManager.loadKDString("%s不能为空。", "InvoiceCheckUtils_4", "imc-rim-common"),
                fieldName), ErrorType.PARAM_NULL.getCode());
    }

    private static ApiResult formatFail(String field, String value) {
        return ApiResult.fail(String.format(ResManager.loadKDString("字段%1$s格式有误：%2$s。", "InvoiceCheckUtils_5",
                "imc-rim-common"), field, value), ErrorType.PARAM_ERROR.getCode());
    }

    private static Date parse(String value, String[] patterns) {
        for (String pattern : patterns) {
            if (pattern.replace("'", "").length() != value.length()) {
                continue;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    private static String toSnake(String key) {
        StringBuilder sb = new StringBuilder(key.length() + 8);
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isSnake(String key) {
        return key.equals(key.toLowerCase());
    }

    private static List<String> expenseStatusCodes() {
        List<String> codes = new ArrayList<>(8);
        codes.add("");
        for (ExpenseStatusEnum status : ExpenseStatusEnum.values()) {
            codes.add(status.getCode());
        }
        return Collections.unmodifiableList(codes);
    }

    /** 未填（空）也允许 */
    private static List<String> allowed(String... codes) {
        List<String> list = new ArrayList<>(codes.length + 1);
        list.add("");
        list.addAll(Arrays.asList(codes));
        return Collections.unmodifiableList(list);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
