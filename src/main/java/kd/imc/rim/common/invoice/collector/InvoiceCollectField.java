/*
 * Maps invoice JSON field names to form control ids for the invoice edit form and the overseas
 * entry form. Each static array lists pairs of JSON field and control base name. TYPE_FIELDS
 * assigns one array to each invoice type, with several types sharing one, and controlSuffix adds
 * the per-type suffix when toMap builds the map. The overseas entry arrays use no suffix, since
 * their control ids already differ. The class holds no state beyond these tables, which are filled
 * once in the static block.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 发票编辑、海外发票录入界面的字段：发票JSON字段名 → 界面控件标识。
 * 编辑界面每种发票类型一组控件，控件标识为“字段_发票云类型”，如专票 invoiceno_4；其他发票用 _11，
 * 电子通用机打发票与纸质通用机打发票共用 _6 的控件；
 * 键含逗号时一个控件对应多个发票字段（显示取最后一个有值的，修改写入全部）。
 */
public final class InvoiceCollectField {

    /** 金额字段，编辑界面显示两位小数 */
    private static final List<String> AMOUNT_FIELDS = Collections.unmodifiableList(Arrays.asList("invoiceAmount", "totalAmount",
            "totalTaxAmount", "taxAmount", "ticketPrice", "detailAmount"));

    /** 只读时脱敏显示的控件（前缀） */
    private static final List<String> ENCRYPT_FIELDS = Arrays.asList("buyeraccount", "saleraccount");

    /**
     * Each row is {JSON field, control base name}, and the returned maps keep the row order. This
     * set is shared by the paper and electronic VAT types and by the toll and financial invoices
     * registered below.
     */
    private static final String[][] VAT = { { "invoiceCode", "invoicecode" }, { "invoiceNo", "invoiceno" },
            { "invoiceDate", "invoicedate" }, { "invoiceAmount", "invoiceamount" }, { "totalTaxAmount", "totaltaxamount" },
            { "totalAmount", "totalamount" }, { "checkCode", "checkcode" }, { "buyerName", "buyername" },
            { "buyerTaxNo", "buyertaxno" }, { "buyerAccount", "buyeraccount" }, { "salerName", "salername" },
            { "salerTaxNo", "salertaxno" }, { "salerAccount", "saleraccount" }, { "remark", "remark" } };

    /**
     * ELECTRIC has no invoiceCode or checkCode row, so those controls never appear for the three
     * types that use it.
     */
    private static final String[][] ELECTRIC = { { "invoiceNo", "invoiceno" }, { "invoiceDate", "invoicedate" },
            { "invoiceAmount", "invoiceamount" }, { "totalTaxAmount", "totaltaxamount" }, { "totalAmount", "totalamount" },
            { "buyerName", "buyername" }, { "buyerTaxNo", "buyertaxno" }, { "salerName", "salername" },
            { "salerTaxNo", "salertaxno" }, { "remark", "remark" } };

    /**
     * Shared by paper and electronic motor vehicle invoices; each type still takes its suffix from
     * its own cloud type.
     */
    private static final String[][] MOTOR = { { "invoiceCode", "invoicecode" }, { "invoiceNo", "invoiceno" },
            { "invoiceDate", "invoicedate" }, { "invoiceAmount", "invoiceamount" }, { "totalTaxAmount", "totaltaxamount" },
            { "totalAmount", "totalamount" }, { "buyerName", "buyername" }, { "buyerTaxNo", "buyertaxno" },
            { "salerName", "salername" }, { "salerTaxNo", "salertaxno" }, { "vehicleType", "vehicletype" } };

    private static final String[][] USEDCAR = { { "invoiceCode", "invoicecode" }, { "invoiceNo", "invoiceno" },
            { "invoiceDate", "invoicedate" }, { "totalAmount", "totalamount" }, { "buyerName", "buyername" },
            { "buyerTaxNo", "buyertaxno" }, { "salerName", "salername" }, { "salerTaxNo", "salertaxno" },
            { "licensePlate", "licenseplate" } };

    /**
     * Used for both general machine-printed types, and controlSuffix gives both the same suffix,
     * so they share controls.
     */
    private static final String[][] GENERAL = { { "invoiceCode", "invoicecode" }, { "invoiceNo", "invoiceno" },
            { "invoiceDate", "invoicedate" }, { "totalAmount", "totalamount" }, { "buyerName", "buyername" },
            { "salerName", "salername" }, { "remark", "remark" } };

    private static final String[][] TAXI = { { "invoiceCode", "invoicecode" }, { "invoiceNo", "invoiceno" },
            { "invoiceDate", "invoicedate" }, { "totalAmount", "totalamount" }, { "startTime", "starttime" },
            { "endTime", "endtime" }, { "place", "place" } };

    /**
     * QUOTA has neither date nor tax rows: only code, number, total and place.
     */
    private static final String[][] QUOTA = { { "invoiceCode", "invoicecode" }, { "invoiceNo", "invoiceno" },
            { "totalAmount", "totalamount" }, { "place", "place" } };

    private static final String[][] ROAD_BRIDGE = { { "invoiceCode", "invoicecode" }, { "invoiceNo", "invoiceno" },
            { "invoiceDate", "invoicedate" }, { "totalAmount", "totalamount" }, { "entrance", "entrance" }, { "exit", "exit" } };

    /**
     * TRAIN has no invoiceDate row, unlike TRAIN_ELE.
     */
    private static final String[][] TRAIN = { { "invoiceNo", "invoiceno" }, { "trainTime", "traintime" },
            { "stationGetOn", "stationgeton" }, { "stationGetOff", "stationgetoff" }, { "trainNum", "trainnum" },
            { "seat", "seat" }, { "customerName", "customername" }, { "customerIdentityNum", "customeridentitynum" },
            { "totalAmount", "totalamount" } };

    private static final String[][] TRAIN_REFUND = { { "invoiceNo", "invoiceno" }, { "invoiceDate", "invoicedate" },
            { "customerName", "customername" }, { "totalAmount", "totalamount" } };

    private static final String[][] TRAIN_ELE = { { "invoiceNo", "invoiceno" }, { "invoiceDate", "invoicedate" },
            { "buyerName", "buyername" }, { "buyerTaxNo", "buyertaxno" }, { "detailAmount", "detailamount" },
            { "taxAmount", "taxamount" }, { "totalAmount", "totalamount" }, { "trainTime", "traintime" },
            { "stationGetOn", "stationgeton" }, { "stationGetOff", "stationgetoff" }, { "trainNum", "trainnum" },
            { "seat", "seat" }, { "customerName", "customername" }, { "customerIdentityNum", "customeridentitynum" } };

    private static final String[][] AIR = { { "invoiceNo", "invoiceno" }, { "invoiceDate", "invoicedate" },
            { "customerName", "customername" }, { "customerIdentityNum", "customeridentitynum" },
            { "invoiceAmount", "invoiceamount" }, { "totalTaxAmount", "totaltaxamount" }, { "totalAmount", "totalamount" } };

    /**
     * The comma key names two JSON fields for one date control; toMap stores it unchanged as a
     * single key.
     */
    private static final String[][] AIR_ELE = { { "invoiceNo", "invoiceno" }, { "invoiceDate,issueDate", "invoicedate" },
            { "buyerName", "buyername" }, { "buyerTaxNo", "buyertaxno" }, { "ticketPrice", "ticketprice" },
            { "invoiceAmount", "invoiceamount" }, { "taxAmount", "taxamount" }, { "totalAmount", "totalamount" },
            { "seatGradeName", "seatgradename" }, { "customerName", "customername" },
            { "customerIdentityNum", "customeridentitynum" } };

    /**
     * Boat and transport invoices both use this set.
     */
    private static final String[][] PASSENGER = { { "invoiceCode", "invoicecode" }, { "invoiceNo", "invoiceno" },
            { "invoiceDate", "invoicedate" }, { "totalAmount", "totalamount" }, { "stationGetOn", "stationgeton" },
            { "stationGetOff", "stationgetoff" }, { "customerName", "customername" } };

    private static final String[][] TAX_PROOF = { { "invoiceNo", "invoiceno" }, { "invoiceDate", "invoicedate" },
            { "totalAmount", "totalamount" }, { "salerName", "salername" } };

    /**
     * salerTaxNo is listed first, so it leads the returned map.
     */
    private static final String[][] WITHHOLDING = { { "salerTaxNo", "salertaxno" }, { "invoiceNo", "invoiceno" },
            { "invoiceDate", "invoicedate" }, { "invoiceAmount", "invoiceamount" }, { "totalTaxAmount", "totaltaxamount" },
            { "totalAmount", "totalamount" }, { "salerName", "salername" }, { "buyerName", "buyername" } };

    private static final String[][] HGJKS = { { "invoiceNo", "invoiceno" }, { "invoiceDate", "invoicedate" },
            { "invoiceAmount", "invoiceamount" }, { "totalTaxAmount", "totaltaxamount" }, { "buyerName", "buyername" },
            { "buyerTaxNo", "buyertaxno" } };

    private static final String[][] OTHER = { { "invoiceCode", "invoicecode" }, { "invoiceNo", "invoiceno" },
            { "invoiceDate", "invoicedate" }, { "totalAmount", "totalamount" }, { "remark", "remark" } };

    /**
     * OVERSEA serves the edit form; OVERSEA_ENTER below has the same JSON fields but different
     * control ids for the entry form.
     */
    private static final String[][] OVERSEA = { { "invoiceNo", "invoiceno" }, { "invoiceDate", "invoicedate" },
            { "totalAmount", "totalamount" }, { "totalTaxAmount", "totaltaxamount" }, { "currencyName", "currency" },
            { "buyerName", "buyername" }, { "salerName", "salername" }, { "dueDate", "duedate" } };

    /** 海外发票录入界面：海外发票 */
    private static final String[][] OVERSEA_ENTER = { { "invoiceNo", "invoiceno" }, { "invoiceDate", "invoicedate" },
            { "totalAmount", "totalamount" }, { "totalTaxAmount", "totaltaxamount" }, { "currencyName", "currency" },
            { "buyerName", "buyer_name" }, { "salerName", "saler_name" }, { "dueDate", "due_date" } };

    /** 海外发票录入界面：海外收据 */
    private static final String[][] RECEIPT_ENTER = { { "invoiceNo", "invoiceno1" }, { "invoiceDate", "invoicedate1" },
            { "totalAmount", "totalamount1" }, { "totalTaxAmount", "totaltaxamount1" }, { "invoiceAmount", "notaxamount1" },
            { "currencyName", "currency1" }, { "salerTaxNo", "saler_taxno1" }, { "salerName", "saler_name1" } };

    /**
     * Insertion order is kept, so getAllInvoiceField returns controls in the order the types are
     * registered. Types not registered here have no edit-form fields.
     */
    private static final Map<InputInvoiceTypeEnum, String[][]> TYPE_FIELDS = new LinkedHashMap<>(40);

    static {
        // All VAT types use one shared array object; the arrays are never changed after this
        // block.
        for (InputInvoiceTypeEnum t : new InputInvoiceTypeEnum[] { InputInvoiceTypeEnum.SPECIAL_PAPER,
                InputInvoiceTypeEnum.ORDINARY_PAPER, InputInvoiceTypeEnum.ORDINARY_ROLL, InputInvoiceTypeEnum.SPECIAL_ELECTRON,
                InputInvoiceTypeEnum.ORDINARY_ELECTRON, InputInvoiceTypeEnum.TOLL_ELECTRON, InputInvoiceTypeEnum.FINANCIAL_INVOICE }) {
            TYPE_FIELDS.put(t, VAT);
        }
        for (InputInvoiceTypeEnum t : new InputInvoiceTypeEnum[] { InputInvoiceTypeEnum.ELECTRIC_SPECIAL,
                InputInvoiceTypeEnum.ELECTRIC_ORDINARY, InputInvoiceTypeEnum.TOLL_ELE_INVOICE }) {
            TYPE_FIELDS.put(t, ELECTRIC);
        }
        TYPE_FIELDS.put(InputInvoiceTypeEnum.MOTOR_INVOICE, MOTOR);
        // Paper and electronic variants of motor, used-car and general invoices share an array but
        // still get separate suffixes unless controlSuffix says otherwise.
        TYPE_FIELDS.put(InputInvoiceTypeEnum.MOTOR_ELE_INVOICE, MOTOR);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.USEDCAR_INVOICE, USEDCAR);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE, USEDCAR);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.GENERAL_PAPER, GENERAL);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.GENERAL_ELECTRON, GENERAL);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.TAXI_INVOICE, TAXI);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.QUOTA_INVOICE, QUOTA);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.ROAD_BRIDGE, ROAD_BRIDGE);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.TRAIN_INVOICE, TRAIN);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.TRAIN_REFUND, TRAIN_REFUND);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE, TRAIN_ELE);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.AIR_INVOICE, AIR);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.AIR_ELE_INVOICE, AIR_ELE);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.BOAT_INVOICE, PASSENGER);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.TRANSPORT_INVOICE, PASSENGER);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.TAX_PROOF, TAX_PROOF);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.WITHHOLDING, WITHHOLDING);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.HGJKS, HGJKS);
        TYPE_FIELDS.put(InputInvoiceTypeEnum.OTHER_INVOICE, OTHER);
        // OVERSEA_RECEIPT is not registered, so it has no edit-form fields here; its fields come
        // only from getOverSeaAndRecField.
        TYPE_FIELDS.put(InputInvoiceTypeEnum.OVERSEA_INVOICE, OVERSEA);
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private InvoiceCollectField() {
    }

    /**
     * 编辑界面上一种发票类型的字段：发票JSON字段名 → 控件标识；未知类型为空
     */
    public static Map<String, String> getInvoiceField(Long invoiceType) {
        // A null or unknown code, or a type missing from TYPE_FIELDS, gives a new empty map. For a
        // type whose cloud type is 4, invoiceNo maps to invoiceno_4.
        InputInvoiceTypeEnum type = invoiceType == null ? null : InputInvoiceTypeEnum.getInvoiceType(invoiceType);
        String[][] fields = type == null ? null : TYPE_FIELDS.get(type);
        if (fields == null) {
            return new LinkedHashMap<>(0);
        }
        return toMap(fields, controlSuffix(type));
    }

    /** 编辑界面全部发票类型的控件 */
    public static Set<String> getAllInvoiceField() {
        // The set drops duplicates, so the controls shared by GENERAL_PAPER and GENERAL_ELECTRON
        // appear once.
        Set<String> all = new LinkedHashSet<>(256);
        for (Map.Entry<InputInvoiceTypeEnum, String[][]> e : TYPE_FIELDS.entrySet()) {
            all.addAll(toMap(e.getValue(), controlSuffix(e.getKey())).values());
        }
        return all;
    }

    public static List<String> getAmountField() {
        // The list is unmodifiable, so callers cannot add amount fields through it.
        return AMOUNT_FIELDS;
    }

    /**
     * 控件是否脱敏显示：银行账号类控件在不可编辑时脱敏
     */
    public static Boolean encryptField(String controlKey, Boolean editAllow) {
        // A null control gives false, and an editAllow of null or false counts as read-only.
        // Matching is by prefix, so buyeraccount_4 is masked when it is not editable.
        if (controlKey == null || Boolean.TRUE.equals(editAllow)) {
            return Boolean.FALSE;
        }
        for (String f : ENCRYPT_FIELDS) {
            if (controlKey.startsWith(f)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 海外发票录入界面的字段：海外发票或海外收据，键为通用字段名（用于切换类型时带出已录入的值）
     */
    public static Map<String, String> getOverSeaAndRecField(long invoiceType) {
        // Only the overseas invoice and receipt codes have entry-form fields; any other code gives
        // an empty map. Keys are the common JSON names, so a value entered as totalAmount can be
        // found in both maps.
        if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
            return toMap(OVERSEA_ENTER, "");
        }
        if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)) {
            return toMap(RECEIPT_ENTER, "");
        }
        return new HashMap<>(0);
    }

    /** 海外发票录入界面两种类型的全部控件 */
    public static Set<String> getOverSeaField() {
        // Union of both entry-form control sets; receipt controls end in 1, so none of them
        // overlaps an invoice control.
        Set<String> all = new LinkedHashSet<>(toMap(OVERSEA_ENTER, "").values());
        all.addAll(toMap(RECEIPT_ENTER, "").values());
        return all;
    }

    private static String controlSuffix(InputInvoiceTypeEnum type) {
        // OTHER_INVOICE uses _11 regardless of its cloud type, and GENERAL_ELECTRON borrows
        // GENERAL_PAPER's suffix; every other type uses _ plus its own cloud type. type must not
        // be null, and both callers pass only registered types.
        if (type == InputInvoiceTypeEnum.OTHER_INVOICE) {
            return "_11";
        }
        if (type == InputInvoiceTypeEnum.GENERAL_ELECTRON) {
            return "_" + InputInvoiceTypeEnum.GENERAL_PAPER.getAwsType();
        }
        return "_" + type.getAwsType();
    }

    private static Map<String, String> toMap(String[][] fields, String suffix) {
        // The suffix is appended to every control name, and the capacity is twice the row count. A
        // repeated JSON key would keep only its last control.
        Map<String, String> map = new LinkedHashMap<>(fields.length * 2);
        for (String[] f : fields) {
            map.put(f[0], f[1] + suffix);
        }
        return map;
    }
}
