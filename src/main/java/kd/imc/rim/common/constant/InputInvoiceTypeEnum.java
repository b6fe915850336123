/*
 * Catalogues the input invoice types and answers questions about them. Each constant carries a
 * system code, the remote service type, a localized name, an English name and the detail entity.
 * Lookups turn a Long code, numeric text or a base-data object into a constant, and private
 * EnumSets group the constants by capability; sets built with union must be declared below the
 * sets they read, because static fields initialize in order. Every public check resolves the code
 * through getInvoiceType and tests set membership, so a null or unknown code is simply false.
 */
package kd.imc.rim.common.constant;

import java.util.EnumSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 进项发票类型。
 * <p>
 * code 是系统发票类型编码（rim_invoice.invoice_type），awsType 是发票云接口的发票类型，两套编码互不重叠：
 * 发票云类型是 1~34 的数字文本，系统编码从 101 起（0 表示全部发票）。entity 是该类型明细数据所在的实体。
 */
public enum InputInvoiceTypeEnum {

    /**
     * ALL_INVOICE has no service type, so getAwsType returns null for code 0 and getByAwsType
     * never matches it.
     */
    ALL_INVOICE(0L, null, "全部发票", "All Invoices", "rim_invoice"),
    /**
     * Several types share one entity; e.g. ordinary electronic, paper and roll invoices all use
     * rim_inv_ordinary.
     */
    ORDINARY_ELECTRON(101L, "1", "增值税电子普通发票", "VAT Electronic Ordinary Invoice", "rim_inv_ordinary"),
    SPECIAL_ELECTRON(102L, "2", "增值税电子专用发票", "VAT Electronic Special Invoice", "rim_inv_special"),
    ORDINARY_PAPER(103L, "3", "增值税普通发票", "VAT Ordinary Invoice", "rim_inv_ordinary"),
    SPECIAL_PAPER(104L, "4", "增值税专用发票", "VAT Special Invoice", "rim_inv_special"),
    ORDINARY_ROLL(105L, "5", "增值税普通发票（卷票）", "VAT Ordinary Invoice (Roll)", "rim_inv_ordinary"),
    TOLL_ELECTRON(106L, "15", "增值税电子普通发票（通行费）", "VAT Electronic Ordinary Invoice (Toll)", "rim_inv_toll"),
    MOTOR_INVOICE(107L, "12", "机动车销售统一发票", "Motor Vehicle Sales Invoice", "rim_inv_motor"),
    USEDCAR_INVOICE(108L, "13", "二手车销售统一发票", "Used Car Sales Invoice", "rim_inv_usedcar"),
    FINANCIAL_INVOICE(109L, "25", "金融机构代开增值税普通发票", "VAT Ordinary Invoice Issued for Financial Institutions",
            "rim_inv_financial"),
    ELECTRIC_ORDINARY(110L, "26", "电子发票（普通发票）", "Digital Invoice (Ordinary)", "rim_inv_electric"),
    ELECTRIC_SPECIAL(111L, "27", "电子发票（增值税专用发票）", "Digital Invoice (VAT Special)", "rim_inv_electric"),
    AIR_ELE_INVOICE(112L, "28", "电子发票（航空运输电子客票行程单）", "Digital Invoice (Air Itinerary)", "rim_inv_air_ele"),
    TRAIN_ELE_INVOICE(113L, "29", "电子发票（铁路电子客票）", "Digital Invoice (Railway Ticket)", "rim_inv_train_ele"),
    MOTOR_ELE_INVOICE(114L, "30", "电子发票（机动车销售统一发票）", "Digital Invoice (Motor Vehicle Sales)", "rim_inv_motor_ele"),
    USEDCAR_ELE_INVOICE(115L, "31", "电子发票（二手车销售统一发票）", "Digital Invoice (Used Car Sales)", "rim_inv_usedcar_ele"),
    TOLL_ELE_INVOICE(116L, "32", "电子发票（通行费）", "Digital Invoice (Toll)", "rim_inv_electric"),
    GENERAL_PAPER(117L, "6", "通用机打发票（纸质）", "General Machine-printed Invoice (Paper)", "rim_inv_general"),
    GENERAL_ELECTRON(118L, "11", "通用机打发票（电子）", "General Machine-printed Invoice (Electronic)", "rim_inv_general"),
    TRAIN_INVOICE(119L, "9", "火车票", "Train Ticket", "rim_inv_train"),
    AIR_INVOICE(120L, "10", "航空运输电子客票行程单", "Air Itinerary", "rim_inv_air"),
    TRANSPORT_INVOICE(121L, "14", "公路客运发票", "Road Passenger Ticket", "rim_inv_transport"),
    BOAT_INVOICE(122L, "16", "船票", "Ship Ticket", "rim_inv_transport"),
    TAXI_INVOICE(123L, "7", "出租车票", "Taxi Ticket", "rim_inv_taxi"),
    QUOTA_INVOICE(124L, "8", "定额发票", "Quota Invoice", "rim_inv_quota"),
    ROAD_BRIDGE(125L, "17", "过路过桥费发票", "Road and Bridge Toll Invoice", "rim_inv_road_bridge"),
    TRAIN_REFUND(126L, "19", "火车票退票凭证", "Train Ticket Refund Voucher", "rim_inv_train_refund"),
    HGJKS(127L, "21", "海关缴款书", "Customs Import VAT Payment Certificate", "rim_inv_custom"),
    WITHHOLDING(128L, "22", "代扣代缴完税凭证", "Withholding Tax Payment Certificate", "rim_inv_withholding"),
    TAX_PROOF(129L, "18", "完税证明", "Tax Payment Certificate", "rim_inv_tax_proof"),
    OTHER_INVOICE(130L, "20", "其他发票", "Other Invoice", "rim_inv_other"),
    OVERSEA_INVOICE(131L, "33", "海外发票", "Overseas Invoice", "rim_inv_oversea"),
    OVERSEA_RECEIPT(132L, "34", "海外收据", "Overseas Receipt", "rim_inv_oversea");

    /** 增值税发票 */
    private static final Set<InputInvoiceTypeEnum> VAT = EnumSet.of(ORDINARY_ELECTRON, SPECIAL_ELECTRON,
            ORDINARY_PAPER, SPECIAL_PAPER, ORDINARY_ROLL, TOLL_ELECTRON, MOTOR_INVOICE, USEDCAR_INVOICE,
            FINANCIAL_INVOICE, ELECTRIC_ORDINARY, ELECTRIC_SPECIAL, MOTOR_ELE_INVOICE, USEDCAR_ELE_INVOICE,
            TOLL_ELE_INVOICE);
    /** 数电票（全电发票），只用发票号码识别 */
    private static final Set<InputInvoiceTypeEnum> ELE = EnumSet.of(ELECTRIC_ORDINARY, ELECTRIC_SPECIAL,
            AIR_ELE_INVOICE, TRAIN_ELE_INVOICE, MOTOR_ELE_INVOICE, USEDCAR_ELE_INVOICE, TOLL_ELE_INVOICE);
    /** 电子形态的发票 */
    private static final Set<InputInvoiceTypeEnum> ELECTRONIC = union(ELE,
            EnumSet.of(ORDINARY_ELECTRON, SPECIAL_ELECTRON, TOLL_ELECTRON, GENERAL_ELECTRON));
    /** 需要查验真伪的发票，数据在发票主表按代码号码查找 */
    private static final Set<InputInvoiceTypeEnum> NEED_CHECK = union(ELE, EnumSet.of(ORDINARY_ELECTRON,
            SPECIAL_ELECTRON, ORDINARY_PAPER, SPECIAL_PAPER, ORDINARY_ROLL, TOLL_ELECTRON, MOTOR_INVOICE,
            USEDCAR_INVOICE, FINANCIAL_INVOICE));
    /** 可勾选抵扣 */
    private static final Set<InputInvoiceTypeEnum> DEDUCTION = EnumSet.of(SPECIAL_ELECTRON, SPECIAL_PAPER,
            TOLL_ELECTRON, MOTOR_INVOICE, ELECTRIC_SPECIAL, MOTOR_ELE_INVOICE, TOLL_ELE_INVOICE, HGJKS, WITHHOLDING);
    /** 自产农产品（可计算抵扣的普通发票） */
    private static final Set<InputInvoiceTypeEnum> SELFPRODUCED_AGRIC = EnumSet.of(ORDINARY_PAPER, ORDINARY_ELECTRON);
    /** 可预勾选：勾选抵扣、农产品和数电普票 */
    private static final Set<InputInvoiceTypeEnum> DEDUCTION_PRE = union(union(DEDUCTION, SELFPRODUCED_AGRIC),
            EnumSet.of(ELECTRIC_ORDINARY));
    /** 旅客运输服务抵扣 */
    private static final Set<InputInvoiceTypeEnum> TRANSPORT = EnumSet.of(TRAIN_INVOICE, AIR_INVOICE,
            TRANSPORT_INVOICE, BOAT_INVOICE, AIR_ELE_INVOICE, TRAIN_ELE_INVOICE, ORDINARY_ELECTRON, ELECTRIC_ORDINARY);
    /** 旅客运输预勾选：数据在各类型表的纸质客票 */
    private static final Set<InputInvoiceTypeEnum> TRANSPORT_PRE = EnumSet.of(TRAIN_INVOICE, AIR_INVOICE,
            TRANSPORT_INVOICE, BOAT_INVOICE);
    /** 出口退税勾选 */
    private static final Set<InputInvoiceTypeEnum> VAT_DRAWBACK = EnumSet.of(SPECIAL_PAPER, SPECIAL_ELECTRON,
            ELECTRIC_SPECIAL, HGJKS);
    /** 小规模纳税人开具的专票（农产品预处理） */
    private static final Set<InputInvoiceTypeEnum> SMALL_SCALE_SPECIAL = EnumSet.of(SPECIAL_PAPER, SPECIAL_ELECTRON,
            ELECTRIC_SPECIAL);
    /** 有明细行的发票 */
    private static final Set<InputInvoiceTypeEnum> DETAIL = EnumSet.of(ORDINARY_ELECTRON, SPECIAL_ELECTRON,
            ORDINARY_PAPER, SPECIAL_PAPER, ORDINARY_ROLL, TOLL_ELECTRON, ELECTRIC_ORDINARY, ELECTRIC_SPECIAL,
            TOLL_ELE_INVOICE);
    /** 普通发票 */
    private static final Set<InputInvoiceTypeEnum> ORDINARY = EnumSet.of(ORDINARY_ELECTRON, ORDINARY_PAPER,
            ORDINARY_ROLL, TOLL_ELECTRON);
    /** 可与入库单匹配 */
    private static final Set<InputInvoiceTypeEnum> BILL_MATCH = EnumSet.of(ORDINARY_ELECTRON, SPECIAL_ELECTRON,
            ORDINARY_PAPER, SPECIAL_PAPER, ORDINARY_ROLL, ELECTRIC_ORDINARY, ELECTRIC_SPECIAL, OVERSEA_INVOICE);
    /** 带机动车异常标识 */
    private static final Set<InputInvoiceTypeEnum> MOTOR = EnumSet.of(MOTOR_INVOICE, MOTOR_ELE_INVOICE);
    /** 带成品油异常标识 */
    private static final Set<InputInvoiceTypeEnum> OIL = EnumSet.of(SPECIAL_PAPER, SPECIAL_ELECTRON, ELECTRIC_SPECIAL);
    /** 带币别 */
    private static final Set<InputInvoiceTypeEnum> CURRENCY = EnumSet.of(OVERSEA_INVOICE, OVERSEA_RECEIPT);
    /** 海外票据，不走境内接口导入和税务入账 */
    private static final Set<InputInvoiceTypeEnum> OVERSEA = EnumSet.of(OVERSEA_INVOICE, OVERSEA_RECEIPT);

    /**
     * Lookups compare this field with equals, so callers must pass a Long; an Integer of the same
     * value never matches.
     */
    private final Long code;
    private final String awsType;
    private final MultiLangEnumBridge name;
    private final String englishName;
    private final String entity;

    InputInvoiceTypeEnum(Long code, String awsType, String name, String englishName, String entity) {
        this.code = code;
        this.awsType = awsType;
        // The resource key is built from the system code, e.g. "InputInvoiceTypeEnum_101" for
        // ORDINARY_ELECTRON.
        this.name = new MultiLangEnumBridge(name, "InputInvoiceTypeEnum_" + code, "imc-rim-common");
        this.englishName = englishName;
        this.entity = entity;
    }

    public Long getCode() {
        return code;
    }

    public String getAwsType() {
        return awsType;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static InputInvoiceTypeEnum getInvoiceType(Long code) {
        // A null code returns null; otherwise all constants are scanned in declaration order.
        if (code == null) {
            return null;
        }
        for (InputInvoiceTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 按发票云类型查找，不是发票云类型时按系统类型编码查找。
     */
    public static InputInvoiceTypeEnum getInvoiceType(String type) {
        if (type == null || type.trim().isEmpty()) {
            return null;
        }
        // The service type is tried first. Because the two code ranges never overlap, "4" resolves
        // to SPECIAL_PAPER, while numeric text such as "104" finds no service match and is parsed
        // as a system code.
        InputInvoiceTypeEnum byAws = getByAwsType(type.trim());
        if (byAws != null) {
            return byAws;
        }
        try {
            return getInvoiceType(Long.valueOf(type.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 发票云类型转系统类型编码（已是系统类型编码时原样返回）；没有对应类型时返回 0。
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        // Example: "4" and "104" both give 104; an unknown or null value gives 0, which is also
        // ALL_INVOICE's code.
        InputInvoiceTypeEnum type = awsType == null ? null : getInvoiceType(awsType.trim());
        return type == null ? 0L : type.code;
    }

    /**
     * 系统类型编码转发票云类型。编码可以是数字、数字文本或发票类型基础资料。
     */
    public static String getAwsType(Object code) {
        // For example, a Long 104, the text "104" or a base-data object whose primary key is 104
        // all give "4"; ALL_INVOICE and unknown codes give null.
        InputInvoiceTypeEnum type = getInvoiceType(toCode(code));
        return type == null ? null : type.awsType;
    }

    public static String getEntity(Long code) {
        InputInvoiceTypeEnum type = getInvoiceType(code);
        return type == null ? null : type.entity;
    }

    public static Object getEnglishName(InputInvoiceTypeEnum type) {
        return type == null ? null : type.englishName;
    }

    /**
     * 类型数据的载体：有类型实体的发票按实体数据（DynamicObject）转换，未知类型返回 null。
     */
    public static Class<?> getClazzByCode(Long code) {
        // Every known type has an entity, so any known code, including 0, gives
        // DynamicObject.class.
        return getEntity(code) == null ? null : DynamicObject.class;
    }

    public static boolean isVatType(Long code) {
        return in(VAT, code);
    }

    public static boolean isEleInvoice(Long code) {
        return in(ELE, code);
    }

    public static boolean isElectricInvoice(Long code) {
        return in(ELECTRONIC, code);
    }

    public static boolean needCheck(Long code) {
        return in(NEED_CHECK, code);
    }

    public static boolean canDeduction(Long code) {
        return in(DEDUCTION, code);
    }

    public static boolean canDeductionPre(Long code) {
        return in(DEDUCTION_PRE, code);
    }

    public static boolean canTransportDeduction(Long code) {
        return in(TRANSPORT, code);
    }

    public static boolean canTransportDeductionPre(Long code) {
        return in(TRANSPORT_PRE, code);
    }

    public static boolean canSelfproducedAgric(Long code) {
        return in(SELFPRODUCED_AGRIC, code);
    }

    public static boolean canVatDrawbackDeduction(Long code) {
        return in(VAT_DRAWBACK, code);
    }

    /**
     * 电子形态的发票在没有影像和版式文件时可以生成底账图片。
     */
    public static boolean canGeneratePdf(Long code) {
        // GENERAL_ELECTRON is electronic but excluded, so only the other electronic types qualify.
        return in(ELECTRONIC, code) && !GENERAL_ELECTRON.code.equals(code);
    }

    public static boolean hasMotorAbnormalFlag(Long code) {
        return in(MOTOR, code);
    }

    public static boolean hasOilAbnormalSign(Long code) {
        return in(OIL, code);
    }

    public static boolean containCurrencyId(Long code) {
        return in(CURRENCY, code);
    }

    public static boolean containCurrencyIdByEntity(String entity) {
        // Both currency types use rim_inv_oversea, so only that entity gives true; a null entity
        // gives false.
        for (InputInvoiceTypeEnum type : CURRENCY) {
            if (type.entity.equals(entity)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOrdinaryInvoiceByType(InputInvoiceTypeEnum type) {
        // A null type gives false.
        return type != null && ORDINARY.contains(type);
    }

    /**
     * 开放接口不能导入的类型：未知类型、全部发票和海外票据。
     */
    public static boolean notImportInvoice(Long code) {
        InputInvoiceTypeEnum type = getInvoiceType(code);
        // Example: 131 and 0 give true, while 104 gives false.
        return type == null || type == ALL_INVOICE || OVERSEA.contains(type);
    }

    public static InputInvoiceTypeEnum[] getDetialType() {
        // Returns a new array on each call, so callers can change it without affecting the set.
        return DETAIL.toArray(new InputInvoiceTypeEnum[0]);
    }

    public static Long[] getEleInvoice() {
        return codes(ELE);
    }

    public static Long[] getDeductionTypes() {
        return codes(DEDUCTION);
    }

    /** 增值税勾选抵扣类型（不含海关缴款书和完税凭证） */
    public static Long[] getVatDeductionTypes() {
        // Copying first keeps the shared DEDUCTION set intact. The intersection with VAT drops
        // HGJKS and WITHHOLDING, leaving seven codes.
        Set<InputInvoiceTypeEnum> types = EnumSet.copyOf(DEDUCTION);
        types.retainAll(VAT);
        return codes(types);
    }

    /** 当期可抵扣的所有类型：可预勾选和旅客运输 */
    public static Long[] getDeductionAllTypes() {
        // union builds a fresh EnumSet, so a type in both sets, such as ORDINARY_ELECTRON, appears
        // only once.
        return codes(union(DEDUCTION_PRE, TRANSPORT));
    }

    public static Long[] getTransportTypes() {
        return codes(TRANSPORT);
    }

    public static Long[] getVatDrawbackTypes() {
        return codes(VAT_DRAWBACK);
    }

    public static Long[] getSelfproducedAgricType() {
        return codes(SELFPRODUCED_AGRIC);
    }

    public static Long[] getSmallScaleSpecialType() {
        return codes(SMALL_SCALE_SPECIAL);
    }

    /** 税务入账的类型：除全部发票和海外票据外的所有类型 */
    public static Long[] getTaxRecordedTypes() {
        // Starts from all 33 constants and removes ALL_INVOICE and the two overseas types, leaving
        // 30 codes.
        Set<InputInvoiceTypeEnum> types = EnumSet.allOf(InputInvoiceTypeEnum.class);
        types.remove(ALL_INVOICE);
        types.removeAll(OVERSEA);
        return codes(types);
    }

    public static Long[] getBillMatchTypes() {
        return codes(BILL_MATCH);
    }

    private static InputInvoiceTypeEnum getByAwsType(String awsType) {
        for (InputInvoiceTypeEnum type : values()) {
            // equals is called on the argument, so ALL_INVOICE's null service type never matches
            // and never throws.
            if (awsType.equals(type.awsType)) {
                return type;
            }
        }
        return null;
    }

    private static Long toCode(Object code) {
        // A base-data object is replaced by its primary key before the number and text checks.
        if (code instanceof DynamicObject) {
            code = ((DynamicObject) code).getPkValue();
        }
        if (code instanceof Number) {
            return ((Number) code).longValue();
        }
        if (code != null) {
            try {
                // Text is trimmed and parsed; non-numeric text, like null, gives null.
                return Long.valueOf(code.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean in(Set<InputInvoiceTypeEnum> types, Long code) {
        // Resolution goes through getInvoiceType, so a null or unknown code is false for every
        // set.
        InputInvoiceTypeEnum type = getInvoiceType(code);
        return type != null && types.contains(type);
    }

    private static Long[] codes(Set<InputInvoiceTypeEnum> types) {
        // EnumSet iterates in declaration order, and the constants are declared in ascending code
        // order, so the codes come out ascending.
        return types.stream().map(InputInvoiceTypeEnum::getCode).toArray(Long[]::new);
    }

    private static Set<InputInvoiceTypeEnum> union(Set<InputInvoiceTypeEnum> a, Set<InputInvoiceTypeEnum> b) {
        // a is copied before adding b, so neither input set is changed.
        Set<InputInvoiceTypeEnum> all = EnumSet.copyOf(a);
        all.addAll(b);
        return all;
    }
}
