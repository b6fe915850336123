/*
 * Looks up tax numbers, company names and taxpayer attributes for organizations and enterprises by
 * querying the platform's data entities with QueryServiceHelper, and nothing is cached, so every
 * call is a fresh query. Organization-side lookups read the epinfo reference of bdm_org.
 * Enterprise-side lookups go through getEnterprise, which trims the tax number and returns null
 * for blank input, so the public callers treat missing and blank alike. getOrgByNumberOrTaxNo
 * joins both sides by falling back to queryChildOrgIdList.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租户、组织与企业（税号）信息。组织的企业信息在 bdm_org.epinfo，企业（bdm_enterprise_baseinfo）的
 * number 为税号，另有 name、check_type（查验通道，2为乐企）、taxpayer_type（2为小规模纳税人）。
 */
public class TenantUtils {
    private static final String ORG_ENTITY = "bdm_org";
    private static final String ENTERPRISE_ENTITY = "bdm_enterprise_baseinfo";
    private static final String SMALL_SCALE_TAXPAYER = "2";

    public static String getTenantNo() {
        return RequestContext.get().getTenantId();
    }

    public static String getTaxNoByOrgId(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne(ORG_ENTITY, "epinfo.number",
                new QFilter("id", "=", orgId).toArray());
        // Returns null when no bdm_org row has this id.
        return org == null ? null : org.getString("epinfo.number");
    }

    /**
     * 税务组织的税号
     */
    public static String getTaxNoByTaxOrgId(Long taxOrgId) {
        return taxOrgId == null ? null : getTaxNoByOrgId(taxOrgId);
    }

    /**
     * 组织对应企业的名称（name）和税号（taxNo），没有企业信息时两者为空
     */
    public static Map<String, String> getCompanyNameAndTaxNoByOrgId(long orgId) {
        // Both keys are always present, so callers can read name and taxNo without containsKey;
        // their values are null when no organization row exists.
        Map<String, String> result = new HashMap<>(4);
        DynamicObject org = QueryServiceHelper.queryOne(ORG_ENTITY, "epinfo.number,epinfo.name",
                new QFilter("id", "=", orgId).toArray());
        result.put("name", org == null ? null : org.getString("epinfo.name"));
        result.put("taxNo", org == null ? null : org.getString("epinfo.number"));
        return result;
    }

    /**
     * 税号对应的企业名称，按税号顺序以“;”连接，没有企业信息的税号略过
     */
    public static String getCompanyNameByTaxNo(List<String> taxNos) {
        if (taxNos == null || taxNos.isEmpty()) {
            return "";
        }
        // Rows are keyed by tax number so that the output can follow the caller's order rather
        // than the query's.
        Map<String, String> names = new HashMap<>(taxNos.size());
        for (DynamicObject row : QueryServiceHelper.query(ENTERPRISE_ENTITY, "number,name",
                new QFilter("number", "in", taxNos).toArray())) {
            names.put(row.getString("number"), row.getString("name"));
        }
        List<String> found = new ArrayList<>(taxNos.size());
        for (String taxNo : taxNos) {
            String name = names.get(taxNo);
            // Blank names are dropped and a name already added is skipped, so a duplicate tax
            // number or two tax numbers of one company give the name once; e.g. [A, B, A] with
            // names X and Y gives "X;Y".
            if (name != null && !name.isEmpty() && !found.contains(name)) {
                found.add(name);
            }
        }
        return String.join(";", found);
    }

    /**
     * 先按组织编码、再按税号找组织，找不到时为0
     */
    public static Long getOrgByNumberOrTaxNo(String orgNumber, String taxNo) {
        // The organization number is tried first, trimmed, against bos_org rather than bdm_org; a
        // blank number or no match falls through to the tax-number search.
        if (orgNumber != null && !orgNumber.trim().isEmpty()) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id",
                    new QFilter("number", "=", orgNumber.trim()).toArray());
            if (org != null) {
                return org.getLong("id");
            }
        }
        List<Long> orgIds = queryChildOrgIdList(taxNo);
        // With several organizations on one tax number the lowest id wins, because
        // queryChildOrgIdList orders by id; 0 rather than null signals no match.
        return orgIds.isEmpty() ? 0L : orgIds.get(0);
    }

    /**
     * 税号对应企业的信息（taxNo、name、checkType、taxpayerType），没有该企业时为null
     */
    public static Map<String, String> getTaxInfo(String taxNo) {
        DynamicObject enterprise = getEnterprise(taxNo);
        if (enterprise == null) {
            return null;
        }
        // LinkedHashMap fixes the iteration order as taxNo, name, checkType, taxpayerType.
        Map<String, String> info = new LinkedHashMap<>(8);
        info.put("taxNo", enterprise.getString("number"));
        info.put("name", enterprise.getString("name"));
        info.put("checkType", enterprise.getString("check_type"));
        info.put("taxpayerType", enterprise.getString("taxpayer_type"));
        return info;
    }

    public static String getCheckTypeByTaxNo(String taxNo) {
        DynamicObject enterprise = getEnterprise(taxNo);
        return enterprise == null ? null : enterprise.getString("check_type");
    }

    public static boolean isSmallScaleTaxpayer(String taxNo) {
        DynamicObject enterprise = getEnterprise(taxNo);
        // With the constant first, a null taxpayer_type simply gives false.
        return enterprise != null && SMALL_SCALE_TAXPAYER.equals(enterprise.getString("taxpayer_type"));
    }

    /**
     * 使用该税号的组织，按组织id排序
     */
    public static List<Long> queryChildOrgIdList(String taxNo) {
        List<Long> orgIds = new ArrayList<>(4);
        // A null or blank tax number returns an empty, modifiable list without querying.
        if (taxNo == null || taxNo.trim().isEmpty()) {
            return orgIds;
        }
        // The trailing "id" is the order-by argument, which gives ascending ids.
        for (DynamicObject org : QueryServiceHelper.query(ORG_ENTITY, "id",
                new QFilter("epinfo.number", "=", taxNo.trim()).toArray(), "id")) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /**
     * 启用新税务组织（组织职能40）：rim_config.new_tax_org 为 1
     */
    public static boolean useNewTaxOrg() {
        // Compares the config text to "1" exactly, so any other value, including null, counts as
        // off.
        return "1".equals(RimConfigUtils.getConfig("new_tax_org"));
    }

    private static DynamicObject getEnterprise(String taxNo) {
        if (taxNo == null || taxNo.trim().isEmpty()) {
            return null;
        }
        return QueryServiceHelper.queryOne(ENTERPRISE_ENTITY, "number,name,check_type,taxpayer_type",
                new QFilter("number", "=", taxNo.trim()).toArray());
    }
}
