/*
 * Normalizes invoice JSON received from the invoice cloud into the shape the receiving-side save
 * expects, and pulls the verification fields out of such JSON. convert resolves the type code
 * first. It then passes the top-level map, and each line for types that carry lines, through
 * convertFields, which drops empty and nested values and routes date-like and amount-like keys
 * through toDate and toAmount. getInvoiceCheckPart reuses the same two helpers, so dates and
 * amounts are read alike in both paths.
 */
package kd.imc.rim.common.invoice.model;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票云的发票数据（小程序采集推送的、查验得到的）转为收票保存用的发票JSON，以及取出其中的查验要素。
 */
public class ConvertFieldUtil {

    /** 数据已由发票云查验通过 */
    public static final String VERIFIED = "2";

    /**
     * toDate tries these in order, but only a pattern whose length equals the text's; the pattern
     * with Chinese characters is tried at any length, so text with a one-digit month or day can
     * still reach it.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd", "yyyy/MM/dd", "yyyy年MM月dd日"};

    private ConvertFieldUtil() {
    }

    /**
     * 按发票的类型（数据中的 invoiceType，发票云类型或系统编码）所在实体转换：发票类型转为系统编码，日期统一为 yyyy-MM-dd，
     * 金额、单价转为数值，去掉空值和推送附带的非发票数据（列表、对象）；明细行（items）只保留在有明细的发票类型上。
     * type 为 "2" 的数据已查验，以查验结果为准；其他（"1"，采集所得、未查验或无需查验）缺不含税金额时以价税合计减税额补上。
     *
     * @param clazz 该类型数据的载体，为空时类型不认识，数据原样返回（副本）
     */
    public static JSONObject convert(Class<?> clazz, JSONObject source, String type) {
        if (source == null) {
            return new JSONObject();
        }
        // invoiceType may hold an invoice-cloud type or a system code; when the type is not
        // recognized, code or entity ends up null.
        Long code = InvoiceSaveService.toTypeCode(source.getString("invoiceType"));
        String entity = code == null ? null : InputInvoiceTypeEnum.getEntity(code);
        if (clazz == null || entity == null) {
            // When the type is unrecognized, the data comes back as a copy with no field
            // conversion.
            return (JSONObject) source.clone();
        }
        JSONObject invoice = convertFields(source);
        invoice.put("invoiceType", code);
        JSONArray items = source.getJSONArray("items");
        // convertFields drops lists, so items is rebuilt here only for types listed by
        // getDetialType; for other types the result has no items key.
        if (items != null && Arrays.asList(InputInvoiceTypeEnum.getDetialType()).contains(InputInvoiceTypeEnum.getInvoiceType(code))) {
            JSONArray rows = new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                rows.add(convertFields(items.getJSONObject(i)));
            }
            invoice.put("items", rows);
        }
        // Only unverified data gets the derived amount, and only when both totals converted to
        // numbers; e.g. totalAmount 113 and totalTaxAmount 13 give invoiceAmount 100.
        if (!VERIFIED.equals(type) && invoice.get("invoiceAmount") == null && invoice.get("totalAmount") instanceof BigDecimal
                && invoice.get("totalTaxAmount") instanceof BigDecimal) {
            invoice.put("invoiceAmount", invoice.getBigDecimal("totalAmount").subtract(invoice.getBigDecimal("totalTaxAmount")));
        }
        return invoice;
    }

    /**
     * 发票的查验要素：代码、号码、类型（没有时按代码号码推断）、开票日期、不含税金额（没有时价税合计）、校验码后6位；
     * 没有号码、开票日期，或类型不需要查验时为null。
     */
    public static CheckParam getInvoiceCheckPart(JSONObject invoice) {
        if (invoice == null || StringUtils.isBlank(invoice.getString("invoiceNo"))) {
            return null;
        }
        String invoiceCode = invoice.getString("invoiceCode");
        String invoiceNo = invoice.getString("invoiceNo").trim();
        Long type = InvoiceSaveService.toTypeCode(invoice.getString("invoiceType"));
        if (type == null || type == 0L) {
            // A missing or zero type is inferred from the code and number, then mapped to a system
            // code.
            type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo));
        }
        Object invoiceDate = toDate(invoice.get("invoiceDate"));
        // toDate returns unrecognized text unchanged, so only a missing or blank date ends here; a
        // date in an unknown format goes into the result as written.
        if (!InputInvoiceTypeEnum.needCheck(type) || invoiceDate == null || StringUtils.isBlank(invoiceDate.toString())) {
            return null;
        }
        Object amount = toAmount(invoice.get("invoiceAmount"));
        // Falls back to totalAmount when invoiceAmount is absent or not numeric; if neither
        // converts, the amount passed on is null.
        if (!(amount instanceof BigDecimal)) {
            amount = toAmount(invoice.get("totalAmount"));
        }
        String checkCode = StringUtils.trimToEmpty(invoice.getString("checkCode"));
        // Keeps the last six characters, e.g. a 20-character code becomes its characters 15 to 20;
        // a shorter one stays whole.
        if (checkCode.length() > 6) {
            checkCode = checkCode.substring(checkCode.length() - 6);
        }
        return new CheckParam(invoiceCode, invoiceNo, type, invoiceDate.toString(),
                amount instanceof BigDecimal ? (BigDecimal) amount : null, checkCode, invoice);
    }

    private static JSONObject convertFields(JSONObject source) {
        // The ordered JSONObject keeps the keys in source order.
        JSONObject target = new JSONObject(true);
        if (source == null) {
            return target;
        }
        for (Map.Entry<String, Object> e : source.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            // Nested objects and arrays, items among them, are left out, as are null keys and
            // values.
            if (key == null || value == null || value instanceof Map || value instanceof Iterable) {
                continue;
            }
            if (value instanceof String) {
                value = ((String) value).trim();
                if (((String) value).isEmpty()) {
                    continue;
                }
            }
            String lower = key.toLowerCase();
            // The suffix match ignores case, so invoiceDate, taxAmount and unitPrice are all
            // converted.
            if (lower.endsWith("date")) {
                value = toDate(value);
            } else if (lower.endsWith("amount") || lower.endsWith("price")) {
                value = toAmount(value);
            }
            target.put(key, value);
        }
        return target;
    }

    /** 日期文本统一为 yyyy-MM-dd，认不出的原样 */
    private static Object toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof java.util.Date) {
            // A Date object keeps only its day part.
            return new SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value);
        }
        String text = value.toString().trim();
        for (String pattern : DATE_PATTERNS) {
            if (text.length() != pattern.length() && !pattern.contains("年")) {
                continue;
            }
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                // Strict parsing makes an out-of-range month or day fail and move on to the next
                // pattern instead of rolling over; the output drops any time part.
                format.setLenient(false);
                return new SimpleDateFormat("yyyy-MM-dd").format(format.parse(text));
            } catch (ParseException ex) {
                // 换下一个格式
            }
        }
        // Trimmed text comes back unchanged when no pattern fits.
        return text;
    }

    /** 金额转为数值（去掉千分位），不是数值的原样 */
    private static Object toAmount(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        try {
            // Thousands separators are removed, e.g. "1,234.50" becomes 1234.50; other number
            // types go through their text, so an Integer 100 becomes 100.
            return new BigDecimal(value.toString().trim().replace(",", ""));
        } catch (NumberFormatException ex) {
            // Non-numeric text is returned as is, which is why callers test for BigDecimal.
            return value;
        }
    }
}
