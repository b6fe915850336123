/*
 * Resolves a tax number's deduction and receipt channels by querying the enterprise record, maps
 * deduction purposes to select modes, builds the per-invoice parameter object for the select
 * interface, and decides whether a tax-side invoice is deductible. Channel lookups go through
 * getChannel, which runs one query per call, so getDownDkType may run two. Type checks are
 * delegated to InputInvoiceTypeEnum, and taxpayer and organization lookups to TenantUtils.
 */
package kd.imc.rim.common.constant;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 抵扣相关常量：税号的抵扣通道和收票通道、抵扣用途、勾选参数。
 * <p>
 * 通道在企业信息（bdm_enterprise_baseinfo，number 为税号）的 dk_type（抵扣通道）和 down_dk_type（收票通道）上，
 * 取值：1 发票云综合服务平台，2 本地税控设备，3 税局 RPA，4 电子税局新平台（电子发票服务平台），5 乐企。
 */
public class DeductionConstant {

    public static final String DK_TYPE_INVOICE_CLOUD = "1";
    public static final String DK_TYPE_LOCAL_DEVICE = "2";
    public static final String DK_TYPE_RPA = "3";
    public static final String DK_TYPE_NEW_ETAX = "4";
    public static final String DK_TYPE_LEQI = "5";

    /** 抵扣用途：1 抵扣，2 不抵扣，3 退税，4 旅客运输 */
    public static final String PURPOSE_DEDUCTION = "1";
    public static final String PURPOSE_UNDEDUCTION = "2";
    public static final String PURPOSE_DRAWBACK = "3";
    public static final String PURPOSE_TRANSPORT = "4";

    private static final String ENTERPRISE_ENTITY = "bdm_enterprise_baseinfo";

    private DeductionConstant() {
    }

    /**
     * 税号的抵扣通道，未配置时为空
     */
    public static String getDkType(String taxNo) {
        // Returns null when the tax number is blank or no enterprise record has it.
        return getChannel(taxNo, "dk_type");
    }

    /**
     * 税号的收票（下载）通道，未单独配置时与抵扣通道相同
     */
    public static String getDownDkType(String taxNo) {
        // When down_dk_type is blank, the deduction channel is queried again as the fallback,
        // which costs a second query; e.g. an empty down_dk_type with dk_type "4" gives "4".
        String downType = getChannel(taxNo, "down_dk_type");
        return isBlank(downType) ? getDkType(taxNo) : downType;
    }

    public static String getDkTypeName(String dkType) {
        if (DK_TYPE_INVOICE_CLOUD.equals(dkType)) {
            return ResManager.loadKDString("发票云综合服务平台", "DeductionConstant_0", "imc-rim-common");
        } else if (DK_TYPE_LOCAL_DEVICE.equals(dkType)) {
            return ResManager.loadKDString("本地税控设备", "DeductionConstant_1", "imc-rim-common");
        } else if (DK_TYPE_RPA.equals(dkType)) {
            return ResManager.loadKDString("税局RPA", "DeductionConstant_2", "imc-rim-common");
        } else if (DK_TYPE_NEW_ETAX.equals(dkType)) {
            return ResManager.loadKDString("电子税局新平台", "DeductionConstant_3", "imc-rim-common");
        } else if (DK_TYPE_LEQI.equals(dkType)) {
            return ResManager.loadKDString("乐企", "DeductionConstant_4", "imc-rim-common");
        }
        // Unknown channel codes come back unchanged and null becomes an empty string, so the
        // result is never null.
        return dkType == null ? "" : dkType;
    }

    /**
     * 勾选页面类型对应的抵扣用途：不抵扣页面为 2，退税页面为 3，旅客运输页面为 4，其余为 1
     */
    public static String getDeductionPurposeByQueryType(String queryType) {
        // Any other or null queryType falls through to the deduction purpose "1".
        if ("undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType)) {
            return PURPOSE_UNDEDUCTION;
        } else if ("drawback".equals(queryType) || "drawback_period".equals(queryType)) {
            return PURPOSE_DRAWBACK;
        } else if ("taxdeduction".equals(queryType) || "readyselect_taxdeduction".equals(queryType)) {
            return PURPOSE_TRANSPORT;
        }
        return PURPOSE_DEDUCTION;
    }

    /**
     * 勾选方式：勾选（selectType 1）时抵扣为 1、不抵扣为 2、退税为 3，旅客运输为 6；撤销勾选（selectType 0）取其负数。
     */
    public static String getDeductibleMode(String deductionPurpose, String selectType) {
        int mode;
        if (PURPOSE_UNDEDUCTION.equals(deductionPurpose)) {
            mode = 2;
        } else if (PURPOSE_DRAWBACK.equals(deductionPurpose)) {
            mode = 3;
        } else if (PURPOSE_TRANSPORT.equals(deductionPurpose)) {
            mode = 6;
        } else {
            mode = 1;
        }
        // Any selectType other than "1" negates the mode; e.g. purpose "3" with selectType "0"
        // gives "-3", and an unknown purpose with "1" gives "1".
        return String.valueOf("1".equals(selectType) ? mode : -mode);
    }

    /**
     * 勾选接口的单张发票参数
     */
    public static Object createSelectJson(DynamicObject invoice) {
        JSONObject json = new JSONObject();
        json.put("serialNo", invoice.getString("serial_no"));
        json.put("invoiceCode", invoice.getString("invoice_code"));
        json.put("invoiceNo", invoice.getString("invoice_no"));
        Date invoiceDate = invoice.getDate("invoice_date");
        // A null invoice date is sent as null instead of being formatted.
        json.put("invoiceDate", invoiceDate == null ? null : DateUtils.format(invoiceDate, "yyyy-MM-dd"));
        // The stored invoice type may be a number, text or a base-data object; getAwsType converts
        // any of these to the service type.
        json.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoice.get("invoice_type")));
        json.put("invoiceAmount", invoice.getBigDecimal("invoice_amount"));
        json.put("totalTaxAmount", invoice.getBigDecimal("total_tax_amount"));
        BigDecimal effective = invoice.getBigDecimal("effective_tax_amount");
        // When effective tax is not set, the total tax is sent in its place.
        json.put("effectiveTaxAmount", effective == null ? invoice.getBigDecimal("total_tax_amount") : effective);
        json.put("deductionPurpose", invoice.getString("deduction_purpose"));
        json.put("notDeductibleType", invoice.getString("not_deductible_type"));
        return json;
    }

    /**
     * 系统判断税务发票能否抵扣："1" 可抵扣，"0" 不可抵扣。可抵扣需同时满足：可勾选抵扣的类型、
     * 发票状态正常（0）或部分红冲（7）、税额大于0、购方税号不为空且不是小规模纳税人。
     */
    public static String canBeDeductionForTaxInvoice(JSONObject invoice) {
        Long invoiceType = invoice.getLong("invoiceType");
        // Types outside the deductible set, including a null type, fail first.
        if (!InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            return "0";
        }
        String status = invoice.getString("invoiceStatus");
        // A blank status passes; any set status other than "0" or "7" fails.
        if (!isBlank(status) && !"0".equals(status) && !"7".equals(status)) {
            return "0";
        }
        BigDecimal taxAmount = invoice.getBigDecimal("totalTaxAmount");
        // totalTaxAmount is preferred, with taxAmount as the fallback; missing, zero or negative
        // tax fails, e.g. 0.00 gives "0".
        if (taxAmount == null) {
            taxAmount = invoice.getBigDecimal("taxAmount");
        }
        if (taxAmount == null || taxAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return "0";
        }
        String buyerTaxNo = invoice.getString("buyerTaxNo");
        // The customs payment certificate type skips the buyer check. Every other type needs a
        // non-blank buyer tax number that TenantUtils does not report as small-scale.
        if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                && (isBlank(buyerTaxNo) || TenantUtils.isSmallScaleTaxpayer(buyerTaxNo))) {
            return "0";
        }
        return "1";
    }

    /**
     * 发票换组织后按哪个税号抵扣：left 为购方税号是否就是目标组织的税号，right 为目标组织的税号
     * （组织没有税号时用购方税号）。
     */
    public static Pair<Boolean, String> getTargetTaxNo(String buyerTaxNo, Long orgId) {
        // Example: an organization tax number "A1" with buyerTaxNo " a1 " gives (true, "A1"),
        // because the buyer number is trimmed and compared case-insensitively. A null orgId or an
        // organization without a tax number gives (false, buyerTaxNo).
        String orgTaxNo = orgId == null ? null : TenantUtils.getTaxNoByOrgId(orgId);
        if (isBlank(orgTaxNo)) {
            return Pair.of(Boolean.FALSE, buyerTaxNo);
        }
        return Pair.of(orgTaxNo.equalsIgnoreCase(buyerTaxNo == null ? "" : buyerTaxNo.trim()), orgTaxNo);
    }

    private static String getChannel(String taxNo, String field) {
        // A blank tax number returns null without querying.
        if (isBlank(taxNo)) {
            return null;
        }
        // Selects only the requested field, filtering on the trimmed tax number matched against
        // number.
        DynamicObject enterprise = QueryServiceHelper.queryOne(ENTERPRISE_ENTITY, field,
                new QFilter("number", "=", taxNo.trim()).toArray());
        return enterprise == null ? null : enterprise.getString(field);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
